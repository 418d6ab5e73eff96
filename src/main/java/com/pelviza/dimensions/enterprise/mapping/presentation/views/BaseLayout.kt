package com.pelviza.dimensions.enterprise.mapping.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting
import com.pelviza.dimensions.enterprise.punchmap.util.getDrawableId
import com.pelviza.dimensions.enterprise.punchmap.util.getIdResourceId
import com.pelviza.dimensions.enterprise.punchmap.util.getLayoutId
import com.pelviza.dimensions.enterprise.punchmap.util.getStringId

/**
 * Base custom layout with utilities for view management and resource inflation.
 * Extends LinearLayout to provide a common foundation for custom view groups.
 */
open class BaseLayout @JvmOverloads constructor(
    context: Context,
    layoutResName: String = "",
    attrs: AttributeSet? = null,
    defStyleArr: Int = 0,
) : LinearLayout(context, attrs, defStyleArr) {

    // Layout ID lookup is performed when layoutRes is accessed
    @VisibleForTesting
    open val layoutRes: Int by lazy { context.getLayoutId(layoutResName) }

    // View is inflated and cached lazily when this is first accessed,
    // with the new view attached as a child of the current view.
    @VisibleForTesting
    open val view: View by lazy { LayoutInflater.from(context).inflate(layoutRes, this, true) }

    /**
     * Creates a lazy property for finding a view by ID.
     * The view is only looked up when the property is first accessed.
     *
     * @param viewId The name of the view ID resource
     * @return A lazy property that will hold the view reference
     */
    fun <T : View> findViewLazy(viewId: String): Lazy<T> = lazy {
        // Reading view here inflates layoutRes into this layout on first use. inflate with
        // attachToRoot true returns the root, so the search runs over this layout and its new
        // children.
        view.findViewById<T>(context.getIdResourceId(viewId))!!
    }

    /**
     * Resolves a drawable resource name to its resource ID.
     *
     * @param resName The resource name of the drawable
     * @return The integer resource ID
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun getResourceId(resName: String): Int = context.getDrawableId(resName)

    /**
     * Gets a formatted string from resources.
     *
     * @param resourceName The resource name of the string
     * @param formatArgs Arguments to format the string with
     * @return The formatted string
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun getFormattedString(resourceName: String, vararg formatArgs: Any): String {
        // The spread passes each format argument separately; without it the array would fill a
        // single placeholder.
        return context.run {
            getString(getStringId(resourceName), *formatArgs)
        }
    }
}
