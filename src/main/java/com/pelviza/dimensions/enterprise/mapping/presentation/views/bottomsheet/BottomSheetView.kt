/*
 * Runs the punch map's bottom sheet: a layout inflated by name whose child views and
 * BottomSheetBehavior are each resolved on first use. Callers show either a single details view
 * (showDetailsItem, then setDetails) or a recycler list (showAdapterList); both register
 * bottomSheetCloseCallback. On every state change that callback sets the sheet height, and on
 * hiding it notifies the close listener and clears focusability. The close button calls the same
 * listener directly. announceTitle debounces a focus accessibility event on the main thread so
 * that only the latest title is announced.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.RelativeLayout
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.presentation.views.BaseLayout
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem.BottomSheetListItemView
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem.BottomSheetListKPItemView
import com.pelviza.dimensions.enterprise.punches.markers.KnownPlaceItem
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem
import com.pelviza.dimensions.enterprise.punchmap.util.getDimenId

/**
 * This view will manage the contents of the Punch Map's Bottom Sheet view.
 */
open class BottomSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseLayout(context, BOTTOM_SHEET_VIEW_NAME, attrs, defStyleAttr) {
    /**
     * Each view is looked up under the resource name in the companion object through a Lazy on
     * first access, so the layout must be inflated before any of these properties is read.
     */
    private val recyclerLazy = findViewLazy<RecyclerView>(BOTTOM_SHEET_RECYCLER_NAME)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetRecycler: RecyclerView by recyclerLazy
    /**
     * BottomSheetBehavior.from throws IllegalArgumentException unless the relative layout's params
     * are CoordinatorLayout params carrying a BottomSheetBehavior; this check happens on first
     * access, not at construction.
     */
    private val behaviorLazy = lazy {
        BottomSheetBehavior.from<RelativeLayout>(bottomSheetRelativeLayout)
    }
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetBehavior: BottomSheetBehavior<RelativeLayout> by behaviorLazy
    private val relativeLayoutLazy = findViewLazy<RelativeLayout>(BOTTOM_SHEET_RELATIVE_LAYOUT_NAME)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetRelativeLayout: RelativeLayout by relativeLayoutLazy
    private val detailsItemLazy = findViewLazy<BottomSheetListItemView>(BOTTOM_SHEET_DETAILS_ITEM_NAME)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetDetailsItem: BottomSheetListItemView by detailsItemLazy
    private val kpDetailsItemLazy = findViewLazy<BottomSheetListKPItemView>(BOTTOM_SHEET_KP_DETAILS_ITEM_NAME)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetKPDetailsItem: BottomSheetListKPItemView by kpDetailsItemLazy
    private val closeButtonLazy = findViewLazy<AppCompatImageView>(BOTTOM_SHEET_CLOSE_BUTTON_NAME)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val bottomSheetCloseButton: AppCompatImageView by closeButtonLazy

    private var closeListener: BottomSheetCloseListener? = null
    /**
     * Bound to the main looper, so the delayed announcement runs on the UI thread whichever thread
     * calls announceTitle.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps the pending announcement so that a newer call can cancel it.
     */
    private var accessibilityRunnable: Runnable? = null

    /**
     * Define behavior when the state of the BottomSheetView changes
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val bottomSheetCloseCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                // Only the hidden state counts as closing; collapsed, expanded and the other
                // states leave the listener alone.
                BottomSheetBehavior.STATE_HIDDEN -> {
                    closeListener?.onClose()
                    setAutomationFocus(false)
                }
            }

            // When collapsed, the height is the peek dimension converted to pixels and truncated
            // (120.75 becomes 120); in every other state, hidden included, it is MATCH_PARENT.
            bottomSheetRelativeLayout.layoutParams.also {
                it.height =
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) (
                        context.getDimenId(
                                PEEK_HEIGHT_NAME
                            ).let(resources::getDimension).toInt()
                        )
                    else ViewGroup.LayoutParams.MATCH_PARENT
            }.also {
                // The params are assigned back so that the new height is laid out again; changing
                // the field alone would not request a layout.
                bottomSheetRelativeLayout.layoutParams = it
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /**
     * Passes straight through to the behavior, so setting a state here fires any registered
     * callbacks, including the close callback once a show method has added it.
     */
    var behaviourState: Int
        get() = bottomSheetBehavior.state
        set(value) {
            bottomSheetBehavior.state = value
        }

    /**
     * Set the behavior for the close button of the BottomSheetView
     */
    fun setOnCloseListener(listener: BottomSheetCloseListener) {
        closeListener = listener
        // The button only calls the listener and does not change the sheet state; the hidden-state
        // path in bottomSheetCloseCallback calls the same listener on its own.
        bottomSheetCloseButton.setOnClickListener { onCloseClicked(listener, it) }
    }

    /**
     * Announce to the Accessibility Manager the title of the window.
     */
    fun announceTitle(titleContentDescription: String) {
        // Add timeout to allow accessibility manager to acknowledge view is visible.
        // If removed, it may cause duplicate announcements to occur.
        bottomSheetRelativeLayout.contentDescription = titleContentDescription
        // Any announcement still pending is cancelled first: calls at 0 ms and 100 ms give one
        // event at 350 ms, carrying the second description.
        accessibilityRunnable?.let { runnable -> handler.removeCallbacks(runnable) }
        accessibilityRunnable = Runnable { sendFocusAccessibilityEvent(this) }
        accessibilityRunnable?.let { runnable ->
            handler.postDelayed(
                runnable,
                250L
            )
        }
    }

    /**
     * The known-place details view keeps whatever visibility it had; setDetails is what switches
     * between the two details views.
     */
    fun showDetailsItem() {
        bottomSheetDetailsItem.visibility = VISIBLE
        bottomSheetRecycler.visibility = GONE
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCloseCallback)
    }

    fun showAdapterList(adapter: BottomSheetAdapter, isGrid: Boolean) {
        bottomSheetRecycler.adapter = adapter
        // A new manager is made on each call, with a span count of 2 for a grid and 1 for a plain
        // list.
        bottomSheetRecycler.layoutManager = GridLayoutManager(
            context,
            if (isGrid) 2 else 1
        )

        bottomSheetDetailsItem.visibility = GONE
        bottomSheetKPDetailsItem.visibility = GONE
        bottomSheetRecycler.visibility = VISIBLE
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCloseCallback)
    }

    fun setDetails(item: ClusterItem) {
        // The visibility of each details view follows the item's type, so an item that is neither
        // kind hides both; the recycler's visibility is not changed here.
        bottomSheetDetailsItem.visibility = if (item is PunchItem) VISIBLE else GONE
        bottomSheetKPDetailsItem.visibility =
            if (item is KnownPlaceItem) VISIBLE else GONE
        if (item is PunchItem) {
            bottomSheetDetailsItem.setData(item, null)
        } else if (item is KnownPlaceItem) {
            bottomSheetKPDetailsItem.setData(item, null)
        }
    }

    /**
     * The hidden-state callback resets this to false, so callers have to set it again after the
     * sheet reopens.
     */
    fun setAutomationFocus(isFocusable: Boolean) {
        bottomSheetRelativeLayout.isFocusable = isFocusable
    }

    /**
     * Send a focus accessibility event for the bottom sheet layout.
     */
    private fun sendFocusAccessibilityEvent(view: BottomSheetView) {
        // The event comes from the relative layout, whose contentDescription announceTitle set
        // just before posting.
        view.bottomSheetRelativeLayout.sendAccessibilityEvent(
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
        )
    }

    /**
     * Lets other code watch state changes alongside the close callback that the show methods
     * register.
     */
    fun addBehaviorCallback(behaviorCallback: BottomSheetBehavior.BottomSheetCallback) {
        bottomSheetBehavior.addBottomSheetCallback(behaviorCallback)
    }

    private fun onCloseClicked(listener: BottomSheetCloseListener, view: View) {
        listener.onClose()
    }

    companion object {
        private const val BOTTOM_SHEET_RECYCLER_NAME: String = "bottom_sheet_recycler"
        private const val BOTTOM_SHEET_RELATIVE_LAYOUT_NAME: String = "bottom_sheet_rl"
        private const val BOTTOM_SHEET_DETAILS_ITEM_NAME: String = "bottom_sheet_iv"
        private const val BOTTOM_SHEET_KP_DETAILS_ITEM_NAME: String = "bottom_sheet_kp_iv"
        private const val BOTTOM_SHEET_CLOSE_BUTTON_NAME: String = "bottom_sheet_close_iv"
        private const val PEEK_HEIGHT_NAME: String = "punchmap_bottom_sheet_peek_height"
        private const val BOTTOM_SHEET_VIEW_NAME: String = "punchmap_bottom_sheet_view"
    }
}
