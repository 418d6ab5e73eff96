/*
 * Wraps a GoogleMap and reports clustering as enabled whenever isInitialized is true;
 * MapClusterManager forwards camera-idle events to handleCameraIdle.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.cluster

import com.google.android.gms.maps.GoogleMap

class MapController(private var map: GoogleMap) {
    var isInitialized: Boolean = true
        private set

    fun handleCameraIdle() {
    }

    fun isClusteringEnabled() = isInitialized

    companion object {
        private const val DEFAULT_ZOOM = 17
    }
}
