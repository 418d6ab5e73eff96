/*
 * Looks up app resources by name at run time rather than through generated R constants. Every
 * getter first resolves a name and ResourceType to an id through getResourceId, which searches the
 * context's own package, and then reads the value from context.resources. A name that is not found
 * resolves to id 0. With id 0, getStringArray and getString throw Resources.NotFoundException,
 * while getStringOrDefault returns its fallback.
 */
package com.pelviza.dimensions.enterprise.security

import android.content.Context

open class ResourceLookup {
    /**
     * typeName is the type segment passed to getIdentifier, for example "string" for R.string
     * entries.
     */
    enum class ResourceType(val typeName: String) {
        STRING("string"),
        DRAWABLE("drawable"),
        COLOR("color"),
        STYLE("style"),
        LAYOUT("layout"),
        ARRAY("array");
    }

    /**
     * Method that grabs the resource ID from the app's resource files
     * @param context The [Context] to use
     * @param resourceName The name of the resource that you want the ID of
     * @param type The resource type
     * @return The resource ID of resourceName. This will be the value of R.x.y where x
     * is the type and y is resourceName. If the resource isn't found, 0 will be returned
     */
    open fun getResourceId(context: Context, resourceName: String, type: ResourceType): Int {
        return context.resources.getIdentifier(resourceName, type.typeName, context.packageName)
    }

    /**
     * Method that grabs a string array from the app's resource files
     * @param context The [Context] to use
     * @param resourceName The name of the array that you wish to retrieve
     * @return Returns a String array containing the resource values
     */
    open fun getStringArray(context: Context, resourceName: String): Array<String> {
        val resId = getResourceId(context, resourceName, ResourceType.ARRAY)
        return context.resources.getStringArray(resId)
    }

    /**
     * Method that grabs a string from the app's resource files
     * @param context The [Context] to use
     * @param resourceName The name of the string that you want the value of
     * @param defaultValue The value to return if the resource can't
     * be found or if there's an exception. This defaults to an empty string
     * @param formatArgs The arguments used to format the string
     * @return the string value of the resource. defaultValue will be returned if the value
     * can't be found
     */
    open fun getStringOrDefault(context: Context, resourceName: String, defaultValue: String = "", vararg formatArgs: String): String {
        return try {
            val resId = getResourceId(context, resourceName, ResourceType.STRING)

            // Even with no formatArgs this calls the formatting overload. Any exception, including
            // a missing name that resolves to id 0, yields defaultValue.
            context.resources.getString(resId, *formatArgs)
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * Method that grabs a string from the app's resource files
     * @param context The [Context] to use
     * @param resourceName The name of the string that you want the value of
     * @param formatArgs Arguments used to format the string
     * @return The String representation of the resource name
     */
    open fun getString(context: Context, resourceName: String, vararg formatArgs: String): String {
        val resId = getResourceId(context, resourceName, ResourceType.STRING)
        // With no arguments the plain getString is used, so the stored text is returned without
        // format processing.
        return if (formatArgs.isEmpty()) context.resources.getString(resId) else context.resources.getString(resId, *formatArgs)
    }
}
