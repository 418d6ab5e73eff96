/*
 * Extends the maps-utils ClusterManager so that each camera-idle event, after the library's own
 * handling in super, is also passed on to the MapController given at construction.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.cluster

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.collections.MarkerManager

open class MapClusterManager<T : ClusterItem>(
    context: Context,
    map: GoogleMap,
    markerManager: MarkerManager,
    val controller: MapController
) :
    ClusterManager<T>(context, map, markerManager) {
    override fun onCameraIdle() {
        super.onCameraIdle()
        controller.handleCameraIdle()
    }
}
