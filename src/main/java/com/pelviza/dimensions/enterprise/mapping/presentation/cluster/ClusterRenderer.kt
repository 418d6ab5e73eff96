/*
 * Connects the android-maps-utils cluster renderer to ClusterIconController. Each before-render
 * and update callback hands its marker options or marker to the controller, which supplies icons,
 * titles, anchors and tags. It also acts as the MarkerIconProvider, forwarding selection, per-item
 * icon lookups and known-place refreshes, and it passes itself to selectCluster so the controller
 * can fetch cluster markers.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.cluster

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.view.DefaultClusterRenderer

open class ClusterRenderer(
  context: Context,
  private val map: GoogleMap,
  private val controller: ClusterIconController,
  private val manager: MapClusterManager<ClusterItem>
) :
    DefaultClusterRenderer<ClusterItem>(context, map, manager), MarkerIconProvider {

  override fun onBeforeClusterItemRendered(item: ClusterItem, markerOptions: MarkerOptions) {
    controller.configureMarkerOptions(item, markerOptions, map)
  }

  override fun onBeforeClusterRendered(cluster: Cluster<ClusterItem>, markerOptions: MarkerOptions) {
    controller.configureClusterMarkerOptions(cluster, markerOptions)
  }

  override fun onClusterItemRendered(clusterItem: ClusterItem, marker: Marker) {
    controller.setMarkerItem(clusterItem, marker)
  }

  override fun onClusterItemUpdated(item: ClusterItem, marker: Marker) {
    // super runs first, so the library's default update is applied before the controller replaces
    // the icon and tag.
    super.onClusterItemUpdated(item, marker)
    controller.updateMarker(item, marker, map)
  }

  override fun onClusterUpdated(cluster: Cluster<ClusterItem>, marker: Marker) {
    controller.updateClusterMarker(cluster, marker)
  }

  /**
   * Single-item clusters, and every cluster while the manager's controller reports clustering
   * disabled, are drawn as individual markers.
   */
  override fun shouldRenderAsCluster(cluster: Cluster<ClusterItem>) =
      cluster.size >= 2 && manager.controller.isClusteringEnabled()

  override fun selectCluster(cluster: Cluster<ClusterItem>?) = controller.selectCluster(cluster, this)

  override fun getIcon(item: ClusterItem, map: GoogleMap, isSelected: Boolean): BitmapDescriptor =
      controller.retrieveMarkerIcon(item, map, isSelected)

  override fun refreshKnownPlaceMarkers(isZoomedIn: Boolean) {
    // Only markers in this collection that are tagged with a known place change icon.
    val markers = manager.markerCollection.markers
    controller.updateKnownPlaceMarkers(isZoomedIn, markers)
  }
}
