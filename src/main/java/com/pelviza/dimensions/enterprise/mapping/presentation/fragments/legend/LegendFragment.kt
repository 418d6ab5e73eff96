/*
 * Shows the punch map legend and lets the user close it. onCreateView inflates a layout found by
 * resource name, and onViewCreated first runs the superclass setup, then wires the close button to
 * dismissSheet and observes the view model's location data. Each emission is rebuilt into a
 * PunchReport with filtered punches and handed to the legend view.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.legend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatImageButton
import com.pelviza.dimensions.enterprise.mapping.presentation.punchmap.PunchMapBaseFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.views.legend.LegendView
import com.pelviza.dimensions.enterprise.timecard.PunchReport
import com.pelviza.dimensions.enterprise.punchmap.util.getLayoutId

/**
 * Fragment that displays the punch map legend.
 */
open class LegendFragment : PunchMapBaseFragment() {

    /**
     * The layout id comes from its name at runtime rather than a compiled R id; attachToRoot is
     * false because the fragment attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(requireContext().getLayoutId(LEGEND_LAYOUT_KEY), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callSuperOnViewCreated(view, savedInstanceState)

        // Set up click listeners
        closeBtn.setOnClickListener { dismissSheet() }

        // Observe LiveData from ViewModel
        viewModel.locationData.observe(viewLifecycleOwner) { data ->
            legendView.setData(
                data.run {
                    // Period and knownPlaces pass through unchanged, but punches go through
                    // viewModel.filterUsers first. Observing with viewLifecycleOwner stops updates
                    // once the view is destroyed.
                    PunchReport(
                        period,
                        viewModel.filterUsers(punches),
                        knownPlaces,
                    )
                },
            )
        }
    }

    /**
     * Delegates to the superclass implementation of [onViewCreated].
     */
    open fun callSuperOnViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    @VisibleForTesting
    open val closeBtn: AppCompatImageButton by findViewLazy<AppCompatImageButton>(CLOSE_BUTTON_KEY)

    @VisibleForTesting
    open val legendView: LegendView by findViewLazy<LegendView>(VIEW_LEGEND_KEY)

    companion object {
        // All three names are resolved at runtime, so renaming the matching resource fails only
        // when it is looked up, not at compile time.
        private const val LEGEND_LAYOUT_KEY = "fragment_legend_punchmap"
        private const val CLOSE_BUTTON_KEY = "close_button"
        private const val VIEW_LEGEND_KEY = "view_legend"

        const val LEGEND_DIALOG_TAG = "legend_dialog"

        fun newInstance(): LegendFragment = LegendFragment()
    }
}
