package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

import com.google.maps.android.clustering.ClusterItem

/**
 * This interface is used to handle the onClick event of a listItem in BottomSheetView
 */
interface OnItemClickListener {
    /**
     * Given to every row holder through bindItem in BottomSheetAdapter.
     */
    fun onItemSelected(clusterItem: ClusterItem)
}
