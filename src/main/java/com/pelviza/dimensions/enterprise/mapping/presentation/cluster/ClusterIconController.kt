/*
 * Chooses Google Maps marker icons for single map items, and draws numbered circle bitmaps with
 * accessibility titles for clusters. Single items are matched by type: known places switch between
 * a full icon and a dot depending on GPS and zoom, punches get an in, out or transfer icon with a
 * 1.5× variant when selected, and anything else gets a purple dot. A cluster icon goes through
 * createClusterBitmap, which counts item kinds to pick a colour and title, and then
 * renderClusterBitmap, which draws a new bitmap or reuses a cached one. The selectedCluster field
 * is changed only by selectCluster; it decides which cluster is drawn larger and is part of every
 * cache key.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.cluster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.annotation.ColorInt
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.punches.markers.KnownPlaceItem as KnownPlaceMarkerItem
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem.PunchType
import com.pelviza.dimensions.enterprise.punchmap.util.getColorId
import com.pelviza.dimensions.enterprise.punchmap.util.getStringId
import com.pelviza.dimensions.enterprise.punchmap.util.isZoomedIn
import com.pelviza.dimensions.enterprise.punchmap.util.lazyBitmapDescriptor
import com.pelviza.dimensions.enterprise.punchmap.util.lazyScaledBitmapDescriptor

/**
 * The icon getters are open and marked for testing, so a subclass can replace any descriptor.
 */
open class ClusterIconController(private val context: Context) {

  /**
   * Keyed by label text, colour name and whether drawn selected, e.g.
   * "42punchmap_color_in_punchfalse", so clusters with the same count, colour and size share a
   * bitmap.
   */
  private val bitmapCache = hashMapOf<String, Bitmap>()

  /**
   * The cluster drawn at SELECTED_SCALE, or null when none is selected; it is compared with ==
   * against the cluster passed to renderClusterBitmap, so the size depends on Cluster equality.
   */
  private var selectedCluster: Cluster<ClusterItem>? = null

  /**
   * Each icon pairs a private holder from lazyBitmapDescriptor, built from a drawable name, with
   * an open getter that reads the holder's value.
   */
  private val knownPlaceIconLazy = lazyBitmapDescriptor(context, KNOWN_PLACE_ICON)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val knownPlaceIcon: BitmapDescriptor get() = knownPlaceIconLazy.value

  private val knownPlaceDotLazy = lazyBitmapDescriptor(context, KNOWN_PLACE_DOT_ICON)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val knownPlaceDot: BitmapDescriptor get() = knownPlaceDotLazy.value

  private val purpleDotIconLazy = lazyBitmapDescriptor(context, PURPLE_DOT_DRAWABLE)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val purpleDotIcon: BitmapDescriptor get() = purpleDotIconLazy.value

  private val outPunchIconLazy = lazyBitmapDescriptor(context, OUT_PUNCH_ICON)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val outPunchIcon: BitmapDescriptor get() = outPunchIconLazy.value

  private val inPunchIconLazy = lazyBitmapDescriptor(context, IN_PUNCH_ICON)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val inPunchIcon: BitmapDescriptor get() = inPunchIconLazy.value

  private val transferPunchIconLazy = lazyBitmapDescriptor(context, TRANSFER_PUNCH_ICON)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val transferPunchIcon: BitmapDescriptor get() = transferPunchIconLazy.value

  /**
   * The selected variants use the same drawables enlarged by SELECTED_SCALE (1.5).
   */
  private val outPunchIconScaledLazy = context.lazyScaledBitmapDescriptor(OUT_PUNCH_ICON, SELECTED_SCALE)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val outPunchIconScaled: BitmapDescriptor get() = outPunchIconScaledLazy.value

  private val inPunchIconScaledLazy = context.lazyScaledBitmapDescriptor(IN_PUNCH_ICON, SELECTED_SCALE)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val inPunchIconScaled: BitmapDescriptor get() = inPunchIconScaledLazy.value

  private val transferPunchIconScaledLazy = context.lazyScaledBitmapDescriptor(TRANSFER_PUNCH_ICON, SELECTED_SCALE)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  open val transferPunchIconScaled: BitmapDescriptor get() = transferPunchIconScaledLazy.value

  /**
   * Serves both new and updated single-item markers. A known place with GPS off always gets the
   * full icon, and one with GPS on defers to knownPlaceIconFor; items that are neither known
   * places nor punches fall back to the purple dot.
   */
  fun retrieveMarkerIcon(item: ClusterItem, map: GoogleMap, isSelected: Boolean = false): BitmapDescriptor = when (item) {
    is KnownPlaceMarkerItem -> if (!item.isGpsEnabled) knownPlaceIcon else knownPlaceIconFor(item, map)
    is PunchItem -> resolvePunchIcon(item, isSelected)
    else -> purpleDotIcon
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun knownPlaceIconFor(item: KnownPlaceMarkerItem, map: GoogleMap): BitmapDescriptor = when {
    // isZoomedIn is read from the map at call time, so markers created earlier only switch when
    // updateKnownPlaceMarkers runs.
    item.isGpsEnabled && map.isZoomedIn() -> knownPlaceDot
    else -> knownPlaceIcon
  }

  private fun resolvePunchIcon(item: PunchItem, isSelected: Boolean): BitmapDescriptor {
    val isTransferred = item.isInWithNote
    val punchTypeIN = item.punchType == PunchType.IN
    // Transfer is checked first, so an IN punch with a note shows the transfer icon; any type
    // other than IN, not only OUT, falls through to the out icon.
    return when {
      isTransferred -> if (isSelected) transferPunchIconScaled else transferPunchIcon
      punchTypeIN -> if (isSelected) inPunchIconScaled else inPunchIcon
      else -> if (isSelected) outPunchIconScaled else outPunchIcon
    }
  }

  /**
   * The new selection is assigned before anything is redrawn so that renderClusterBitmap sees it:
   * the new cluster is drawn 1.5× larger, and the previous one, no longer equal to
   * selectedCluster, goes back to normal size. Passing null clears the selection and redraws only
   * the old cluster, while reselecting the same cluster redraws it twice at the selected size.
   */
  fun selectCluster(cluster: Cluster<ClusterItem>?, renderer: ClusterRenderer) {
    val previouslySelected = selectedCluster
    selectedCluster = cluster
    cluster?.let { applyClusterIconAndTitle(it, renderer.getMarker(it)) }
    previouslySelected?.let { applyClusterIconAndTitle(it, renderer.getMarker(it)) }
  }

  /**
   * Reached through refreshKnownPlaceMarkers. It finds known places by the tag that setMarkerItem
   * or updateMarker put on the marker, so untagged markers are left alone. A zoomed-in map, or GPS
   * off, gives the full icon; a zoomed-out map with GPS on gives the dot.
   */
  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  fun updateKnownPlaceMarkers(isZoomedIn: Boolean, markers: Collection<Marker>) =
    markers.forEach { marker ->
      (marker.tag as? KnownPlaceMarkerItem)?.let { item ->
        val icon = when {
          isZoomedIn || !item.isGpsEnabled -> knownPlaceIcon
          else -> knownPlaceDot
        }
        marker.setIcon(icon)
      }
    }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun applyClusterIconAndTitle(item: Cluster<ClusterItem>, marker: Marker?) {
    // Passing true only forces a fresh draw past the cache; the size still comes from whether this
    // cluster equals selectedCluster. A null marker, for a cluster not currently shown, is
    // ignored.
    val (icon, title) = createClusterBitmap(item, true)
    marker?.setIcon(icon)
    marker?.setTitle(title)
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun createClusterBitmap(cluster: Cluster<ClusterItem>, selected: Boolean = false): Pair<BitmapDescriptor, String> {
    val items = cluster.items
    var punchInPunches = 0
    var punchOutPunches = 0
    var punchTransferPunches = 0
    var knownPlaceInClusters = 0
    // A punch that is neither transferred nor IN nor OUT is not counted, and neither is any item
    // of another kind.
    items.forEach { item ->

      if (item is PunchItem) {
        val isTransferred = item.isInWithNote
        when {
          isTransferred -> punchTransferPunches += 1
          item.punchType == PunchType.IN -> punchInPunches += 1
          item.punchType == PunchType.OUT -> punchOutPunches += 1
        }
      } else if (item is KnownPlaceMarkerItem) {
        knownPlaceInClusters++
      }
    }

    // This total is both the label and the number formatted into the accessibility string, so
    // uncounted items appear in neither.
    val punchSize = punchInPunches + punchOutPunches + punchTransferPunches + knownPlaceInClusters

    // A specific title and colour only apply when every item in the cluster is of the same kind
    var titleResourceId = ACCESSIBILITY_PUNCHES
    var colorResourceId = COLOR_IN_PUNCH
    if (punchSize > 0 &&
        (knownPlaceInClusters == punchSize ||
            punchOutPunches == punchSize || punchTransferPunches == punchSize || punchInPunches == punchSize)
    ) {
      // Since one count must equal the total, only that kind's count is non-zero here. For
      // example, 3 OUT punches give the out title and colour, while 2 IN and 1 OUT keep the
      // generic title and the in-punch colour. With punchSize 0 the defaults stay and the label is
      // "0".
      when {
        punchOutPunches > 0 -> {
          titleResourceId = ACCESSIBILITY_OUT_PUNCHES
          colorResourceId = COLOR_OUT_PUNCH
        }
        punchTransferPunches > 0 -> {
          titleResourceId = ACCESSIBILITY_IN_PUNCHES_TRANSFER
          colorResourceId = COLOR_TRANSFER_PUNCH
        }
        // All-IN clusters keep the default in-punch colour, so only the title changes.
        punchInPunches > 0 -> titleResourceId = ACCESSIBILITY_IN_PUNCHES
        knownPlaceInClusters > 0 -> {
          titleResourceId = ACCESSIBILITY_KNOWN_PLACES
          colorResourceId = COLOR_KNOWN_PLACE_CENTER
        }
      }
    }

    // String names are resolved to resource ids at runtime; the title is formatted with the full
    // count even when the label is capped.
    val titleContentDescription = context.getString(context.getStringId(titleResourceId), punchSize)

    // Counts of 100 or more show the more_than_hundred string instead of digits, e.g. 150 shows
    // that string and 99 shows "99".
    val text = if (punchSize > 99)
      context.getString(context.getStringId(MORE_THAN_HUNDRED))
    else
      punchSize.toString()

    val bitmap = renderClusterBitmap(text, colorResourceId, cluster, selected)

    return BitmapDescriptorFactory.fromBitmap(bitmap) to titleContentDescription
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun renderClusterBitmap(text: String, colorId: String, cluster: Cluster<ClusterItem>, selected: Boolean): Bitmap {
    // The key records whether this cluster is the selected one, not the selected argument, so
    // selected and unselected drawings with the same label and colour are kept apart.
    val key = text + colorId + (cluster == selectedCluster)
    var bitmap = bitmapCache[key]
    // A cached bitmap is reused unless selected is true; in that case the bitmap is redrawn and
    // overwrites the entry.
    if (bitmap == null || selected) {
      // 40 dp in pixels: at density 2.0 this is 80 px, or 120 px for the selected cluster, and the
      // text is a third of that (about 26.7 px or 40 px).
      var baseSize = 40 * context.resources.displayMetrics.density
      // The currently selected cluster is drawn larger
      if (cluster == selectedCluster) {
        baseSize *= SELECTED_SCALE
      }
      val width = baseSize.toInt()
      bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)

      canvas.drawClusterBackground(backgroundColor = ContextCompat.getColor(context, context.getColorId(colorId)), size = baseSize)
      canvas.drawClusterText(text, textColor = Color.WHITE, textSize = baseSize / 3)
      // Nothing removes entries, so the cache grows by one per distinct label, colour and
      // selection state.
      bitmapCache[key] = bitmap
    }
    return bitmap
  }

  private fun Canvas.drawClusterText(text: String, textColor: Int, textSize: Float) {
    val textPaint = Paint().apply {
      textAlign = Paint.Align.CENTER
      color = textColor
      this.textSize = textSize
    }
    val x = this.width / 2f
    // Paint.Align.CENTER centres the text horizontally. Vertically, ascent is negative, so
    // subtracting half of (descent + ascent) lowers the baseline by half the glyph height.
    val y = this.height / 2 - (textPaint.descent() + textPaint.ascent()) / 2
    this.drawText(text, x, y, textPaint)
  }

  private fun Canvas.drawClusterBackground(@ColorInt backgroundColor: Int, size: Float) {
    // The bitmap is square, so an oval over size × size is a circle.
    this.drawOval(RectF(0f, 0f, size, size), Paint().apply {
      color = backgroundColor
    })
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  fun configureMarkerOptions(item: ClusterItem, markerOptions: MarkerOptions, map: GoogleMap) {
    val icon = retrieveMarkerIcon(item, map)
    // Known places are anchored at their centre; other items keep the MarkerOptions default
    // anchor.
    if (item is KnownPlaceMarkerItem) {
      markerOptions.anchor(0.5f, 0.5f)
    }
    markerOptions.title(item.title).position(item.position).icon(icon)
  }

  /**
   * Runs when a cluster marker is first built. Because selected is false, a cached bitmap with the
   * same label, colour and selection state is reused; the cluster icon is centred on its position.
   */
  fun configureClusterMarkerOptions(item: Cluster<ClusterItem>, markerOptions: MarkerOptions) {
    val (icon, title) = createClusterBitmap(item)
    markerOptions.icon(icon).title(title).anchor(0.5f, 0.5f)
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  fun setMarkerItem(clusterItem: ClusterItem, marker: Marker) {
    // The tag links a marker back to its item, and updateKnownPlaceMarkers depends on it.
    marker.tag = clusterItem
  }

  /**
   * Refreshes an existing single-item marker with its unselected icon and keeps the tag matching
   * the item passed in.
   */
  fun updateMarker(item: ClusterItem, marker: Marker, map: GoogleMap) {
    marker.setIcon(retrieveMarkerIcon(item, map))
    marker.tag = item
  }

  fun updateClusterMarker(cluster: Cluster<ClusterItem>, marker: Marker) {
    // Goes through the cache, but the size still follows whether this cluster is the selected one.
    val (icon, title) = createClusterBitmap(cluster)
    marker.setIcon(icon)
    marker.title = title
  }

  companion object {
    /**
     * Enlargement factor for selected punch icons and the selected cluster bitmap.
     */
    private const val SELECTED_SCALE = 1.5f
    private const val KNOWN_PLACE_ICON = "punchmap_icon_known_place"
    private const val KNOWN_PLACE_DOT_ICON = "punchmap_kp_dot"
    private const val PURPLE_DOT_DRAWABLE = "punchmap_drawable_purple_dot"
    private const val IN_PUNCH_ICON = "punchmap_icon_in_punch"
    private const val OUT_PUNCH_ICON = "punchmap_icon_out_punch"
    private const val TRANSFER_PUNCH_ICON = "punchmap_icon_transfer_punch"
    private const val MORE_THAN_HUNDRED = "more_than_hundred"
    /**
     * Colour resource names, which also form part of the bitmap cache key.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    const val COLOR_TRANSFER_PUNCH = "punchmap_color_transfer_punch"
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    const val COLOR_OUT_PUNCH = "punchmap_color_out_punch"
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    const val COLOR_IN_PUNCH = "punchmap_color_in_punch"
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    const val COLOR_KNOWN_PLACE_CENTER = "punchmap_color_known_place_center"
    const val COLOR_KNOWN_PLACE_RADIUS = "punchmap_color_known_place_radius"
    private const val ACCESSIBILITY_IN_PUNCHES_TRANSFER = "mapping_in_punches_with_transfer_accessibility"
    private const val ACCESSIBILITY_IN_PUNCHES = "mapping_in_punches_accessibility"
    private const val ACCESSIBILITY_OUT_PUNCHES = "mapping_out_punches_accessibility"
    private const val ACCESSIBILITY_KNOWN_PLACES = "mapping_known_places_accessibility"
    private const val ACCESSIBILITY_PUNCHES = "mapping_punches_accessibility"
  }

}
