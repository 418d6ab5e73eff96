/*
 * Shows a map in a child fragment with three BottomSheetView sheets: the punch list, the contents
 * of a cluster and the details of one item. In tablet landscape a side sheet takes the place of
 * the list sheet. Events from the shared viewModel and clicks on buttons or list rows all lead
 * into the same show and hide methods, which move the sheets between hidden, collapsed and
 * expanded and fill the two adapters. The showTopBar argument, read in onViewCreated, decides
 * whether the list holds filtered punches or known places, and whether the filter and legend
 * buttons appear. Much of the sheet handling steers accessibility: which sheet holds automation
 * focus, what screen readers skip, and which button gets focus back after a dialog closes.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.punchmap

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
import android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.map.GoogleMapFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.map.MapFragmentFactory
import com.pelviza.dimensions.enterprise.mapping.presentation.punchfilter.FilterOptions
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.BottomSheetAdapter
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.BottomSheetCloseListener
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.BottomSheetView
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.OnItemClickListener
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem
import com.pelviza.dimensions.enterprise.punchmap.util.LogHub
import com.pelviza.dimensions.enterprise.punchmap.util.getIdResourceId
import com.pelviza.dimensions.enterprise.punchmap.util.getLayoutId
import com.pelviza.dimensions.enterprise.punchmap.util.isPlayServicesAvailable

open class PunchMapFragment : PunchMapBaseFragment() {

    /**
     * Visible only when showTopBar is set. Its top drawable switches to the changed-filter icon
     * whenever the active filters differ from defaultFilter.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val filterIcon: AppCompatButton by findViewLazy(FILTER_BUTTON_TAG)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val topBarLl: LinearLayout by findViewLazy(BUTTONS_LINEAR_TAG)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val legendBtn: AppCompatButton by findViewLazy(LEGEND_BUTTON_TAG)

    /**
     * Toggles the list. Its text flips between the show-list and hide-list strings in step with
     * sheetShown.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetButton: AppCompatButton by findViewLazy(BOTTOM_SHEET_BUTTON_TAG)

    /**
     * Used instead of punchListBottomSheet when isSideSheet is true. showList and hideList change
     * only its visibility, and updateAccessibilityFocus treats it as open while it is VISIBLE.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val sideSheetContainer: LinearLayout by findViewLazy(SIDE_SHEET_CONTAINER_TAG)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val closeBtn: AppCompatImageButton by findViewLazy(CLOSE_BUTTON_TAG)

    /**
     * Hidden from accessibility while the list is shown. hideList and resetBottomSheets make it
     * accessible again.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val mapContainer: FragmentContainerView by findViewLazy(MAP_FRAGMENT_CONTAINER_TAG)

    /**
     * Shares punchAdapter with the list bottom sheet, so both show the same items.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val sideSheetRecycler: RecyclerView by findViewLazy(SIDE_SHEET_RECYCLER_TAG)

    /**
     * Passed to showAdapterList for both the list sheet and the cluster sheet.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val isGridList: Boolean by isTabletPortraitLazy

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchListBottomSheet: BottomSheetView by findViewLazy(PUNCH_LIST_BOTTOM_SHEET_TAG)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchClusterDetailsBottomSheet: BottomSheetView by findViewLazy(PUNCH_CLUSTER_DETAILS_BOTTOM_SHEET_TAG)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchDetailsBottomSheet: BottomSheetView by findViewLazy(PUNCH_ITEM_DETAILS_BOTTOM_SHEET_TAG)

    open val isSideSheet: Boolean by isTabletLandscapeLazy

    /**
     * Set to true by showList and to false by hideList, or when the list sheet reports
     * STATE_HIDDEN. toggleList reads it to choose between showing and hiding.
     */
    private var sheetShown = false

    /**
     * Records which dialog the top bar opened, either "filter_dialog" or "legend_dialog".
     * onBackStackChanged uses it to send focus to the matching button, then resets it to empty.
     */
    private var openedDialog: String = ""

    /**
     * Holds the full list of punches or known places. Any updateItems call refreshes both the list
     * sheet and the side recycler.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchAdapter: BottomSheetAdapter by lazy { BottomSheetAdapter() }

    /**
     * Holds the items of the cluster last passed to showCluster. Its itemCount feeds the cluster
     * sheet's spoken title.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val clusterAdapter: BottomSheetAdapter by lazy { BottomSheetAdapter() }

    /**
     * False until onViewCreated reads it from the arguments; every data and title branch below
     * depends on it.
     */
    private var showTopBar = false

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                sheetShown = false
                bottomSheetButton.text = getFormattedString(MAPPING_SHOW_LIST_KEY)
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    /**
     * Clears automation focus on all three sheets before setting it on the given one, so exactly
     * one of them holds it afterwards.
     */
    private fun focusSheet(sheet: BottomSheetView) {
        punchListBottomSheet.setAutomationFocus(false)
        punchClusterDetailsBottomSheet.setAutomationFocus(false)
        punchDetailsBottomSheet.setAutomationFocus(false)
        sheet.setAutomationFocus(true)
    }

    /**
     * The super call goes through an open method so that a subclass can replace it; onResume
     * therefore suppresses the MissingSuperCall lint check.
     */
    open fun superOnResume() {
        super.onResume()
    }

    open fun superOnViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {

        const val FILTER_BUTTON_TAG = "filter_button"
        const val BUTTONS_LINEAR_TAG = "buttons_linear"
        const val LEGEND_BUTTON_TAG = "legend_button"
        const val PUNCH_LIST_BOTTOM_SHEET_TAG = "punch_list_bottom_sheet"
        const val PUNCH_CLUSTER_DETAILS_BOTTOM_SHEET_TAG = "punch_cluster_details_bottom_sheet"
        const val PUNCH_ITEM_DETAILS_BOTTOM_SHEET_TAG = "punch_item_details_bottom_sheet"
        const val SHOW_TOP_BAR_KEY = "show_top_bar"

        private const val PUNCH_COUNT_TITLE_KEY = "mapping_bottomsheet_punch_count_title"
        private const val KP_COUNT_TITLE_KEY = "mapping_bottomsheet_kp_count_title"
        private const val MAPPING_HIDE_LIST_KEY = "mapping_hide_list"
        private const val MAPPING_SHOW_LIST_KEY = "mapping_show_list"
        private const val MAPPING_ACCESSIBILITY_LIST_OPENED_KEY = "mapping_accessibility_list_opened"
        private const val MAPPING_ACCESSIBILITY_LIST_CLOSED_KEY = "mapping_accessibility_list_closed"
        private const val SIDE_SHEET_RECYCLER_TAG = "side_sheet_recycler"
        private const val FRAGMENT_PUNCH_MAP_TAG = "fragment_punch_map"
        private const val BOTTOM_SHEET_BUTTON_TAG = "bottom_sheet_button"
        private const val SIDE_SHEET_CONTAINER_TAG = "side_sheet_container"
        private const val CLOSE_BUTTON_TAG = "close_button"
        private const val MAP_FRAGMENT_CONTAINER_TAG = "map_fragment_container"
        private const val PUNCHMAP_ICON_FILTER_TAG = "punchmap_icon_filter"
        private const val PUNCHMAP_ICON_FILTER_CHANGED_TAG = "punchmap_icon_filter_changed"

        private const val LOG_TAG = "PunchMapFragment"

        /**
         * initFilter applies this on first creation. onFilterChanged compares each new
         * FilterOptions against it with != to choose the filter icon.
         */
        val defaultFilter = FilterOptions(
            FilterOptions.PunchesFilter.ALL,
            FilterOptions.PunchAllFilters(true, true),
            false
        )

        /**
         * Creates a new instance of [PunchMapFragment].
         */
        fun newInstance(showTopBar: Boolean = false) = PunchMapFragment().apply {
            // onViewCreated reads this flag back, and treats missing arguments as false.
            arguments = bundleOf(
                SHOW_TOP_BAR_KEY to showTopBar
            )
        }
    }


    @SuppressLint("MissingSuperCall")
    override fun onResume() {
        // On every resume, the list and cluster sheets are hidden and the details sheet is reset
        // and hidden. The map container also becomes accessible again.
        superOnResume()
        resetBottomSheets()
        resetItemSheet()
        resetClusterSheet()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is looked up through getLayoutId with a tag constant, in the same way the
        // views above are found through their tags.
        return inflater.inflate(requireContext().getLayoutId(FRAGMENT_PUNCH_MAP_TAG), container, false)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun resetBottomSheets() {
        punchListBottomSheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN
        mapContainer.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // showTopBar is read before the other steps, because addMapFragment, the observers and
        // updateSheetVisibility all branch on it. The adapters are attached before the observers
        // start delivering data into them.
        superOnViewCreated(view, savedInstanceState)
        showTopBar = arguments?.getBoolean(SHOW_TOP_BAR_KEY) ?: false

        setupAdapters()
        initFilter(savedInstanceState)
        addMapFragment(savedInstanceState)
        setupListeners()
        observeViewModel()
        updateSheetVisibility()
        registerBackStackListener()
    }

    /**
     * Kept as a single instance in a field, so that onDestroyView can remove the same object that
     * was added.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener { onBackStackChanged() }

    /**
     * The listener is added on every onViewCreated() call and removed in onDestroyView().
     */
    open fun registerBackStackListener() {
        activity?.supportFragmentManager?.addOnBackStackChangedListener(backStackListener)
    }

    override fun onDestroyView() {
        activity?.supportFragmentManager?.removeOnBackStackChangedListener(backStackListener)
        super.onDestroyView()
    }

    private fun updateSheetVisibility() {
        // The legend and filter buttons appear only with the top bar; the list button is not
        // affected.
        legendBtn.visibility = if (showTopBar) VISIBLE else GONE
        filterIcon.visibility = if (showTopBar) VISIBLE else GONE
    }

    private fun addMapFragment(savedInstanceState: Bundle?) {

        // Runs only on first creation. After recreation the child fragment manager restores the
        // map fragment itself, so adding it again would create a duplicate. If the factory returns
        // null, no map is added and findMapFragment later returns null.
        if (savedInstanceState == null) {
            MapFragmentFactory.createMapFragment(isPlayServicesAvailable(), showTopBar)?.let { map ->
                LogHub.log(
                    "Opening Map Fragment. GooglePlayServicesAvailability status - ${isPlayServicesAvailable()}",
                    LOG_TAG
                )
                childFragmentManager.beginTransaction()
                    .add(getIdResourceId(MAP_FRAGMENT_CONTAINER_TAG), map)
                    .commit()
            }
        }
    }

    private fun initFilter(savedInstanceState: Bundle?) {
        // default state is applied only on first fragment creation
        if (savedInstanceState == null) {
            viewModel.applyFilters(defaultFilter)
        }
    }

    private fun setupAdapters() {
        // punchAdapter goes to both the list sheet and the side recycler, so one updateItems call
        // in showPunches covers both layouts.
        punchListBottomSheet.showAdapterList(punchAdapter, isGridList)
        punchClusterDetailsBottomSheet.showAdapterList(clusterAdapter, isGridList)
        sideSheetRecycler.adapter = punchAdapter
        sideSheetRecycler.layoutManager = LinearLayoutManager(requireContext())
    }

    private fun setupListeners() {
        filterIcon.setOnClickListener { onFilterClicked() }
        legendBtn.setOnClickListener { onLegendClicked() }
        bottomSheetButton.setOnClickListener { onListButtonClicked() }
        closeBtn.setOnClickListener { onCloseClicked() }

        // Clicks in either list go through onItemClicked, so a selection made from a list animates
        // the map (animate = true).
        punchAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemSelected(item: ClusterItem) {
                onItemClicked(item)
            }
        })

        clusterAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemSelected(item: ClusterItem) {
                onItemClicked(item)
            }
        })
        // Only the list sheet gets the state callback; the other two sheets report just their
        // close events.
        punchListBottomSheet.addBehaviorCallback(bottomSheetCallback)
        punchListBottomSheet.setOnCloseListener(object : BottomSheetCloseListener {
            override fun onClose() {
                hideList()
            }
        })
        punchDetailsBottomSheet.setOnCloseListener(object : BottomSheetCloseListener {
            override fun onClose() {
                hideItemSheet()
            }
        })
        punchClusterDetailsBottomSheet.setOnCloseListener(object : BottomSheetCloseListener {
            override fun onClose() {
                hideClusterSheet()
            }
        })
    }

    private fun observeViewModel() {
        // The observers are bound to viewLifecycleOwner, so LiveData removes them when the view is
        // destroyed, and registering them again in the next onViewCreated does not stack them.
        viewModel.apply {
            punchEvents.observe(viewLifecycleOwner) { onPunchSelected(it) }
            clusterEvents.observe(viewLifecycleOwner) { onClusterSelected(it) }
            resetEvents.observe(viewLifecycleOwner) { onResetRequested(it) }
            filterOptions.observe(viewLifecycleOwner) { onFilterChanged(it) }
            punchesData.observe(viewLifecycleOwner) { onPunchesChanged(it) }
            kpsData.observe(viewLifecycleOwner) { onKnownPlacesChanged(it) }
            selectionData.observe(viewLifecycleOwner) { onMapActionChanged(it) }
        }
    }

    private fun onKnownPlacesChanged(knownPlaces: List<ClusterItem>) {
        // Without the top bar, the list shows known places and punch updates are ignored. With it,
        // the reverse applies: for example, with showTopBar true, kpsData updates never reach
        // showPunches.
        if (showTopBar.not()) {
            showPunches(knownPlaces)
        }
    }

    private fun onPunchesChanged(punches: List<PunchItem>) {
        if (showTopBar) {
            // Each punch update is passed through the current filters in the view model before it
            // replaces the list contents.
            showPunches(viewModel.filterPunches(punches))
        }
    }

    private fun onMapActionChanged(action: MappingSharedViewModel.Selection) {
        // Selection types other than cluster and item selections are ignored.
        when(action) {
            is MappingSharedViewModel.Selection.ClusterSelection ->
                onClusterActionChanged(action)
            is MappingSharedViewModel.Selection.ItemSelection ->
                onItemActionChanged(action)
            else -> {} // ignore
        }
    }

    private fun onItemActionChanged(action: MappingSharedViewModel.Selection.ItemSelection) {
        // Announces the selected item's title, or an empty string when it has none; a null item
        // announces nothing.
        action.item?.let { punchDetailsBottomSheet.announceTitle(it.title ?: "") }
    }

    private fun onClusterActionChanged(action: MappingSharedViewModel.Selection.ClusterSelection) {
        if (action.item != null) {
            // Uses clusterAdapter's current count, which reflects the items most recently passed
            // to showCluster.
            punchClusterDetailsBottomSheet.announceTitle(punchCountTitle(clusterAdapter.itemCount))
        }
    }

    private fun updateFilterIcon(isFiltered: Boolean) {
        // The tag is turned into a drawable id, which is set as the top compound drawable (the
        // second argument); the start, end and bottom drawables are cleared with 0.
        val iconTag = if (isFiltered) PUNCHMAP_ICON_FILTER_CHANGED_TAG else PUNCHMAP_ICON_FILTER_TAG
        val iconId = getDrawableResId(iconTag)
        filterIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, iconId, 0, 0
        )
    }

    private fun onFilterChanged(filters: FilterOptions) {
        // With the default filter the plain icon is shown; any other FilterOptions shows the
        // changed-filter icon.
        updateFilterIcon(filters != defaultFilter)

        // need to trigger punch reload to apply the new filter
        if (showTopBar) {
            // punchesData has not changed here, so its current value (an empty list when it is
            // null) is filtered again with the new options.
            showPunches(viewModel.filterPunches(viewModel.punchesData.value.orEmpty()))
        }
    }

    private fun onPunchSelected(action: MappingSharedViewModel.Action.ShowPunch) {
        // Selections that come from the view model do not animate the map, while clicks in the
        // lists do.
        selectMarker(action.item, false)
    }

    private fun onClusterSelected(action: MappingSharedViewModel.Action.ShowCluster) {
        // The item sheet is closed first, so the cluster sheet replaces any open item details.
        hideItemSheet()
        showCluster(action.item, false)
    }

    private fun onResetRequested(action: MappingSharedViewModel.Action.ResetAction) {
        // A reset closes all three sheets, whatever the action carries.
        hideList()
        hideClusterSheet()
        hideItemSheet()
    }

    private fun onItemClicked(item: ClusterItem) {
        selectMarker(item, true)
    }

    private fun onFilterClicked() {
        // Every sheet is closed, and the whole fragment view is hidden from accessibility while
        // the dialog is open. openedDialog lets onBackStackChanged restore the view and return
        // focus to this button.
        hideList()
        hideClusterSheet()
        hideItemSheet()
        LogHub.log("Opening Filter Dialog.", LOG_TAG)
        requireView().importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        openedDialog = "filter_dialog"
        viewModel.dispatchAction(MappingSharedViewModel.Action.ShowFilterAction)
    }

    private fun onLegendClicked() {
        // Follows the same steps as onFilterClicked, but records the legend dialog and dispatches
        // the legend action.
        hideList()
        hideClusterSheet()
        hideItemSheet()
        LogHub.log("Opening Legend.", LOG_TAG)
        requireView().importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        openedDialog = "legend_dialog"
        viewModel.dispatchAction(MappingSharedViewModel.Action.ShowLegendAction)
    }

    private fun onListButtonClicked() {
        toggleList()
    }

    private fun onCloseClicked() {
        // Only dispatches the dismiss action; no sheet state changes here.
        viewModel.dispatchAction(MappingSharedViewModel.Action.DismissAction)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun selectMarker(marker: ClusterItem, animate: Boolean) {
        showItem(marker, animate)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun showPunches(data: List<ClusterItem>) {
        // Replaces all the list contents, and passes showTopBar along so the adapter knows whether
        // it holds punches or known places.
        LogHub.log("Set ${data.count()} Punches to BottomSheet.", LOG_TAG)
        punchAdapter.updateItems(data, showTopBar)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun showCluster(cluster: Cluster<ClusterItem>, animate: Boolean) {
        // The adapter is filled before the cluster sheet opens, so its count is ready for the
        // spoken title. The item sheet is not touched here; onClusterSelected closes it first.
        clusterAdapter.updateItems(cluster.items.toList(), showTopBar)
        viewModel.selectCluster(cluster, animate)
        punchClusterDetailsBottomSheet.behaviourState = BottomSheetBehavior.STATE_COLLAPSED
        focusSheet(punchClusterDetailsBottomSheet)
        // An expanded list is collapsed so it does not cover the cluster sheet; a collapsed or
        // hidden list is left as it is.
        if (punchListBottomSheet.behaviourState == BottomSheetBehavior.STATE_EXPANDED) {
            punchListBottomSheet.behaviourState = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun resetClusterSheet() {
        // Unlike hideClusterSheet, this leaves the view model's cluster selection and the focus
        // handling as they are.
        punchClusterDetailsBottomSheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun showItem(punchMarkerItem: ClusterItem, animate: Boolean) {
        // Records the selection in the view model, fills and collapses the details sheet and gives
        // it focus. Sheets that were expanded are collapsed. Any sheet still open beneath it is
        // hidden from accessibility so that screen readers stay on the details; hideItemSheet
        // undoes this for one of them. For example, with the list expanded and the cluster sheet
        // hidden, the list is collapsed and marked NO_HIDE_DESCENDANTS, while the cluster sheet is
        // left untouched.
        viewModel.selectItem(punchMarkerItem, animate)
        punchDetailsBottomSheet.setDetails(punchMarkerItem)
        punchDetailsBottomSheet.behaviourState = BottomSheetBehavior.STATE_COLLAPSED
        focusSheet(punchDetailsBottomSheet)
        if (punchClusterDetailsBottomSheet.behaviourState == BottomSheetBehavior.STATE_EXPANDED) {
            punchClusterDetailsBottomSheet.behaviourState = BottomSheetBehavior.STATE_COLLAPSED
        }
        if (punchListBottomSheet.behaviourState == BottomSheetBehavior.STATE_EXPANDED) {
            punchListBottomSheet.behaviourState = BottomSheetBehavior.STATE_COLLAPSED
        }
        if (punchClusterDetailsBottomSheet.behaviourState != BottomSheetBehavior.STATE_HIDDEN) {
            punchClusterDetailsBottomSheet.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        if (punchListBottomSheet.behaviourState != BottomSheetBehavior.STATE_HIDDEN) {
            punchListBottomSheet.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
    }

    private fun resetItemSheet() {
        // showDetailsItem runs before the sheet is hidden. Unlike hideItemSheet, the view model's
        // item selection is not cleared.
        punchDetailsBottomSheet.showDetailsItem()
        punchDetailsBottomSheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun showList() {
        // The item and cluster sheets are closed first, so the list is the only sheet showing.
        hideClusterSheet()
        hideItemSheet()
        if (isSideSheet) {
            sideSheetContainer.visibility = VISIBLE
            punchListBottomSheet.visibility = GONE
        } else {
            punchListBottomSheet.visibility = VISIBLE
            // only a hidden or settling sheet is brought up again
            if (punchListBottomSheet.behaviourState != BottomSheetBehavior.STATE_HIDDEN &&
                punchListBottomSheet.behaviourState != BottomSheetBehavior.STATE_SETTLING
            ) {
                // When the bottom sheet is already collapsed or expanded, this return also skips
                // updating sheetShown, the button text and the announcements.
                return
            }
            punchListBottomSheet.behaviourState = BottomSheetBehavior.STATE_COLLAPSED
            focusSheet(punchListBottomSheet)
        }
        sheetShown = true
        bottomSheetButton.text = getFormattedString(MAPPING_HIDE_LIST_KEY)

        // announce the change when the list button holds accessibility focus
        if (bottomSheetButton.isAccessibilityFocused) {
            bottomSheetButton.announceForAccessibility(
                getFormattedString(MAPPING_ACCESSIBILITY_LIST_OPENED_KEY)
            )
        }
        // While the list is shown, the map is hidden from accessibility so that screen readers
        // move through the list.
        mapContainer.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // Announces the list title with the current count from punchAdapter.
        punchListBottomSheet.announceTitle(punchCountTitle(punchAdapter.itemCount))
        LogHub.log(
            "Showing Bottom Sheet. On side: $isSideSheet . New state: ${punchListBottomSheet.behaviourState}",
            LOG_TAG
        )
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun toggleList() {
        // Hiding also closes the cluster and item sheets, while showing closes them inside
        // showList.
        if (!sheetShown) {
            showList()
        } else {
            hideList()
            hideClusterSheet()
            hideItemSheet()
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun hideClusterSheet() {
        // Clears the view model's cluster selection before hiding the sheet. If the list is still
        // open, it gets automation focus back; if nothing remains open, the map gets focus.
        viewModel.selectCluster(null, false)
        punchClusterDetailsBottomSheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN
        if (punchListBottomSheet.behaviourState != BottomSheetBehavior.STATE_HIDDEN) {
            punchListBottomSheet.setAutomationFocus(true)
        }
        updateAccessibilityFocus()
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun hideItemSheet() {
        // Focus falls back to the cluster sheet first and then to the list. Only the first open
        // sheet in that order is made accessible again (undoing showItem), given automation focus
        // and has its title announced with its adapter's count.
        viewModel.selectItem(null, false)
        punchDetailsBottomSheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN
        if (punchClusterDetailsBottomSheet.behaviourState != BottomSheetBehavior.STATE_HIDDEN) {
            punchClusterDetailsBottomSheet.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            punchClusterDetailsBottomSheet.setAutomationFocus(true)
            punchClusterDetailsBottomSheet.announceTitle(punchCountTitle(clusterAdapter.itemCount))
        } else if (punchListBottomSheet.behaviourState != BottomSheetBehavior.STATE_HIDDEN) {
            punchListBottomSheet.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            punchListBottomSheet.setAutomationFocus(true)
            punchListBottomSheet.announceTitle(punchCountTitle(punchAdapter.itemCount))
        }
        updateAccessibilityFocus()
    }

    private fun punchCountTitle(count: Int) =
        getFormattedString(
            if (showTopBar) PUNCH_COUNT_TITLE_KEY else KP_COUNT_TITLE_KEY,
            count
        )

    private fun updateAccessibilityFocus() {
        // The map gets a focus event only when all three sheets are hidden and the side sheet is
        // not visible; nothing happens when no map fragment is present.
        if (punchDetailsBottomSheet.behaviourState == BottomSheetBehavior.STATE_HIDDEN
            && punchClusterDetailsBottomSheet.behaviourState == BottomSheetBehavior.STATE_HIDDEN
            && punchListBottomSheet.behaviourState == BottomSheetBehavior.STATE_HIDDEN
            && sideSheetContainer.visibility != VISIBLE
        ) {
            findMapFragment()?.sendMapFocusAccessibilityEvent()
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun hideList() {
        // Logs the state before hiding, for comparison with the log line in showList.
        LogHub.log(
            "Hiding Bottom Sheet. Was on side: $isSideSheet . Old state: ${punchListBottomSheet.behaviourState}",
            LOG_TAG
        )

        // The side layout only hides its container. The bottom sheet is moved to STATE_HIDDEN,
        // which also triggers bottomSheetCallback.
        if (isSideSheet) {
            sideSheetContainer.visibility = GONE
        } else {
            punchListBottomSheet.behaviourState = BottomSheetBehavior.STATE_HIDDEN
        }
        sheetShown = false
        bottomSheetButton.text = getFormattedString(MAPPING_SHOW_LIST_KEY)

        // announce the change when the list button holds accessibility focus
        if (bottomSheetButton.isAccessibilityFocused) {
            bottomSheetButton.announceForAccessibility(
                getFormattedString(MAPPING_ACCESSIBILITY_LIST_CLOSED_KEY)
            )
        }
        // Undoes the accessibility hiding that showList applies to the map.
        mapContainer.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        updateAccessibilityFocus()
    }

    private fun findMapFragment(): GoogleMapFragment? {
        // Returns null when the container holds no fragment, for example when addMapFragment added
        // nothing.
        return childFragmentManager.findFragmentById(
            getIdResourceId(MAP_FRAGMENT_CONTAINER_TAG)
        ) as GoogleMapFragment?
    }

    /**
     * Open so that a subclass can supply its own answer. addMapFragment calls it twice: once for
     * the factory and once for the log line.
     */
    open fun isPlayServicesAvailable(): Boolean {
        return requireContext().isPlayServicesAvailable()
    }

    private fun onBackStackChanged() {
        // Acts only when the activity's back stack holds exactly one entry; any other count leaves
        // everything unchanged. It then makes the fragment view accessible again, sends focus to
        // the button that opened the dialog, and clears openedDialog so that a later change does
        // not move focus again.
        if (activity?.supportFragmentManager?.backStackEntryCount == 1) {
            view?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            when(openedDialog) {
                "filter_dialog" -> filterIcon.sendAccessibilityEvent(TYPE_VIEW_FOCUSED)
                "legend_dialog" -> legendBtn.sendAccessibilityEvent(TYPE_VIEW_FOCUSED)
            }
            openedDialog = ""
        }
    }
}
