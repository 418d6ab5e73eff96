/*
 * Feeds a RecyclerView with map cluster items, inflating each row from a layout looked up by
 * resource name and giving every bound holder its item and the current click listener. Callers set
 * the listener and push lists through updateItems, which swaps the whole list and rebinds every
 * row.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem.BottomSheetListViewHolder
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem
import com.pelviza.dimensions.enterprise.punchmap.util.getLayoutId

/**
 * Keeps its own copy of the items, sorted when asked, replaced as a whole on each update.
 */
class BottomSheetAdapter : RecyclerView.Adapter<BottomSheetListViewHolder>() {
    private val items = mutableListOf<ClusterItem>()
    private var itemClickListener: OnItemClickListener? = null
    private var sortEnabled = false

    override fun onBindViewHolder(holder: BottomSheetListViewHolder, position: Int) {
        val item = items[position]
        // The listener is read at bind time, so rows bound before setOnItemClickListener keep a
        // null listener until they are bound again, for example after updateItems.
        holder.bindItem(item, itemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomSheetListViewHolder {
        return BottomSheetListViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    parent.context.getLayoutId(ITEM_VIEW_HOLDER_NAME), parent,
                    false
                )
        )
    }

    override fun getItemCount(): Int = items.size
    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    class TitleComparator : Comparator<ClusterItem> {
        override fun compare(a: ClusterItem, b: ClusterItem): Int {
            // Punch items compare by punchMillis as text, and all others by title, so the order is
            // lexicographic: "900" sorts after "1000", and a mixed list compares millis digits
            // against titles; compareValues puts a null before any string.
            return compareValues(
                if (a is PunchItem) a.punchMillis.toString() else a.title,
                if (b is PunchItem) b.punchMillis.toString() else b.title
            )
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(newItems: List<ClusterItem>, isSortRequired: Boolean) {
        sortEnabled = isSortRequired
        items.clear()
        // Sorts a copy and leaves newItems unchanged; unsorted items keep the caller's order.
        items.addAll(if (sortEnabled) newItems.sortedWith(TitleComparator()) else newItems)
        // The list is replaced with no diffing, so every row is rebound; the lint warning for this
        // is suppressed above.
        notifyDataSetChanged()
    }

    companion object {
        private const val ITEM_VIEW_HOLDER_NAME: String = "punchmap_bottom_sheet_item_view_holder"
    }
}
