/*
 * Lets the map fragment drive a cluster renderer: it marks a cluster as selected, asks for each
 * item's icon given the map and the selection, and refreshes the known-place markers for a
 * zoomed-in or zoomed-out map.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.cluster

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem

/**
 * What the map fragment asks of a cluster renderer: marker icons, the selected cluster and the
 * known-place icons for the zoom.
 */
interface MarkerIconProvider {
    fun selectCluster(cluster: Cluster<ClusterItem>?)

    fun getIcon(item: ClusterItem, map: GoogleMap, isSelected: Boolean): BitmapDescriptor

    fun refreshKnownPlaceMarkers(isZoomedIn: Boolean)
}
