/*
 * Fills a vertical legend with a punch report's period, its employee count and a count of located
 * punches against all punches. Each setData call builds a fresh LegendDataBinder, which finds the
 * three child text views by tag, flattens every entry's in and out punches into two lists, counts
 * those with a location and writes the results in one pass through applyLegend.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.legend

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseLayout
import com.pelviza.dimensions.enterprise.timecard.Punch
import com.pelviza.dimensions.enterprise.timecard.PunchReport
import com.pelviza.dimensions.enterprise.punchmap.util.LogHub
import com.pelviza.dimensions.enterprise.punchmap.util.getStringId

class LegendView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseLayout(context, punchmapLegendViewTag, attrs, defStyleAttr) {
    /**
     * Holds no state beyond its view; the text view lookups are made per binder, so each setData
     * call resolves them again.
     */
    class LegendDataBinder(val view: LegendView) {
        private val timeframeText = findTextView(timeframeTextViewTag)
        private val selectedEmployeesText = findTextView(selectedEmployeesTextViewTag)
        private val punchesText = findTextView(punchesTextViewTag)

        /**
         * Looks up a child of the legend by its string tag rather than by a resource id.
         */
        private fun findTextView(tag: String) = view.findViewLazy<AppCompatTextView>(tag)

        private val context get() = view.context

        /**
         * Resolves the string resource by name at runtime through getStringId, then formats it
         * with the given arguments.
         */
        private fun formatString(key: String, vararg args: Any) =
            context.getString(context.getStringId(key), *args)

        private fun applyLegend(
            period: String?,
            userCount: Int,
            punchCount: Int,
            locationPunchCount: Int
        ) {
            timeframeText.value.text = period
            selectedEmployeesText.value.text = userCount.toString()

            // The located count is passed before the total, so the format string's first
            // placeholder receives the located punches.
            punchesText.value.text = formatString(
                numberOfPunchesFormat, locationPunchCount, punchCount
            )

            LogHub.log(
                "Set legend data with $userCount users and $punchCount punches " +
                        "($locationPunchCount with location) with the following period - $period",
                logTag
            )
        }

        /**
         * Example: two entries, the first with 3 in and 2 out punches and the second with 1 in and
         * none out, of which 4 have a location, gives 2 employees and the format arguments 4 and
         * 6.
         */
        fun bind(data: PunchReport) {
            val punches = data.punches
            val inPunches =
                mutableListOf<Punch>().also { punches.forEach { punch -> it += punch.inPunches } }
            val outPunches =
                mutableListOf<Punch>().also { punches.forEach { punch -> it += punch.outPunches } }

            val inLocationPunches: List<Punch> = inPunches.filter { it.location != null }
            val outLocationPunches: List<Punch> = outPunches.filter { it.location != null }

            applyLegend(
                data.period,
                punches.size,
                inPunches.size + outPunches.size,
                inLocationPunches.size + outLocationPunches.size
            )
        }
    }

    init {
        // Stacks the legend's children top to bottom.
        orientation = VERTICAL
    }

    fun setData(data: PunchReport) = LegendDataBinder(this).bind(data)

    companion object {
        private const val logTag = "LegendView"
        // Tags that identify the legend layout and its text views when they are looked up.
        private const val punchmapLegendViewTag = "punchmap_legend_view"
        private const val timeframeTextViewTag = "timeframe_text_view"
        private const val selectedEmployeesTextViewTag = "selected_employees_text_view"
        private const val punchesTextViewTag = "punches_text_view"

        private const val numberOfPunchesFormat = "mapping_legend_number_of_punches"

    }
}
