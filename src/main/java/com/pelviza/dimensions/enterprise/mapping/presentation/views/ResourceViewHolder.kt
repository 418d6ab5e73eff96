package com.pelviza.dimensions.enterprise.mapping.presentation.views

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelviza.dimensions.enterprise.punchmap.util.getDrawableId
import com.pelviza.dimensions.enterprise.punchmap.util.getStringId

/**
 * Base ViewHolder with resource access utilities for RecyclerView implementations.
 * Provides convenient methods for resolving resources and formatting strings.
 */
open class ResourceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Resolves a drawable resource name to its resource ID.
     *
     * @param resName The resource name of the drawable
     * @return The integer resource ID
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun getResourceId(resName: String): Int = itemView.context.getDrawableId(resName)

    /**
     * Gets a drawable by resource name.
     *
     * @param drawableResName The resource name of the drawable
     * @return The drawable, or null if not found
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun getDrawable(drawableResName: String): Drawable? =
        ContextCompat.getDrawable(itemView.context, getResourceId(drawableResName))

    /**
     * Gets a formatted string from resources.
     *
     * @param resourceName The resource name of the string
     * @param formatArgs Arguments to format the string with
     * @return The formatted string
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun getFormattedString(resourceName: String, vararg formatArgs: Any): String {
        // Resources come from the item view's context. The spread passes each format argument
        // separately; without it the array would fill a single placeholder.
        return itemView.context.run {
            getString(getStringId(resourceName), *formatArgs)
        }
    }
}
