/*
 * Shows a punch map screen for a punch report that a cache holds under an id passed in the
 * launching intent. On first creation it checks whether any punch in that report has a location,
 * and places the map fragment in the container with or without its top bar to match. A shared view
 * model sends refresh, dismiss, filter and legend events. The activity handles these by reloading
 * the report into the view model, clearing the cache and navigating back, or stacking a filter or
 * legend fragment over the map. The layout and container ids are looked up by name at runtime.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import androidx.activity.viewModels
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel.Action.ShowLegendAction
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel.Action.DismissAction
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel.Action.RefreshAction
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel.Action.ShowFilterAction
import com.pelviza.dimensions.enterprise.mapping.presentation.punchmap.PunchMapFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.legend.LegendFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.punchfilter.PunchFilterDialog
import com.pelviza.dimensions.enterprise.punches.PunchCache
import com.pelviza.dimensions.enterprise.timecard.PunchReport
import com.pelviza.dimensions.enterprise.timecard.User
import com.pelviza.dimensions.enterprise.punchmap.util.LogHub
import com.pelviza.dimensions.enterprise.punchmap.util.getIdResourceId
import com.pelviza.dimensions.enterprise.punchmap.util.getLayoutId
import com.pelviza.dimensions.enterprise.punchmap.util.isTablet

open class MapsActivity : AppCompatActivity() {

    @SuppressLint("MissingSuperCall", "SourceLockedOrientationActivity")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The call goes through an open method that calls super.onCreate, so a subclass can
        // override it; this is why the MissingSuperCall lint check is suppressed.
        superOnCreate(savedInstanceState)
        setContentView(getLayoutId(ACTIVITY_LAYOUT))
        // Observers are tied to this activity's lifecycle and are registered before any fragment
        // is shown.
        observeViewModel()
        // Orientation is locked to portrait only on devices that isTablet reports as not tablets.
        if (!isTablet()) {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
        showInitialFragment(savedInstanceState)
    }

    protected open fun superOnCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private fun observeViewModel() {
        viewModel.refreshEvents.observe(this) {
            onReloadRequested(it)
        }
        viewModel.dismissEvents.observe(this) {
            onCloseRequested(it)
        }
        viewModel.filterEvents.observe(this) {
            onFilterRequested(it)
        }
        viewModel.legendEvents.observe(this) {
            onLegendRequested(it)
        }
    }

    private fun showInitialFragment(savedInstanceState: Bundle?) {
        // On recreation the fragment manager restores the existing fragments, so this runs only on
        // a fresh start to avoid stacking a second map fragment.
        if (savedInstanceState == null) {
            val locationData = getLocationData()
            // A missing report or null punches gives false. Otherwise hasLocationItems decides.
            val showTopBar = locationData?.punches?.let {
                hasLocationItems(it)
            } ?: false

            LogHub.log("Opening PunchMap Fragment with showTopBar:$showTopBar", TAG)

            // The map fragment is itself put on the back stack. The first back press from the map
            // pops it, leaving zero entries, and onBackPressed then finishes the activity.
            supportFragmentManager.beginTransaction()
                .replace(
                    getIdResourceId(FRAGMENT_CONTAINER_ID),
                    fragmentFactory.newInstance(showTopBar)
                )
                .addToBackStack(MAPS_FRAGMENT_TAG)
                .commit()
        }
    }

    protected open val fragmentFactory: PunchMapFragment.Companion = PunchMapFragment

    private fun getLocationData(): PunchReport? {
        // A null intent or a missing extra both make the id null before the cache lookup.
        val locationDataId = intent?.extras?.getString(LOCATION_DATA_ID_KEY)
        return PunchCache.getPunch(locationDataId)
    }

    /**
     * Counts punches with a non-null location across every user's in- and out-punches. For
     * example, one user with two in-punches, one of them located, and no out-punches gives a count
     * of 1, so the result is true. An empty array gives false.
     */
    private fun hasLocationItems(users: Array<User>): Boolean {
        var count = 0
        for (user in users) {
            count += user.inPunches
                .filter { it.location != null }
                .size + user.outPunches
                .filter { it.location != null }
                .size
        }
        return count > 0
    }

    private fun onLegendRequested(it: ShowLegendAction) {
        showLegendDialog()
    }

    private fun onFilterRequested(it: ShowFilterAction) {
        showFilterDialog()
    }

    private fun onCloseRequested(it: DismissAction) {
        // remove punch data from cache
        PunchCache.reset()
        // This pops the top back stack entry. If that entry was the map fragment, the activity
        // finishes.
        onBackPressed()
    }

    private fun onReloadRequested(it: RefreshAction) {
        reloadLocationData()
    }

    private fun reloadLocationData() {
        val locationData = getLocationData()
        // If the report is no longer in the cache, the view model keeps its current data.
        if (locationData != null) {
            viewModel.setLocationData(locationData)
        }
    }

    private fun showFilterDialog() {
        // The filter and legend fragments are added on top of the map rather than replacing it,
        // each with its own back stack entry. A back press removes only the dialog and returns to
        // the map.
        supportFragmentManager.beginTransaction()
            .add(getIdResourceId(FRAGMENT_CONTAINER_ID), PunchFilterDialog.newInstance(), "filter_dialog")
            .addToBackStack("filter_dialog")
            .commit()
    }

    private fun showLegendDialog() {
        supportFragmentManager.beginTransaction()
            .add(getIdResourceId(FRAGMENT_CONTAINER_ID), LegendFragment.newInstance(), "legend_dialog")
            .addToBackStack("legend_dialog")
            .commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // A count of zero means the map fragment itself was popped, so the activity finishes
        // instead of showing an empty container.
        if (supportFragmentManager.backStackEntryCount == 0) {
            finish()
        }
    }

    /**
     * The factory lambda runs lazily on first access, during onCreate, after viewModelFactory was
     * set at construction. The declaration order below therefore does not matter.
     */
    protected open val viewModel: MappingSharedViewModel by viewModels {
        viewModelFactory
    }

    companion object {
        private const val FRAGMENT_CONTAINER_ID = "fragment_container"

        /**
         * This is the intent extra key that holds the cache id. It is public only so tests can
         * build the launching intent.
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        const val LOCATION_DATA_ID_KEY = "location_data_id"

        private const val TAG = "MapsActivity"

        private const val MAPS_FRAGMENT_TAG = "maps_fragment_tag"

        private const val ACTIVITY_LAYOUT = "activity_maps"
    }

    /**
     * One factory instance per activity is handed to the viewModels delegate above.
     */
    private val viewModelFactory = MappingSharedViewModel.Factory()
}
