// Stand-in for Google Play services maps (play-services-maps 17.0.0), which needs the Play services app: a map
// with no tiles that keeps the markers, ground overlays, camera and style it is given and calls its listeners as
// the camera moves. What a person does on the device's map (a tap) and sees there are the members at the end.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DisplayMetrics screen;
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MapStyleOptions mapStyle;
    private OnCameraIdleListener onCameraIdle;
    private OnCameraMoveListener onCameraMove;
    private OnCameraMoveStartedListener onCameraMoveStarted;
    private OnMapClickListener onMapClick;
    private OnMarkerClickListener onMarkerClick;

    GoogleMap(DisplayMetrics screen) {
        this.screen = screen;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here, whereas the library throws SecurityException without
        // a location permission.
        myLocationEnabled = enabled;
    }

    /** A null style gives the default look. */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Always true here, whereas the library returns false when it can't parse the style.
        return true;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** The camera arrives after the caller returns: move started, moved, then idle. */
    public void animateCamera(CameraUpdate update) {
        float zoom = update.bounds != null ? zoomToFit(update) : Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        CameraPosition to = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        // The move is one posted step, so onCameraMove fires once, where the library's animation
        // calls it on many frames.
        handler.post(() -> {
            if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(3); // developer animation
            camera = to;
            if (onCameraMove != null) onCameraMove.onCameraMove();
            if (onCameraIdle != null) onCameraIdle.onCameraIdle();
        });
    }

    // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
    private float zoomToFit(CameraUpdate update) {
        // The fit uses the whole screen's metrics, not the map view's size. The library throws
        // IllegalStateException for a bounds update while its view has not been laid out.
        double world = 256 * screen.density;
        double width = Math.max(1, screen.widthPixels - 2 * update.padding);
        double height = Math.max(1, screen.heightPixels - 2 * update.padding);
        double lngSpan = (update.bounds.northeast.longitude - update.bounds.southwest.longitude) / 360;
        double ySpan = (mercatorY(update.bounds.northeast.latitude) - mercatorY(update.bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomX = lngSpan > 0 ? log2(width / (world * lngSpan)) : MAX_ZOOM;
        double zoomY = ySpan > 0 ? log2(height / (world * ySpan)) : MAX_ZOOM;
        return (float) Math.min(zoomX, zoomY);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdle = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMove = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStarted = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    // What the device's map view would show and take from a person.

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public void tap(LatLng point) {
        if (onMapClick != null) onMapClick.onMapClick(point);
    }

    public void tap(Marker marker) {
        if (onMarkerClick != null) onMarkerClick.onMarkerClick(marker);
    }
}
