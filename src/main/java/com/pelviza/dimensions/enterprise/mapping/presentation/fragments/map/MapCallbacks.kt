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
     * True shows points of interest (the default style); false hides them (map_style).
     */
    fun setPointsOfInterestEnabled(enabled: Boolean)
    fun isLocationEnabled(): Boolean
    fun onLocationResult(locationResult: LocationResult)
    fun onLegendData(data: PunchReport)
    /**
     * Nullable, so callers must cope with no marker being added.
     */
    fun addLocationMarker(locationResult: LocationResult): Marker?
    fun disableMyLocationLayer()
    fun startLocationUpdates()
    /**
     * A null location is accepted, and the camera keeps its zoom unless zoom is true.
     */
    fun moveCameraToLocation(location: LatLng?, zoom: Boolean = false)
}
