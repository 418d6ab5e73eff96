/*
 * Binds one clustered map item to a row that contains both a punch view and a known-place view.
 * bindItem shows only the view that matches the item's type and passes the item and listener to
 * that view's setData.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem

import android.view.View
import androidx.annotation.VisibleForTesting
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.presentation.views.ResourceViewHolder
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.OnItemClickListener
import com.pelviza.dimensions.enterprise.punches.markers.KnownPlaceItem
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem
import com.pelviza.dimensions.enterprise.punchmap.util.lazyFindView

open class BottomSheetListViewHolder(itemView: View) : ResourceViewHolder(itemView) {

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetItem: BottomSheetListItemView by itemView.lazyFindView(bottomSheetListViewId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetKnownPlaceItem: BottomSheetListKPItemView by itemView.lazyFindView(bottomSheetListKpViewId)

    /**
     * Both child views are read on every call, so the row layout must contain both ids. Any
     * ClusterItem that is neither a PunchItem nor a KnownPlaceItem hides both views and binds
     * nothing.
     */
    fun bindItem(data: ClusterItem, listener: OnItemClickListener?) {
        bottomSheetItem.visibility = if (data is PunchItem) View.VISIBLE else View.GONE
        bottomSheetKnownPlaceItem.visibility = if (data is KnownPlaceItem) View.VISIBLE else View.GONE

        // The type checks match the visibility rules above, so the view that receives data is
        // always the visible one.
        if (data is PunchItem) {
            bottomSheetItem.setData(data, listener)
        } else if (data is KnownPlaceItem) {
            bottomSheetKnownPlaceItem.setData(data, listener)
        }
    }

    companion object {
        private const val bottomSheetListViewId = "bottom_sheet_list_view"
        private const val bottomSheetListKpViewId = "bottom_sheet_list_kp_view"
    }
}
