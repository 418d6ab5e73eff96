/*
 * Shows a sheet of punch filter controls, fills them from the view model's current FilterOptions,
 * and builds a new FilterOptions from them when the user applies. Views are found lazily by
 * resource name strings from the companion object, so those names must match the layout. Listeners
 * are attached only after the saved options are bound, so binding does not trigger the links
 * between controls. The links keep All punches and the in and out checkboxes consistent. Close and
 * cancel call dismissSheet without sending anything to the view model.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.punchfilter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.pelviza.dimensions.enterprise.mapping.presentation.punchmap.PunchMapBaseFragment
import com.pelviza.dimensions.enterprise.punchmap.util.getLayoutId
import com.pelviza.dimensions.enterprise.punchmap.util.getStringId

open class PunchFilterDialog : PunchMapBaseFragment() {

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val checkedChangeListener = CompoundButton.OnCheckedChangeListener { b: CompoundButton, c: Boolean -> onSubFilterChecked(b, c) }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val closeBtn: AppCompatImageButton by findViewLazy(closeButtonId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val applyBtn: AppCompatButton by findViewLazy(applyButtonId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val cancelBtn: AppCompatButton by findViewLazy(cancelButtonId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val radioGroup: RadioGroup by findViewLazy(punchesRadioGroupId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val allPunches: RadioButton by findViewLazy(allPunchesId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val inPunches: CheckBox by findViewLazy(inPunchesId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val outPunches: CheckBox by findViewLazy(outPunchesId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchesWithExceptions: RadioButton by findViewLazy(punchesWithExceptionsId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchesWithComments: RadioButton by findViewLazy(punchesWithCommentsId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val editedPunches: RadioButton by findViewLazy(editedPunchesId)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val pointsOfInterest: CheckBox by findViewLazy(pointsOfInterestId)

    //region Close, apply, cancel
    private fun onCloseClicked(v: View) {
        dismissSheet()
    }

    private fun onApplyClicked(v: View) {
        applyFilters()
    }

    private fun onCancelClicked(v: View) {
        dismissSheet()
    }

    //endregion

    //region Accessibility
    private fun setupAccessibilityDelegate(button: RadioButton) {
        ViewCompat.setAccessibilityDelegate(button, FilterAccessibilityDelegate(button, this))
    }

    private fun setupAccessibilityDelegates() {
        setupAccessibilityDelegate(allPunches)
        setupAccessibilityDelegate(punchesWithComments)
        setupAccessibilityDelegate(punchesWithExceptions)
        setupAccessibilityDelegate(editedPunches)
    }
    //endregion

    private fun bindFilterOptions(options: FilterOptions) {
        // NONE leaves every radio button as the layout set it, so no choice is forced.
        when (options.punchesFilters) {
            FilterOptions.PunchesFilter.ALL -> allPunches.isChecked = true
            FilterOptions.PunchesFilter.EXCEPTIONS -> punchesWithExceptions.isChecked = true
            FilterOptions.PunchesFilter.COMMENTS -> punchesWithComments.isChecked = true
            FilterOptions.PunchesFilter.EDITED -> editedPunches.isChecked = true
            FilterOptions.PunchesFilter.NONE -> Unit
        }
        inPunches.isChecked = options.punchesAllFilters.inPunches
        outPunches.isChecked = options.punchesAllFilters.outPunches
        // The checkbox shows points of interest, so it is the inverse of hidePointsOfInterest;
        // applyFilters inverts it back.
        pointsOfInterest.isChecked = !options.hidePointsOfInterest
    }

    private fun setupCheckListeners() {
        allPunches.setOnCheckedChangeListener(::onAllPunchesChecked)
        inPunches.setOnCheckedChangeListener(checkedChangeListener)
        outPunches.setOnCheckedChangeListener(checkedChangeListener)
    }

    private fun onAllPunchesChecked(button: CompoundButton, isChecked: Boolean) {
        // Forcing both sub-filters on only for a press or accessibility focus keeps a programmatic
        // check, such as the one in onSubFilterChecked, from turning the other box back on.
        if (isChecked && (button.isPressed || button.isAccessibilityFocused)) {
            inPunches.isChecked = true
            outPunches.isChecked = true

        } else if (!isChecked) {
            inPunches.isChecked = false
            outPunches.isChecked = false
        }
    }

    private fun onSubFilterChecked(button: CompoundButton, isChecked: Boolean) {
        // Only user-driven changes are handled, so the programmatic changes made by
        // onAllPunchesChecked do not loop back here.
        if (button.isPressed || button.isAccessibilityFocused) {
            // For example, with All punches chosen and both boxes on, unchecking out keeps All
            // punches; unchecking in as well clears the group.
            val isInOut = inPunches.isChecked || outPunches.isChecked
            if (!isInOut) {
                // Clearing the group unchecks All punches, which fires onAllPunchesChecked and
                // clears both boxes.
                radioGroup.clearCheck()
            }
            allPunches.isChecked = isInOut
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun applyFilters() {
        val punchesFilter = buildPunchesFilter()
        val punchesAllFilters = buildAllFilters()
        viewModel.applyFilters(FilterOptions(punchesFilter, punchesAllFilters, !pointsOfInterest.isChecked))
        dismissSheet()
    }

    private fun buildAllFilters(): FilterOptions.PunchAllFilters {
        val inPunches = inPunches.isChecked
        val outPunches = outPunches.isChecked
        return FilterOptions.PunchAllFilters(inPunches, outPunches)
    }

    private fun buildPunchesFilter(): FilterOptions.PunchesFilter {
        // The order decides the result if more than one button were checked; with none checked the
        // filter is NONE.
        return when {
            allPunches.isChecked -> FilterOptions.PunchesFilter.ALL
            punchesWithExceptions.isChecked -> FilterOptions.PunchesFilter.EXCEPTIONS
            punchesWithComments.isChecked -> FilterOptions.PunchesFilter.COMMENTS
            editedPunches.isChecked -> FilterOptions.PunchesFilter.EDITED
            else -> FilterOptions.PunchesFilter.NONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is resolved by name at runtime, so renaming the layout resource breaks
        // inflation here, not at build time.
        return inflater.inflate(requireContext().getLayoutId(dialogLayoutId), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onViewCreatedBase(view, savedInstanceState)
        // If the view model has no options yet, the controls keep their layout defaults.
        viewModel.filterOptions.value?.let {
            bindFilterOptions(it)
        }

        closeBtn.setOnClickListener(::onCloseClicked)
        applyBtn.setOnClickListener(::onApplyClicked)
        cancelBtn.setOnClickListener(::onCancelClicked)
        // Listeners must stay after bindFilterOptions, or restoring the options would run the
        // linking logic.
        setupCheckListeners()
        setupAccessibilityDelegates()
    }

    /**
     * Open so a subclass can replace the superclass onViewCreated call while keeping the rest of
     * setup.
     */
    open fun onViewCreatedBase(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Describes a radio button to accessibility services from its checked state when the node info
     * is built.
     */
    private class FilterAccessibilityDelegate(val button: RadioButton, val owner: PunchFilterDialog) : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // A checked radio button is reported as not clickable and loses its click action, so
            // services do not offer to select it again.
            if (button.isChecked) {
                info.isClickable = false
                info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
            } else {
                info.isClickable = true
                // An unchecked button gets a click action whose label comes from a string resource
                // looked up by name.
                val action = AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_CLICK,
                    owner.getString(owner.requireContext().getStringId(mappingSelectId)))
                info.addAction(action)
            }
        }
    }

    companion object {
        /**
         * These are resource names, not ids, and are turned into ids through the context at
         * runtime.
         */
        private const val dialogLayoutId = "fragment_dialog_filter"

        private const val closeButtonId = "close_button"
        private const val applyButtonId = "apply_button"
        private const val cancelButtonId = "cancel_button"

        private const val mappingSelectId = "mapping_select"

        private const val punchesRadioGroupId = "punches_radio_group"
        private const val allPunchesId = "all_punches"
        private const val inPunchesId = "in_punches"
        private const val outPunchesId = "out_punches"
        private const val punchesWithExceptionsId = "punches_with_exceptions"
        private const val punchesWithCommentsId = "punches_with_comments"
        private const val editedPunchesId = "edited_punches"
        private const val pointsOfInterestId = "points_of_interest"

        /**
         * Public so callers can use a single fixed tag for this dialog.
         */
        const val filterDialogTag = "filter_dialog"

        /**
         * Takes no arguments, because the dialog reads its initial state from the view model in
         * onViewCreated.
         */
        fun newInstance(): PunchFilterDialog {
            return PunchFilterDialog()
        }
    }
}
