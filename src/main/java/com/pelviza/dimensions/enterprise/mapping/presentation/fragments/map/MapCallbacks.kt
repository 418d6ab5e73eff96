package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.map

import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.pelviza.dimensions.enterprise.timecard.PunchReport

/**
 * Interface for map-related callbacks
 */
interface MapCallbacks : OnMapReadyCallback {
    /**
     * Paired with isLocationEnabled so callers can query the state they last set.
     */
    fun setLocationEnabled(enabled: Boolean)
    fun isLocationEnabled(): Boolean
    fun onLocationResult(locationResult: LocationResult)
    fun onLegendData(data: PunchReport)
    /**
     * Nullable, so callers must cope with no marker being added.
     */
    fun addLocationMarker(locationResult: LocationResult): Marker?
    fun clearMarkers()
    fun refreshMap()
    /**
     * A null location is accepted, and the camera moves without animation unless animate is true.
     */
    fun moveCameraToLocation(location: LatLng?, animate: Boolean = false)
}
