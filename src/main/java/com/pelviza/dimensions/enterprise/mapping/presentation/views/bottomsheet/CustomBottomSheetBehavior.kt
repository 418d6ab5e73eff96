/*
 * Lets touches pass through to one part of the sheet: when a touch lands inside the sheet's second
 * child, the behavior declines to intercept it, so that child handles the gesture; everywhere else
 * the standard sheet dragging applies. The two-argument constructor lets the behavior be declared
 * from layout attributes.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

class CustomBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {
    /**
     * Reused buffers, so that no objects are allocated on each touch event.
     */
    private val drawingRect = Rect()
    private val screenLocation = IntArray(2)

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Return `true` if the screen point lies within the view's on-screen bounds.
     */
    private fun isPointInView(view: View, x: Float, y: Float): Boolean {
        view.getDrawingRect(drawingRect)
        view.getLocationOnScreen(screenLocation)
        // The drawing rect is in the view's own coordinates; shifting it by the screen location
        // lets it be compared with rawX and rawY. For example, a 1080×400 view at screen (0, 800)
        // gives (0,800)-(1080,1200), which contains a touch at raw y 900.
        drawingRect.offset(screenLocation[0], screenLocation[1])
        return drawingRect.contains(x.toInt(), y.toInt())
    }

    override fun onInterceptTouchEvent(
        parent: CoordinatorLayout,
        child: V,
        event: MotionEvent
    ): Boolean {
        // The sheet must be a ViewGroup with at least two children; otherwise the cast throws, or
        // a null child reaches isPointInView and fails there.
        val childView = (child as ViewGroup).getChildAt(1)
        return if (isPointInView(
                childView,
                event.rawX,
                event.rawY
            )
        ) false else super.onInterceptTouchEvent(parent, child, event)
    }
}
