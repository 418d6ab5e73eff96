// Stand-in for android-maps-utils (2.x): puts a marker on the map for each cluster that shouldRenderAsCluster
// accepts and one for each item of the others, keeps the markers of clusters and items that stay, and calls the
// subclass hooks around each.
package com.google.maps.android.clustering.view;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final ClusterManager<T> manager;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Cluster<T>, Marker> clusterMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> clusterClickListener;
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        manager = clusterManager;
        manager.getMarkerCollection().setOnMarkerClickListener(marker ->
                itemClickListener != null && itemClickListener.onClusterItemClick(markerItems.get(marker)));
        manager.getClusterMarkerCollection().setOnMarkerClickListener(marker ->
                clusterClickListener != null && clusterClickListener.onClusterClick(markerClusters.get(marker)));
    }

    /**
     * Markers are added, kept and removed at once on the calling thread, with no animation, unlike
     * the real renderer.
     */
    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Map<T, Marker> oldItems = new HashMap<>(itemMarkers);
        Map<Cluster<T>, Marker> oldClusters = new HashMap<>(clusterMarkers);
        itemMarkers.clear();
        markerItems.clear();
        clusterMarkers.clear();
        markerClusters.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Marker marker = oldClusters.remove(cluster);
                if (marker != null) {
                    onClusterUpdated(cluster, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                    onBeforeClusterRendered(cluster, options);
                    marker = manager.getClusterMarkerCollection().addMarker(options);
                    onClusterRendered(cluster, marker);
                }
                clusterMarkers.put(cluster, marker);
                markerClusters.put(marker, cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = oldItems.remove(item);
                if (marker != null) {
                    onClusterItemUpdated(item, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = manager.getMarkerCollection().addMarker(options);
                    onClusterItemRendered(item, marker);
                }
                itemMarkers.put(item, marker);
                markerItems.put(marker, item);
            }
        }
        oldItems.values().forEach(manager.getMarkerCollection()::remove);
        oldClusters.values().forEach(manager.getClusterMarkerCollection()::remove);
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public Marker getMarker(Cluster<T> cluster) {
        return clusterMarkers.get(cluster);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= 4;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // Only the title is set; the real method also sets the snippet, or uses the snippet as the
        // title when there is no title.
        markerOptions.title(item.getTitle());
    }

    /**
     * Empty here, so a cluster marker gets no icon; the real method sets an icon that shows the
     * cluster's size.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    protected void onClusterItemUpdated(T item, Marker marker) {
        if (item.getTitle() != null) marker.setTitle(item.getTitle());
        marker.setPosition(item.getPosition());
    }

    protected void onClusterUpdated(Cluster<T> cluster, Marker marker) {
        // Only the position is updated; the real method also redraws the cluster's icon.
        marker.setPosition(cluster.getPosition());
    }
}
