package com.pelviza.dimensions.enterprise.punches.markers

import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.punches.PunchCache
import com.pelviza.dimensions.enterprise.timecard.GeofenceMethod

/**
 *
 * Represents a known place on the map.
 * @param position The position of this marker.
 * @param title The title of this marker.
 * @param snippet The snippet of this marker.
 *
 */
open class KnownPlaceItem(
        val radius: Int,
        val geofenceMethods: List<GeofenceMethod>?,
        var overlay: GroundOverlay? = null,
        val name: String,
        private val position: LatLng,
        private val title: String?,
        private val snippet: String?
) : ClusterItem {

    /**
     * GPS counts as enabled only when it is listed in geofenceMethods and the shared PunchCache
     * flag is explicitly true. A null flag, as after reset, gives false.
     */
    val isGpsEnabled get() = geofenceMethods?.contains(GeofenceMethod.GPS) == true && PunchCache.getFlag() == true

    override fun getPosition(): LatLng = position

    override fun getSnippet(): String? = snippet

    override fun getTitle(): String? = title

}
