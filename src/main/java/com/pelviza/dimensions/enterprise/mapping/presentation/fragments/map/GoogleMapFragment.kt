/*
 * Shows punches and known places on a Google map inside a fragment, fed by a shared view model.
 * onMapReady builds two cluster managers that share one MarkerManager and one zoom controller: one
 * for punches and one for known places. Each gets its own z-indexed renderer, which is also kept
 * as that kind's icon provider, and then a refresh is requested. Observers of the view model turn
 * punch reports into cluster items and ground overlays, filter changes into re-mapping and map
 * styling, and selections into highlighted markers or clusters. Outside timecard mode the fragment
 * follows the device with its own location marker, while in timecard mode it frames the camera
 * around the report's punches; zoom changes reset the selection and schedule a debounced refresh
 * of overlay visibility.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.fragments.map

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentContainerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.collections.MarkerManager
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel
import com.pelviza.dimensions.enterprise.mapping.presentation.cluster.ClusterIconController
import com.pelviza.dimensions.enterprise.mapping.presentation.cluster.MapClusterManager
import com.pelviza.dimensions.enterprise.mapping.presentation.cluster.MapController
import com.pelviza.dimensions.enterprise.mapping.presentation.cluster.MarkerIconProvider
import com.pelviza.dimensions.enterprise.mapping.presentation.cluster.ZIndexClusterRenderer
import com.pelviza.dimensions.enterprise.mapping.presentation.punchmap.PunchMapBaseFragment
import com.pelviza.dimensions.enterprise.mapping.presentation.punchfilter.FilterOptions
import com.pelviza.dimensions.enterprise.punches.markers.KnownPlaceItem
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem
import com.pelviza.dimensions.enterprise.punches.markers.PunchMapperImpl
import com.pelviza.dimensions.enterprise.timecard.Punch
import com.pelviza.dimensions.enterprise.timecard.PunchReport
import com.pelviza.dimensions.enterprise.punchmap.util.LogHub
import com.pelviza.dimensions.enterprise.punchmap.util.getIdResourceId
import com.pelviza.dimensions.enterprise.punchmap.util.getLayoutId
import com.pelviza.dimensions.enterprise.punchmap.util.getRawId
import com.pelviza.dimensions.enterprise.punchmap.util.getStringId
import com.pelviza.dimensions.enterprise.punchmap.util.isZoomedIn
import com.pelviza.dimensions.enterprise.punchmap.util.loadBitmap
import com.pelviza.dimensions.enterprise.punchmap.util.toLatLng

/**
 * Members marked VisibleForTesting are otherwise private, and the open ones can be overridden by a
 * subclass, so every internal use goes through these getters and factory methods rather than the
 * backing lazies.
 */
internal open class GoogleMapFragment : PunchMapBaseFragment(), MapCallbacks {

    /**
     * Views are found by resource name on first access, so the view must already be inflated when
     * a getter is first read.
     */
    private val myLocationButtonLazy: Lazy<ImageButton> = findViewLazy(MY_LOCATION_BUTTON_RES_NAME)
    private val mapContainerLazy: Lazy<FragmentContainerView> = findViewLazy(MAP_FRAGMENT_RES_NAME)
    private val mapperLazy = punchMapperLazy
    private val locationClientLazy = fusedLocationClientLazy
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val isTimecard: Boolean by lazy {
        arguments?.getBoolean(ARG_IS_TIMECARD, false) ?: false
    }

    /**
     * Created by the first location fix and moved by later ones; it stays null if the map was not
     * ready when that first fix arrived.
     */
    private var myLocationMarker: Marker? = null
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var punchClusterManager: MapClusterManager<ClusterItem>? = null
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var knownPlaceClusterManager: MapClusterManager<ClusterItem>? = null
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var punchIconProvider: MarkerIconProvider? = null
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var knownPlaceIconProvider: MarkerIconProvider? = null
    /**
     * Serves both as the first-fix flag for locationCallback and as the target of the my-location
     * button.
     */
    private var lastLocation: Location? = null
    /**
     * Keyed by overlayKey, the position string, so two known places at the same position share one
     * entry.
     */
    private val groundOverlays = HashMap<String, KnownPlaceItem>()
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var selectedClusterMarker: Marker? = null
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var selectedItemMarker: Marker? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last posted overlay refresh so scheduleOverlayRefresh can cancel it before posting
     * a new one.
     */
    private var pendingCameraRunnable: Runnable? = null
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val punchMapper: PunchMapperImpl?
        get() = mapperLazy.value
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val locationClient: FusedLocationProviderClient
        get() = locationClientLazy.value
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val mapContainerFragmentView: FragmentContainerView
        get() = mapContainerLazy.value
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val myLocationButton: ImageButton
        get() = myLocationButtonLazy.value
    /**
     * Looked up in childFragmentManager on each access; the non-null cast throws if no child has
     * that id or the child is of another type.
     */
    open val mapFragment: SupportMapFragment
        get() {
            return childFragmentManager.findFragmentById(
                requireContext().getIdResourceId(MAP_FRAGMENT_RES_NAME)
            ) as SupportMapFragment
        }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val locationCallback: LocationCallback = object : LocationCallback() {
        // A null result is ignored, and lastLocation is left unchanged.
        override fun onLocationResult(locationResult: LocationResult?) {
            locationResult?.let {
                LogHub.log("User location callback - $it.", LOG_TAG)

                // lastLocation is null until this view's first fix, so the first result
                // creates the marker and zooms to it. Every later result only moves that marker.
                if (lastLocation == null) {
                    myLocationMarker = addLocationMarker(it)
                    // The true flag zooms the camera to DEFAULT_ZOOM (17) instead of only panning.
                    moveCameraToLocation(it.lastLocation.toLatLng(), true)
                } else {
                    // The qualified call reaches the fragment's onLocationResult, not this
                    // callback's method of the same name.
                    this@GoogleMapFragment.onLocationResult(it)
                }

                // Stored only after the branch, so the branch still sees null on the first result.
                lastLocation = it.lastLocation
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val locationRequest: LocationRequest = LocationRequest.create().apply {
        priority = LOCATION_PRIORITY
        interval = LOCATION_UPDATE_INTERVAL_MS
    }
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var googleMap: GoogleMap? = null

    /**
     * -1 is below any camera zoom, so the first move compares unequal unless
     * onCameraMoveStartedHandler has already stored the real zoom.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var zoomLevel: Float = -1f
    /**
     * A new style is loaded from the raw resource on each read; it is applied only when points of
     * interest are hidden.
     */
    open val mapStyle: MapStyleOptions
        get() =
            MapStyleOptions.loadRawResourceStyle(
                requireContext(),
                requireContext().getRawId(MAP_STYLE_RES_NAME)
            )

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onPermissionResult(it)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(requireContext().getLayoutId(LAYOUT_FRAGMENT_GOOGLE_MAP), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // setupView is what calls super.onViewCreated, so a subclass that overrides it takes over
        // the base-class view setup.
        setupView(view, savedInstanceState)
        myLocationButton.visibility = if (!isTimecard) View.VISIBLE else View.GONE
        // The map arrives later through onMapReady, while the observers below may fire first;
        // their handlers then meet a null map and null managers and skip the map work.
        mapFragment.getMapAsync(this)
        // Observers are bound to viewLifecycleOwner, so they stop with the view and are registered
        // again for each new view.
        observeViewModel()

        myLocationButton.setOnClickListener {
            onMyLocationClick(it)
        }
    }

    open fun setupView(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removal needs the same callback object that startLocationUpdates registered.
        locationClient.removeLocationUpdates(locationCallback)
        // The marker belongs to this view's map, so the next view's first fix adds a new one.
        lastLocation = null
    }

    fun sendMapFocusAccessibilityEvent() {
        mapContainerFragmentView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        LogHub.log("Google Map Loaded.", LOG_TAG)

        // Assigned before anything else, because createZoomController, createClusterManager and
        // createClusterRenderer all dereference googleMap with !!.
        this.googleMap = googleMap
        with(googleMap) {
            mapType = GoogleMap.MAP_TYPE_NORMAL
            uiSettings.isMapToolbarEnabled = false
            // Once the camera settles, both managers recluster for the new viewport.
            setOnCameraIdleListener(::onCameraIdleHandler)
            setOnMapClickListener(::onMapClickHandler)
            setOnCameraMoveListener {
                onCameraMoveHandler(googleMap)
            }
            setOnCameraMoveStartedListener {
                onCameraMoveStartedHandler(googleMap, it)
            }

            // One controller and one MarkerManager are shared by both cluster managers, so both
            // draw into the same marker bookkeeping on this map.
            val zoomController = createZoomController()
            val markerManager = MarkerManager(googleMap)

            // Permission is requested, or updates are started, only outside timecard mode, where
            // the location button is shown.
            if (!isTimecard) {
                startLocationUpdatesOrRequest()
            }
            punchClusterManager = createClusterManager(zoomController, markerManager)
            // The punch renderer gets PUNCH_CLUSTER_Z_INDEX (100). The known-place renderer below
            // gets KNOWN_PLACE_CLUSTER_Z_INDEX (10).
            val punchRenderer = createClusterRenderer(PUNCH_CLUSTER_Z_INDEX, punchClusterManager!!)
            // Kept so that selection handling can switch punch icons between their selected and
            // normal variants.
            punchIconProvider = punchRenderer
            punchClusterManager?.run {
                setRenderer(punchRenderer)
                setOnClusterItemClickListener(::onPunchItemClick)
                setOnClusterClickListener(::onPunchClusterClick)
            }

            knownPlaceClusterManager = createClusterManager(zoomController, markerManager)
            val knownPlaceRenderer = createClusterRenderer(KNOWN_PLACE_CLUSTER_Z_INDEX, knownPlaceClusterManager!!)
            knownPlaceIconProvider = knownPlaceRenderer
            knownPlaceClusterManager?.run {
                setRenderer(knownPlaceRenderer)
                setOnClusterItemClickListener(::onKnownPlaceItemClick)
                setOnClusterClickListener(::onKnownPlaceClusterClick)
            }
            // Turns off the map's built-in location layer; the position is shown by
            // myLocationMarker instead.
            disableMyLocationLayer()
            // Dispatched last, after both managers exist, so the data that follows lands in them.
            viewModel.dispatchAction(MappingSharedViewModel.Action.RefreshAction)

        }
    }

    private fun observeViewModel() {

        viewModel.locationData.observe(viewLifecycleOwner) {
            handleLocationData(it)
        }

        viewModel.filterOptions.observe(viewLifecycleOwner) {
            handleFilterOptions(it)
        }

        viewModel.selectionData.observe(viewLifecycleOwner) {
            handleMapAction(it)
        }
    }

    /**
     * Any other kind of Selection is ignored.
     */
    private fun handleMapAction(selection: MappingSharedViewModel.Selection) {
        if (selection is MappingSharedViewModel.Selection.ItemSelection) {
            handleItemSelect(selection)
        } else if (selection is MappingSharedViewModel.Selection.ClusterSelection) {
            onClusterSelected(selection)
        }
    }

    /**
     * In timecard mode the camera is framed before the items are reloaded, and then the markers
     * are rebuilt in every mode.
     */
    private fun handleLocationData(event: PunchReport) {
        if (isTimecard) {
            fitCameraToPunches(event)
        }
        onLegendData(event)
    }

    private fun handleFilterOptions(event: FilterOptions) {
        // Runs the current report through onLegendData again so that the new filter reaches the
        // punch items; with no report yet, an empty PunchReport clears the managers.
        onLegendData(viewModel.locationData.value ?: PunchReport(null, emptyArray(), emptyArray()))
        // hidePointsOfInterest true turns into enabled false, which applies the custom map style.
        setPointsOfInterestEnabled(!event.hidePointsOfInterest)
    }


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun loadIconDescriptor(resName: String): BitmapDescriptor =
        BitmapDescriptorFactory.fromBitmap(loadBitmap(resName, requireContext()))

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getStringRes(resName: String): String =
        requireContext().getString(requireContext().getStringId(resName))


    /**
     * Both managers must be told, since each keeps its own clustering of the same camera position.
     */
    private fun onCameraIdleHandler() {
        punchClusterManager?.onCameraIdle()
        knownPlaceClusterManager?.onCameraIdle()
    }

    /**
     * Known-place taps open details only outside timecard mode, while punch taps
     * (onPunchItemClick) open them only in timecard mode. Returning true marks the click as
     * handled in both modes.
     */
    private fun onKnownPlaceItemClick(item: ClusterItem): Boolean {
        if (!isTimecard) {
            viewModel.dispatchAction(MappingSharedViewModel.Action.ShowPunch(item))
        }

        return true
    }

    private fun onKnownPlaceClusterClick(item: Cluster<ClusterItem>): Boolean {
        if (!isTimecard) {
            viewModel.dispatchAction(MappingSharedViewModel.Action.ShowCluster(item))
        }

        return true
    }

    /**
     * Does nothing before the first fix, since moveCameraToLocation ignores a null position.
     */
    private fun onMyLocationClick(view: View?) {
        moveCameraToLocation(lastLocation?.toLatLng(), true)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun createClusterManager(
        zoomClusterManagerController: MapController,
        markerManager: MarkerManager
    ): MapClusterManager<ClusterItem> {
        return MapClusterManager<ClusterItem>(
            requireContext(),
            googleMap!!,
            markerManager,
            zoomClusterManagerController
        )
    }


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun createZoomController(): MapController {
        return MapController(
            googleMap!!
        )
    }

    /**
     * Each renderer gets its own ClusterIconController, and zIndex orders its markers against the
     * other renderer's.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open fun createClusterRenderer(
        zIndex: Float,
        clusterManager: MapClusterManager<ClusterItem>
    ): ZIndexClusterRenderer {
        return ZIndexClusterRenderer(
            zIndex,
            requireContext(),
            googleMap!!,
            ClusterIconController(requireContext()),
            clusterManager
        )
    }

    /**
     * A tap on empty map clears any selection through the view model.
     */
    private fun onMapClickHandler(it: LatLng) {
        viewModel.dispatchAction(MappingSharedViewModel.Action.ResetAction)
    }

    override fun setPointsOfInterestEnabled(enabled: Boolean) {
        LogHub.log("Points of interest showing - $enabled", LOG_TAG)

        // A null style restores the default map; otherwise the raw map_style resource is applied.
        googleMap?.setMapStyle(if (enabled) null else mapStyle)
    }

    override fun isLocationEnabled(): Boolean {
        // Either grant is enough for location updates to start.
        return isAccessFineLocationGranted() || isAccessCoarseLocationGranted()
    }

    override fun onLocationResult(location: LocationResult) {
        LogHub.log("Update my location Marker", LOG_TAG)
        // Does nothing when no marker was created, for example when the map was null at the first
        // fix.
        myLocationMarker?.position = LatLng(
            location.lastLocation.latitude,
            location.lastLocation.longitude
        )
    }


    /**
     * Does nothing at all when punchMapper is null; otherwise the view model and the map are
     * updated with the same lists.
     */
    override fun onLegendData(event: PunchReport) {
        punchMapper?.let { mapper ->

            val punches: List<PunchItem> =
                viewModel.filterPunches(mapper.mapUsers(event.punches))
            val knownPlaces: List<KnownPlaceItem> = mapper.mapKnownPlaces(event.knownPlaces)

            viewModel.setKps(knownPlaces)
            viewModel.setPunches(punches)

            LogHub.log(
                "Setting new cluster items. punches - ${punches.size} . Known Places - ${knownPlaces.size}",
                LOG_TAG
            )

            punchClusterManager?.run {
                // Clearing before adding replaces the previous report's items instead of adding to
                // them.
                clearItems()
                addItems(punches)
                cluster()
            }

            knownPlaceClusterManager?.run {
                clearItems()
                addItems(knownPlaces)
            }
            // Overlays are rebuilt after the known places are added but before they are clustered.
            updateGroundOverlays(knownPlaces)
            knownPlaceClusterManager?.cluster()

        }

    }

    /**
     * Every overlay from the previous report is removed from the map before new ones are added.
     * For example, with three known places of which two have GPS enabled, two overlays remain.
     */
    private fun updateGroundOverlays(knownPlaces: List<KnownPlaceItem>) {
        groundOverlays.forEach {
            val groundOverlay = it.value.overlay
            groundOverlay?.remove()
        }

        groundOverlays.clear()

        knownPlaces.forEach {
            if (it.isGpsEnabled) {
                addGroundOverlay(it)
            }
        }
    }

    /**
     * Returns null when the map is not ready yet; the marker's z-index of 1000 keeps it above
     * every punch and cluster marker.
     */
    override fun addLocationMarker(location: LocationResult): Marker? {
        LogHub.log("Adding my location marker - $location.", LOG_TAG)
        return googleMap?.addMarker(
            MarkerOptions()
                .icon(loadIconDescriptor(MY_LOCATION_ICON_RES_NAME))
                .position(
                    LatLng(
                        location.lastLocation.latitude,
                        location.lastLocation.longitude
                    )
                )
                .title(getStringRes(MAPPING_LOCATION_TITLE_KEY))
                .zIndex(MY_LOCATION_Z_INDEX)
        )
    }

    override fun disableMyLocationLayer() {
        LogHub.log("Hiding my location icon.", LOG_TAG)
        googleMap?.isMyLocationEnabled = false
    }

    override fun startLocationUpdates() {
        LogHub.log("Requesting user location updates.", LOG_TAG)

        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
    }

    /**
     * A null location is ignored. With zoom true the camera goes to zoom 17; otherwise it keeps
     * the current zoom and only pans.
     */
    override fun moveCameraToLocation(location: LatLng?, zoom: Boolean) {
        location?.let {
            LogHub.log("Moving camera to ${location}.", LOG_TAG)

            val cameraUpdate =
                if (zoom) {
                    CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), DEFAULT_ZOOM)
                } else {
                    CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude))
                }

            googleMap?.animateCamera(cameraUpdate)
        }
    }

    /**
     * The overlay width is the diameter in meters: a radius of 50 gives an overlay 100 m wide,
     * centred on the known place. The entry is stored only if the map returned an overlay.
     */
    private fun addGroundOverlay(params: KnownPlaceItem) {
        val groundOverlay =
            googleMap?.addGroundOverlay(
                GroundOverlayOptions()
                    .image(
                        BitmapDescriptorFactory.fromBitmap(
                            loadBitmap(
                                KP_GRADIENT_RES_NAME,
                                requireContext()
                            )
                        )
                    )
                    .position(
                        params.position,
                        (params.radius.toFloat() * 2.0f)
                    )
            )

        groundOverlay?.let {
            params.overlay = it
            groundOverlays[overlayKey(params)] = params
        }
    }

    private fun addPunchMarker(item: PunchItem): Marker? {
        return googleMap?.addMarker(
            MarkerOptions()
                .icon(punchIconProvider?.getIcon(item, googleMap!!, true))
                .position(item.position)
                .title(item.title)
                .zIndex(PUNCH_Z_INDEX)
        )
    }

    /**
     * Returns without moving the camera when the map is not ready yet.
     */
    private fun fitCameraToPunches(report: PunchReport) {
        val map = googleMap ?: return

        val latLngBounds = LatLngBounds.Builder()
        // Flattens the in and out punches of every report entry into one list; punches without a
        // location are skipped below.
        val punches = mutableListOf<Punch>().apply {
            report.punches.forEach {
                addAll(it.inPunches)
                addAll(it.outPunches)
            }
        }


        punches.forEach {
            it.location?.toLatLng()?.let { latLng ->
                latLngBounds.include(
                    latLng
                )
            }
        }

        // build() needs at least one included point, so with no located punch the camera stays.
        if (punches.none { it.location != null }) return
        val punchBounds = latLngBounds.build()

        // Adds points 450 m from the centre at bearings 45 and 225 degrees, so even a single punch
        // gives bounds of about 900 m diagonally instead of a zero-size box. Punches spread wider
        // than this keep their own bounds.
        val offsetNorthEast =
            SphericalUtil.computeOffset(punchBounds.center, MIN_FRAME_OFFSET_METERS, NORTH_EAST_BEARING_DEGREES)
        val offsetSouthWest =
            SphericalUtil.computeOffset(
                punchBounds.center,
                MIN_FRAME_OFFSET_METERS,
                SOUTH_WEST_BEARING_DEGREES
            )
        latLngBounds.include(offsetNorthEast)
        latLngBounds.include(offsetSouthWest)
        // The builder still holds the punch points, so the result is the union of the punches and
        // the two offset points.
        val newBounds = latLngBounds.build()

        // 100 is the padding in pixels kept between the bounds and the map edges.
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(newBounds, 100)
        map.animateCamera(cameraUpdate)


        LogHub.log("Centering to fit all punches.", LOG_TAG)
    }

    private fun onPermissionResult(permissionsResult: Map<String, Boolean>) {
        // Either fine or coarse location is enough, as in isLocationEnabled, so only denying both
        // shows the toast.
        val permissionsDenied = !permissionsResult.values.contains(true)
        if (permissionsDenied) {
            // Show toast letting user know they won't be able to see their position on the map
            Toast.makeText(
                requireContext(),
                requireContext().getStringId(LOCATION_PERMISSIONS_MESSAGE_KEY),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Any one granted permission starts updates.
            startLocationUpdates()
        }
    }

    private fun requestLocationPermission() {
        LogHub.log("Attempting to request location permission.", LOG_TAG)

        // Asks for both permissions at once, and the combined result map comes back to
        // onPermissionResult.
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    private fun isAccessFineLocationGranted() =
        ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    private fun isAccessCoarseLocationGranted() =
        ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    private fun onClusterSelected(selection: MappingSharedViewModel.Selection.ClusterSelection) {
        // The first item's type decides which provider gets the selection, because each manager
        // holds only one kind of item. A null cluster or null items clears the selection in both
        // providers.
        val selectedItem = selection.item?.items?.toList()?.get(0)

        if (selectedItem == null) {
            punchIconProvider?.selectCluster(null)
            knownPlaceIconProvider?.selectCluster(null)
        }

        if (selectedItem is PunchItem) {
            punchIconProvider?.selectCluster(selection.item)
        }

        if (selectedItem is KnownPlaceItem) {
            knownPlaceIconProvider?.selectCluster(selection.item)
        }
    }

    private fun handleItemSelect(selection: MappingSharedViewModel.Selection.ItemSelection) {
        if (selection.item != null) {
            if (selection.focus) {
                // The camera moves only for a non-null item whose selection asks for focus.
                moveCameraToLocation(selection.item?.position)
            }
        }
        // A known-place item leaves the punch highlight as it is, and a null item clears it.
        if (selection.item == null || selection.item is PunchItem) {
            updateSelectedMarker(selection.item as PunchItem?)
        }
    }

    /**
     * The previous highlight is undone first: an added marker is removed, and a reused cluster
     * marker gets its normal icon back (false).
     */
    private fun updateSelectedMarker(item: PunchItem?) {
        selectedItemMarker?.remove()
        selectedClusterMarker?.run {
            with(this) {
                val icon = punchIconProvider?.getIcon(
                    tag as ClusterItem, googleMap!!, false
                )
                setIcon(icon)
            }
        }

        selectedItemMarker = null
        selectedClusterMarker = null

        if (item != null) {
            // Finds the punch's own marker among the punch manager's markers by tag equality. For
            // example, a punch folded into a cluster of 5 has no such marker, so addPunchMarker
            // draws a separate one on top.
            punchClusterManager
                ?.markerCollection
                ?.markers
                ?.find { it.tag as? PunchItem == item }
                ?.also { punchClusterMarker ->
                    punchClusterMarker.setIcon(
                        punchIconProvider?.getIcon(
                            punchClusterMarker.tag as ClusterItem,
                            googleMap!!,
                            true
                        )
                    )
                    selectedClusterMarker = punchClusterMarker
                } ?: run {
                selectedItemMarker = addPunchMarker(item)
            }
        }
    }

    private fun startLocationUpdatesOrRequest() {
        // If permission is already held, updates start at once; otherwise they start in
        // onPermissionResult once a grant comes back.
        if (isLocationEnabled()) {
            startLocationUpdates()
        } else {
            requestLocationPermission()
        }
    }


    /**
     * Called on every frame of camera movement, but it acts only when the zoom differs from the
     * stored level. A pan alone therefore keeps the selection and the overlays.
     */
    private fun onCameraMoveHandler(googleMap: GoogleMap) {
        if (zoomLevel != googleMap.cameraPosition.zoom) {
            zoomLevel = googleMap.cameraPosition.zoom
            viewModel.dispatchAction(MappingSharedViewModel.Action.ResetAction)
            scheduleOverlayRefresh()
        }

    }

    // Debounces ground overlay visibility updates while the camera keeps moving
    private fun scheduleOverlayRefresh() {
        // Cancelling the earlier post means only the last zoom change within 700 ms triggers a
        // refresh. For example, changes at 0, 300 and 500 ms give one refresh at 1200 ms.
        pendingCameraRunnable?.let(mainHandler::removeCallbacks)
        val runnable = Runnable { refreshOverlayVisibility() }
        pendingCameraRunnable = runnable
        mainHandler.postDelayed(runnable, OVERLAY_REFRESH_DELAY_MS)
    }

    private fun onCameraMoveStartedHandler(googleMap: GoogleMap, reason: Int) {
        LogHub.log("On Camera Move Started. new zoom: ${googleMap.cameraPosition.zoom}", LOG_TAG)

        // Records the zoom at the start of the gesture, so onCameraMoveHandler reacts only to an
        // actual zoom change during the move.
        this.googleMap?.cameraPosition?.let {
            zoomLevel = it.zoom
        }
    }

    private fun onPunchItemClick(item: ClusterItem): Boolean {
        if (isTimecard) {
            viewModel.dispatchAction(MappingSharedViewModel.Action.ShowPunch(item))
        }

        return true
    }

    private fun onPunchClusterClick(item: Cluster<ClusterItem>): Boolean {
        if (isTimecard) {
            viewModel.dispatchAction(MappingSharedViewModel.Action.ShowCluster(item))
        }

        return true
    }

    /**
     * The key is LatLng's string form, and refreshOverlayVisibility matches it against the
     * position strings of the markers, so the two positions must be exactly equal.
     */
    private fun overlayKey(params: KnownPlaceItem): String {
        return params.position.toString()
    }

    private fun refreshOverlayVisibility() {
        // Collects the positions of the markers currently in the known-place manager's marker
        // collection.
        val kpItems = knownPlaceClusterManager?.markerCollection?.markers?.map { it.position.toString() }.orEmpty()
        val zoomedIn = googleMap.isZoomedIn()
        // An overlay is shown only when the map is zoomed in and a known-place marker sits at the
        // overlay's position.
        groundOverlays.forEach { (key, params) ->
            params.overlay?.isVisible = zoomedIn && kpItems.contains(key)
        }

        // refreshKnownPlaceMarkers receives the opposite of zoomedIn: false when zoomed in and
        // true when zoomed out.
        if (zoomedIn) {
            knownPlaceIconProvider?.refreshKnownPlaceMarkers(false)
        } else {
            knownPlaceIconProvider?.refreshKnownPlaceMarkers(true)
        }
    }

    companion object {

        /**
         * Draw order from bottom to top: known-place clusters at 10, punch clusters at 100, the
         * selected punch marker at 200, and the location marker at 1000.
         */
        const val PUNCH_Z_INDEX = 200.0F
        const val DEFAULT_ZOOM = 17.0F
        const val KNOWN_PLACE_CLUSTER_Z_INDEX = 10.0f
        const val PUNCH_CLUSTER_Z_INDEX = 100.0f

        private const val LAYOUT_FRAGMENT_GOOGLE_MAP = "fragment_google_map"
        private const val LOCATION_PERMISSIONS_MESSAGE_KEY = "location_permissions_not_granted"
        private const val MAPPING_LOCATION_TITLE_KEY = "mapping_your_location"
        private const val MAP_FRAGMENT_RES_NAME = "map"
        private const val MY_LOCATION_ICON_RES_NAME = "punchmap_icon_my_location"
        private const val KP_GRADIENT_RES_NAME = "punchmap_kp_gradient"
        private const val MY_LOCATION_BUTTON_RES_NAME = "my_location_button"
        private const val MAP_STYLE_RES_NAME = "map_style"
        private const val LOG_TAG = "GoogleMapFragment"
        private const val ARG_IS_TIMECARD = "IS_TIMECARD"
        private const val LOCATION_UPDATE_INTERVAL_MS = 10000L
        private const val LOCATION_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY
        private const val MY_LOCATION_Z_INDEX = 1000.0f

        private const val MIN_FRAME_OFFSET_METERS = 450.0
        private const val NORTH_EAST_BEARING_DEGREES = 45.0
        private const val SOUTH_WEST_BEARING_DEGREES = 225.0

        private const val OVERLAY_REFRESH_DELAY_MS = 700L

        /**
         * The only way shown to set ARG_IS_TIMECARD, which isTimecard reads.
         */
        fun newInstance(isTimecard: Boolean): GoogleMapFragment {
            val fragment = GoogleMapFragment()
            fragment.arguments = bundleOf(ARG_IS_TIMECARD to isTimecard)

            return fragment
        }
    }

}
