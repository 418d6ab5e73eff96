/*
 * Extension helpers for the punch map that look up Android resources by name instead of by
 * generated constants. They also build lazily created map marker descriptors from drawables and
 * convert locations, pixels and time units. Most lookups call Resources.getIdentifier with a
 * resource type from the private constants and the context's package name. That call returns 0
 * when no such resource exists.
 */
package com.pelviza.dimensions.enterprise.punchmap.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.location.Location
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng

private const val LAYOUT = "layout"
private const val STRING = "string"
private const val DRAWABLE = "drawable"
private const val ID = "id"
private const val RAW = "raw"
private const val COLOR = "color"
private const val BOOL = "bool"
private const val DIMEN = "dimen"
private const val IS_TABLET = "isTablet"

/**
 * isZoomedIn compares against this level; a null map or camera counts as exactly this level, so it
 * is not zoomed in.
 */
public const val DEFAULT_ZOOM = 15

public fun <T : View> View.lazyFindView(viewId: String): Lazy<T> =
    lazy {
        // The view is resolved on the first access of the Lazy, so the id must exist by then; a
        // missing view throws from the non-null assertion.
        findViewById<T>(this.context.getIdResourceId(viewId))!!
    }

public fun GoogleMap?.isZoomedIn(): Boolean =
    (this?.cameraPosition?.zoom ?: DEFAULT_ZOOM.toFloat()) > DEFAULT_ZOOM

/**
 * Throws IllegalStateException when getDrawable returns null, so callers never receive a null
 * bitmap.
 */
public fun loadBitmap(resourceName: String, context: Context): Bitmap =
    AppCompatResources.getDrawable(
        context,
        context.resources.getIdentifier(resourceName, DRAWABLE, context.packageName)
    )?.toBitmap() ?: throw IllegalStateException("Unable to create bitmap!")

public fun Context.getColorId(resourceName: String): Int =
    resources.getIdentifier(resourceName, COLOR, packageName)

public fun Context.getDimenId(resourceName: String): Int =
    resources.getIdentifier(resourceName, DIMEN, packageName)

public fun Context.getDrawableId(resourceName: String): Int =
    resources.getIdentifier(resourceName, DRAWABLE, packageName)

public fun Context.getLayoutId(resourceName: String): Int =
    resources.getIdentifier(resourceName, LAYOUT, packageName)

public fun Context.getRawId(resourceName: String): Int =
    resources.getIdentifier(resourceName, RAW, packageName)

public fun Context.getStringId(resourceName: String): Int =
    resources.getIdentifier(resourceName, STRING, packageName)

public fun Context.getIdResourceId(resourceName: String): Int =
    resources.getIdentifier(resourceName, ID, packageName)

/**
 * Uses the fragment's resources but takes the package name from requireContext, so it throws if
 * the fragment is not attached.
 */
public fun Fragment.getIdResourceId(resourceName: String): Int =
    resources.getIdentifier(resourceName, ID, requireContext().packageName)

public fun Context.isPlayServicesAvailable(): Boolean =
    GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

public fun Context.isPortrait(): Boolean =
    resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

/**
 * Expects a bool resource named by IS_TABLET in the app package; if that resource is absent, the
 * identifier is 0 and getBoolean throws.
 */
public fun Context.isTablet(): Boolean =
    resources.getBoolean(resources.getIdentifier(IS_TABLET, BOOL, packageName))

/**
 * For example, a 40x20 drawable with scale 0.5 yields a 20x10 marker; the dimensions are truncated
 * by toInt and scaled without filtering.
 */
public fun Context.lazyScaledBitmapDescriptor(identifier: String, scale: Float = 1.0f): Lazy<BitmapDescriptor> =
    lazy {
        val bitmap = loadBitmap(identifier, this)
        BitmapDescriptorFactory.fromBitmap(
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), false
            )
        )
    }

public fun lazyBitmapDescriptor(context: Context, identifier: String): Lazy<BitmapDescriptor> =
    context.lazyScaledBitmapDescriptor(identifier)

/**
 * Convert pixels to DP for a specific display
 */
public fun Float.pxToDp(context: Context): Float =
    this / context.resources.displayMetrics.density

/**
 * Turns milliseconds to seconds
 */
public fun Long.millisToSeconds(): Long =
    this / 1000

public fun Location.toLatLng(): LatLng =
    LatLng(
        latitude,
        longitude
    )

public fun com.pelviza.dimensions.enterprise.timecard.Location.toLatLng(): LatLng =
    LatLng(
        latitudeValue.toDouble(),
        longitudeValue.toDouble()
    )
