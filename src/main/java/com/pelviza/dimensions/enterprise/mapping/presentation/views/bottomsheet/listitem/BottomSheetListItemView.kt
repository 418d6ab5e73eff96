/*
 * Shows one punch as a list row: setData takes a PunchItem and fills the date, an info line, the
 * known place, comment and exception counts, and the user name with an icon, then sets the row's
 * click callback. The info line comes from punchInfoText, which combines the outputs of
 * punchTypeText and geofenceMethodText. Each optional line is set to GONE when it has nothing to
 * show. Layout, view, string and icon names are passed as the string constants in the companion
 * object to BaseLayout helpers (findViewLazy, getFormattedString, getResourceId).
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatTextView
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseLayout
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.OnItemClickListener
import com.pelviza.dimensions.enterprise.timecard.GeofenceMethod
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem
import com.pelviza.dimensions.enterprise.punchmap.util.pxToDp

open class BottomSheetListItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseLayout(context, bottomSheetItemLayout, attrs, defStyleAttr) {

    /**
     * Each view is fetched through findViewLazy using an id name from the companion object;
     * because the property is open, a test subclass can override it with its own text view.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val dateTv: AppCompatTextView by findViewLazy(dateTextViewId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchInfoTv: AppCompatTextView by findViewLazy(punchInfoId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchKnownPlaceTv: AppCompatTextView by findViewLazy(punchKnownPlaceId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchCommentCountTv: AppCompatTextView by findViewLazy(punchCountCommentsId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchExceptionCountTv: AppCompatTextView by findViewLazy(punchCountExceptionsId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchNameTv: AppCompatTextView by findViewLazy(nameTextViewId)

    /**
     * Sets the row to fill its parent's width and wrap its height, stacks the children vertically,
     * and uses the same padding on all four sides.
     */
    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
        // The value 12f goes through pxToDp, and toInt drops any fractional part before the
        // padding is set.
        val pxPadding = 12f.pxToDp(context).toInt()
        setPadding(pxPadding, pxPadding, pxPadding, pxPadding)
    }

    /**
     * Because this when is used as an expression, it must cover every case, so adding a
     * GeofenceMethod constant means adding a branch here; null gives "", which punchInfoText
     * treats as having no geofence text.
     */
    private fun geofenceMethodText(method: GeofenceMethod?) = when (method) {
        null -> ""
        GeofenceMethod.GPS -> getFormattedString(geofenceGpsLabel)
        GeofenceMethod.WIFI -> getFormattedString(geofenceWifiLabel)
    }

    /**
     * The type label is never shown alone. For example, with an IN punch, job name "" and WIFI,
     * the second branch formats the type and WiFi labels. With an empty job name and a null
     * method, the result is "", and setData then hides the line.
     */
    private fun punchInfoText(typeText: String, jobTypeName: String, geofenceText: String) = when {
        jobTypeName.isEmpty() && geofenceText.isEmpty() -> ""
        jobTypeName.isEmpty() -> getFormattedString(punchInfoGeofenceFormat, typeText, geofenceText)
        geofenceText.isEmpty() -> getFormattedString(punchInfoJobNameFormat, typeText, jobTypeName)
        else -> getFormattedString(punchInfoJobNameGeofenceFormat, typeText, jobTypeName, geofenceText)
    }

    /**
     * isInWithNote is checked before punchType, so a punch with that flag set always gets the
     * transfer label, whatever its type.
     */
    private fun punchTypeText(punch: PunchItem) = getFormattedString(
        if (punch.isInWithNote) inPunchWithTransferLabel
        else if (punch.punchType == PunchItem.PunchType.IN) inPunchLabel
        else outPunchLabel
    )

    /**
     * Call this on every bind: it overwrites every field and the click listener, so nothing from
     * an earlier item is left on a recycled row.
     */
    fun setData(data: PunchItem, listener: OnItemClickListener?) {
        dateTv.text = data.punchTime
        val infoText = punchInfoText(punchTypeText(data), data.jobName, geofenceMethodText(data.geofenceMethod))

        punchInfoTv.text = infoText
        punchKnownPlaceTv.text = data.knownPlaceName
        // Both counts are formatted every time; whether they are shown depends on the flags below,
        // not on these values.
        punchCommentCountTv.text = getFormattedString(commentsBottomSheetLabel, data.commentsCount)
        punchExceptionCountTv.text = getFormattedString(exceptionsBottomSheetLabel, data.exceptionsCount)

        // When infoText is empty, the punch type is still conveyed by the name icon and its
        // content description.
        punchInfoTv.visibility = if (infoText.isNotBlank()) View.VISIBLE else View.GONE
        punchKnownPlaceTv.visibility = if (data.knownPlaceName.isNotBlank()) View.VISIBLE else View.GONE

        // Visibility follows hasComments and hasExceptions, not the values written into these labels.
        punchCommentCountTv.visibility = if (data.hasComments) View.VISIBLE else View.GONE
        punchExceptionCountTv.visibility = if (data.hasExceptions) View.VISIBLE else View.GONE

        // userName can be null, as the elvis operator below shows. The text is then null here,
        // while the content description falls back to "".
        punchNameTv.text = data.userName

        // Uses the same order as punchTypeText (isInWithNote first, then IN, else out). Keep the
        // two in step so the label, icon and accessibility text agree.
        val (iconLabel, accessibilityLabel) = when {
            data.isInWithNote -> iconTransferPunch to inPunchWithTransferAccessibility
            data.punchType == PunchItem.PunchType.IN -> inPunchIconName to inPunchAccessibility
            else -> outPunchIconName to outPunchAccessibility
        }

        // Puts the icon on the start side, which is the right side in RTL layouts; the zeros clear
        // any top, end or bottom drawable.
        punchNameTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResourceId(iconLabel), 0, 0, 0)
        punchNameTv.contentDescription = getFormattedString(accessibilityLabel, data.userName ?: "")
        // The lambda captures this bind's data. With a null listener, a tap does nothing, but the
        // row stays clickable.
        setOnClickListener {
            listener?.onItemSelected(data)
        }
    }

    companion object {
        private const val bottomSheetItemLayout = "punchmap_bottom_sheet_item"
        private const val dateTextViewId = "date_text_view"
        private const val punchInfoId = "punch_info"
        private const val punchKnownPlaceId = "punch_known_place"
        private const val punchCountCommentsId = "punch_count_comments"
        private const val punchCountExceptionsId = "punch_count_exceptions"
        private const val nameTextViewId = "name_text_view"
        private const val selectedBackgroundId = "punchmap_background_bottom_sheet_selected"

        /**
         * These are internal rather than private, so code in the same module, such as tests, can
         * refer to the exact names passed to getFormattedString and getResourceId.
         */
        internal const val commentsBottomSheetLabel = "mapping_bottom_sheet_comments"
        internal const val exceptionsBottomSheetLabel = "mapping_bottom_sheet_exceptions"
        internal const val inPunchAccessibility = "mapping_in_punch_accessibility"
        internal const val outPunchAccessibility = "mapping_out_punch_accessibility"
        internal const val inPunchWithTransferAccessibility = "mapping_in_punch_with_transfer_accessibility"

        internal const val inPunchLabel = "mapping_in_punch"
        internal const val outPunchLabel = "mapping_out_punch"
        internal const val inPunchWithTransferLabel = "mapping_in_punch_with_transfer"

        internal const val geofenceGpsLabel = "mapping_geofence_method_gps"
        internal const val geofenceWifiLabel = "mapping_geofence_method_wifi"

        internal const val punchInfoJobNameGeofenceFormat = "mapping_punch_info_with_job_name_and_geofence_method"
        internal const val punchInfoJobNameFormat = "mapping_punch_info_with_job_name"
        internal const val punchInfoGeofenceFormat = "mapping_punch_info_with_geofence_method"

        internal const val inPunchIconName = "punchmap_icon_in_punch"
        internal const val outPunchIconName = "punchmap_icon_out_punch"
        internal const val iconTransferPunch = "punchmap_icon_transfer_punch"
    }
}
