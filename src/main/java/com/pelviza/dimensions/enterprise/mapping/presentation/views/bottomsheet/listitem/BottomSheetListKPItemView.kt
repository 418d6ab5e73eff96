/*
 * Shows one known place as a list row. setData writes the place name and its geofence method
 * names, then sets a click callback that passes the item to the listener.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatTextView
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseLayout
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.OnItemClickListener
import com.pelviza.dimensions.enterprise.punches.markers.KnownPlaceItem
import com.pelviza.dimensions.enterprise.punchmap.util.pxToDp

open class BottomSheetListKPItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseLayout(context, kpBottomSheetLayout, attrs, defStyleAttr) {

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val kpNameTv: AppCompatTextView by findViewLazy(kpNameTvId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val kpTypeTv: AppCompatTextView by findViewLazy(kpTypeTvId)

    init {
        layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Places the name and type views side by side; the padding is computed the same way as in
        // the punch row.
        orientation = LinearLayout.HORIZONTAL
        val pxPadding = 12f.pxToDp(context).toInt()
        setPadding(pxPadding, pxPadding, pxPadding, pxPadding)
    }

    /**
     * Overwrites both texts and the click listener on each call, so a reused row shows only the
     * current item.
     */
    fun setData(data: KnownPlaceItem, listener: OnItemClickListener?) {

        kpNameTv.text = data.name
        // Joins each element's name with a comma and no space; for example, GPS and WIFI give
        // "GPS,WIFI". An empty list gives "", and a null list leaves the text null.
        kpTypeTv.text = data.geofenceMethods?.joinToString(",") { it.name }
        setOnClickListener {
            listener?.onItemSelected(data)
        }
    }

    companion object {
        private const val kpNameTvId = "kp_name_tv"
        private const val kpTypeTvId = "kp_type_tv"
        private const val kpBottomSheetItemLayout = "punchmap_bottom_sheet_item"
        private const val kpBottomSheetLayout = "punchmap_bottom_sheet_kp_item"
    }
}
