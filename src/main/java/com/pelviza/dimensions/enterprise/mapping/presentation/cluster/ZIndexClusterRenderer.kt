/*
 * The same renderer, but it puts a fixed z-index on item and cluster marker options as they are
 * built, so markers from a renderer with a higher zIndex draw above those from one with a lower
 * zIndex. The z-index is set after the base configuration, which sets icon, title and anchor but
 * no z-index.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.cluster

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem

class ZIndexClusterRenderer(
  val zIndex: Float,
  context: Context,
  map: GoogleMap,
  controller: ClusterIconController,
  manager: MapClusterManager<ClusterItem>
) :
    ClusterRenderer(context, map, controller, manager) {

  override fun onBeforeClusterItemRendered(item: ClusterItem, markerOptions: MarkerOptions) {
    super.onBeforeClusterItemRendered(item, markerOptions)
    markerOptions.zIndex(zIndex)
  }

  override fun onBeforeClusterRendered(cluster: Cluster<ClusterItem>, markerOptions: MarkerOptions) {
    super.onBeforeClusterRendered(cluster, markerOptions)
    markerOptions.zIndex(zIndex)
  }
}
