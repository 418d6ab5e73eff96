package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.map

import androidx.fragment.app.Fragment

/**
 * Factory for creating map fragments
 */
object MapFragmentFactory {

    /**
     * Creates a [GoogleMapFragment] when [areGmsServicesAvailable] is true, otherwise returns null.
     *
     * @param areGmsServicesAvailable Whether a [GoogleMapFragment] should be created
     * @param isTimecardMode Passed on to the created fragment
     * @return The map fragment, or null
     */
    fun createMapFragment(areGmsServicesAvailable: Boolean, isTimecardMode: Boolean): Fragment? =
        if (areGmsServicesAvailable) {
            // isTimecardMode only reaches the fragment on this branch.
            GoogleMapFragment.newInstance(isTimecardMode)
        } else {
            // Without GMS there is no map at all, so callers must handle null.
            null
        }
}
