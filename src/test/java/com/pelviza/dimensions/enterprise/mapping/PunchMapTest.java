/*
 * Feeds punch and known-place JSON to the WFDPunchMap plugin through saveDataChunk, calls
 * launchMap, then builds the MapsActivity it started. The tests then inspect the PunchMapFragment:
 * its GoogleMap's markers, overlays and camera, its bottom sheets and its filter and legend
 * dialogs. PunchCache is static, so it is reset before each test. Map callbacks, delayed posts and
 * camera moves run on the main looper, so every action is followed by idle() or settle(). The
 * class qualifiers give a phone-sized portrait screen, and one test switches to a tablet in
 * landscape.
 */
package com.pelviza.dimensions.enterprise.mapping;

import static com.pelviza.dimensions.enterprise.PluginTestSupport.exec;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.idle;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.mapping.presentation.MapsActivity;
import com.pelviza.dimensions.enterprise.mapping.presentation.punchmap.PunchMapFragment;
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.BottomSheetView;
import com.pelviza.dimensions.enterprise.punches.PunchCache;
import com.pelviza.dimensions.enterprise.timecard.KnownPlace;
import com.pelviza.dimensions.enterprise.timecard.LocationData;
import com.pelviza.dimensions.enterprise.timecard.User;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The punch map: the WFDPunchMap plugin, MapsActivity and what its map stand-in holds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PunchMapTest {
    /**
     * Flags appended to a punch's JSON to mark it as having one exception.
     */
    private static final String EXCEPTION = ",'hasExceptions':true,'exceptionsCount':1";
    // Ann: two in punches at A, an out punch at B. Bob: an out punch at B and an unlocated one (both with an
    // exception), a transfer in punch at C. A, B and C lie about 11 km apart.
    private static final String USERS = json("{'selectedPeriod':'Week 12','users':["
            + "{'userID':1,'fullName':'Ann','inPunches':[" + punch(1, "45.0,-75.0", "", "") + ","
            + punch(2, "45.0001,-75.0001", "", "") + "],'outPunches':[" + punch(3, "45.1,-75.1", "", ",'hasComments':true,'commentsCount':2") + "]},"
            + "{'userID':2,'fullName':'Bob','inPunches':[" + punch(4, "45.2,-75.2", "Job B", "") + "],"
            + "'outPunches':[" + punch(5, "45.1001,-75.1001", "", EXCEPTION) + "," + punch(6, null, "", EXCEPTION) + "]}]}");
    /**
     * HQ sits at Ann's in punches, has a 100 m radius and uses GPS. The Depot is far off and uses
     * Wi-Fi only.
     */
    private static final String KNOWN_PLACES = json("{'knownPlaces':["
            + "{'lat':45.0,'long':-75.0,'radius':100,'geofenceMethods':['gps'],'name':'HQ'},"
            + "{'lat':45.5,'long':-75.5,'radius':50,'geofenceMethods':['wifi'],'name':'Depot'}]}");

    private MainActivity main;

    private static String json(String text) {
        // Fixtures are written with single quotes; this turns every one into a double quote, so no
        // fixture value may contain an apostrophe.
        return text.replace('\'', '"');
    }

    /**
     * Builds one punch's JSON. The minute gives both "08:0N" and N * 60000 ms, so only 0 to 9 make
     * a valid time: punch(3, ...) gives "08:03" and 180000. location is "lat,long", and null
     * leaves the location key out. Job name, known place and geofence method are the same for
     * every punch, and flags is appended as it is.
     */
    private static String punch(int minute, String location, String transfer, String flags) {
        String[] at = location == null ? null : location.split(",");
        return "{'dateTime':'08:0" + minute + "','dateMilliseconds':" + minute * 60000L
                + (at == null ? "" : ",'location':{'lat':" + at[0] + ",'long':" + at[1] + ",'accuracy':5}")
                + ",'transfer':'" + transfer + "','jobName':'Job','knownPlaceName':'HQ','geofenceMethod':'gps'" + flags + "}";
    }

    @Before
    public void setUp() {
        // Clears the static chunk cache before the activity starts, so no data from another test
        // is left.
        PunchCache.reset();
        main = PluginTestSupport.startMain();
    }

    private boolean save(String id, int record, String type, String chunk) throws JSONException {
        // Calls the plugin directly rather than through exec, to get execute's boolean: whether
        // the chunk was accepted.
        return plugin(main, "WFDPunchMap").execute("saveDataChunk", new JSONArray().put(id).put(record).put(type).put(chunk), null);
    }

    /** launchMap as the web front end calls it, then the MapsActivity it started. */
    private MapsActivity launch(String id, boolean gps) {
        // launchMap does not open the map itself; it records the MapsActivity intent on the main
        // activity, which the next lines build and set up.
        exec(main, "WFDPunchMap", "launchMap", new JSONArray().put(id).put(gps));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, started).setup().get();
        idle();
        return maps;
    }

    /**
     * Saves each fixture whole, as record 0 under id "7", then launches. A null fixture is not
     * saved.
     */
    private MapsActivity open(String users, String knownPlaces, boolean gps) throws JSONException {
        if (users != null) assertTrue(save("7", 0, "users", users));
        if (knownPlaces != null) assertTrue(save("7", 0, "knownplaces", knownPlaces));
        return launch("7", gps);
    }

    private static PunchMapFragment screen(MapsActivity maps) {
        // get() throws if no PunchMapFragment is attached.
        return (PunchMapFragment) maps.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof PunchMapFragment).findFirst().get();
    }

    /**
     * Follows the fragment chain down to the SupportMapFragment. getMapAsync delivers the map in a
     * callback, so it is caught in a one-item array and idle() lets the callback run; if it has
     * not run, null is returned.
     */
    private static GoogleMap map(MapsActivity maps) {
        Fragment mapFragment = screen(maps).getChildFragmentManager().findFragmentById(R.id.map_fragment_container);
        SupportMapFragment support = (SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        support.getMapAsync(ready -> map[0] = ready);
        idle();
        return map[0];
    }

    private static List<String> titles(GoogleMap map) {
        // Sorted so tests can compare against a fixed list, whatever order the markers were added
        // in.
        return map.getMarkers().stream().map(Marker::getTitle).sorted().collect(Collectors.toList());
    }

    private static Marker marker(GoogleMap map, String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    private static Marker marker(GoogleMap map, String title, double latitude) {
        // Tells apart markers with the same title by latitude, within 0.01 degrees.
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle()) && Math.abs(m.getPosition().latitude - latitude) < 0.01)
                .findFirst().get();
    }

    private static int iconWidth(GoogleMap map, String title, double latitude) {
        return marker(map, title, latitude).getIconBitmap().getWidth();
    }

    private static void simulate(MapsActivity maps, Location location) {
        // Feeds a location fix, then runs what is queued on the main looper without moving the
        // clock.
        shadowOf((LocationManager) maps.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle() {
        // Moves the clock one second, so delayed posts and camera animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String announced(BottomSheetView sheet) {
        // The sheet's content description, which is the count the sheet announces.
        return String.valueOf(sheet.getBottomSheetRelativeLayout().getContentDescription());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void j30_chunksAreJoinedAndLaunchMapOpensTheMapInTimecardMode() throws JSONException {
        // The second half is saved first as record 1; the record index, not arrival order, puts
        // the chunks back together.
        int half = USERS.length() / 2;
        assertTrue(save("7", 1, "users", USERS.substring(half)));
        assertTrue(save("7", 0, "users", USERS.substring(0, half)));

        MapsActivity maps = launch("7", false);

        // The data id reaches the map screen as the location_data_id extra.
        assertEquals("7", maps.getIntent().getStringExtra("location_data_id"));
        PunchMapFragment screen = screen(maps);
        assertEquals(View.VISIBLE, screen.getFilterIcon().getVisibility());
        assertEquals(View.VISIBLE, screen.getLegendBtn().getVisibility());
        // Five punches have a location; Bob's punch without one is not listed.
        assertEquals(5, screen.getPunchAdapter().getItemCount());
    }

    @Test
    public void olderChunkIdIsRefusedAndANewerOneDropsTheOlderChunks() throws JSONException {
        // An id lower than the one held ("6" after "7") is refused. A higher one ("8") is accepted
        // and drops the chunks of "7".
        assertTrue(save("7", 0, "users", USERS));
        assertFalse(save("6", 0, "users", USERS));
        assertTrue(save("8", 0, "knownplaces", KNOWN_PLACES));

        // update builds the cache entry for an id: "7" now has nothing, and "8" has only its known
        // places.
        PunchCache.update("7");
        assertNull(PunchCache.getPunch("7"));
        PunchCache.update("8");
        assertEquals(0, PunchCache.getPunch("8").getPunches().length);
        assertEquals(2, PunchCache.getPunch("8").getKnownPlaces().length);
    }

    @Test
    public void unknownDataIdOpensAnEmptyMap() throws JSONException {
        assertTrue(save("7", 0, "users", USERS));

        // Nothing was saved under "9", so the map opens with no markers, no list and no filter
        // icon.
        MapsActivity maps = launch("9", false);

        assertEquals(View.GONE, screen(maps).getFilterIcon().getVisibility());
        assertTrue(map(maps).getMarkers().isEmpty());
        assertEquals(0, screen(maps).getPunchAdapter().getItemCount());
    }

    @Test
    public void noPunchWithALocationListsTheKnownPlaces() throws JSONException {
        String unlocated = json("{'users':[{'userID':2,'fullName':'Bob','inPunches':[],'outPunches':[" + punch(6, null, "", "") + "]}]}");

        MapsActivity maps = open(unlocated, KNOWN_PLACES, false);

        PunchMapFragment screen = screen(maps);
        // With no located punch the legend is hidden, and the list shows the two known places
        // instead.
        assertEquals(View.GONE, screen.getLegendBtn().getVisibility());
        assertEquals(2, screen.getPunchAdapter().getItemCount());
        assertEquals(List.of("2 known places"), titles(map(maps)));
    }

    @Test
    public void j31_timecardMapClustersPunchesFitsTheCameraAndOpensSheetsOnTaps() throws JSONException {
        MapsActivity maps = open(USERS, KNOWN_PLACES, false);
        GoogleMap map = map(maps);
        PunchMapFragment screen = screen(maps);

        // Ann's in punches, about 14 m apart, form one cluster. Ann's out punch and Bob's located
        // out punch, both at B, form another. Bob's transfer punch at C stands alone, and each
        // known place gets its own marker.
        assertEquals(List.of("2 in punches", "2 out punches", "In punch with transfer", "Known place", "Known place"), titles(map));
        // The camera fits the punches, which run from latitude 45.0 to 45.2, so it centres near
        // 45.1 at a zoom of about 11.
        assertEquals(45.1, map.getCameraPosition().target.latitude, 0.01);
        assertEquals(11, map.getCameraPosition().zoom, 1);
        assertTrue(map.getGroundOverlays().isEmpty());

        // Tapping a cluster fills the cluster list with its two punches and announces the count.
        map.tap(marker(map, "2 out punches"));
        settle();
        assertEquals(2, screen.getClusterAdapter().getItemCount());
        assertEquals("2 punches", announced(screen.getPunchClusterDetailsBottomSheet()));

        map.tap(marker(map, "In punch with transfer"));
        settle();
        View details = screen.getPunchDetailsBottomSheet().getBottomSheetDetailsItem();
        assertEquals("Bob", text(details, R.id.name_text_view));
        // A single punch's details line joins its title, its job name and its geofence method in
        // upper case.
        assertEquals("In punch with transfer · Job · GPS", text(details, R.id.punch_info));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, screen.getPunchDetailsBottomSheet().getBehaviourState());

        // A tap on an empty spot of the map hides both sheets.
        map.tap(new LatLng(44, -74));
        settle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, screen.getPunchDetailsBottomSheet().getBehaviourState());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, screen.getPunchClusterDetailsBottomSheet().getBehaviourState());
    }

    @Test
    public void j31_knownPlacesShowGpsOverlaysWhenZoomedInAndMyLocation() throws JSONException {
        // Granting location permission lets the map show the user's position; here the map is
        // launched with gps true.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapsActivity maps = open(null, KNOWN_PLACES, true);
        GoogleMap map = map(maps);
        // With no punches, the camera starts out far enough that the two known places cluster into
        // one marker.
        assertEquals(List.of("2 known places"), titles(map));
        GroundOverlay overlay = map.getGroundOverlays().get(0);
        assertEquals(1, map.getGroundOverlays().size());
        // Only HQ uses GPS, so only it gets an overlay. Its width is 200, twice HQ's 100 m radius.
        assertEquals(200f, overlay.getWidth(), 0);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.001);
        here.setLongitude(-75.001);
        // A fix near HQ zooms the camera to 17, which splits the cluster and adds a "Your
        // location" marker.
        shadowOf((LocationManager) maps.getSystemService(LocationManager.class)).simulateLocation(here);
        settle();

        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertEquals(List.of("Known place", "Known place", "Your location"), titles(map));
        assertTrue(overlay.isVisible());

        // Zooming out to 12 hides the overlay again.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45, -75), 12));
        settle();
        assertFalse(overlay.isVisible());
    }

    @Test
    public void gpsKnownPlaceIsADotZoomedInAndMyLocationIsAddedToARecreatedMapView() throws JSONException {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapsActivity maps = open(null, KNOWN_PLACES, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.001);
        here.setLongitude(-75.001);
        GoogleMap map = map(maps);
        // The fix zooms in as in the test above, so the known places are drawn as separate
        // markers.
        simulate(maps, here);
        // Zoomed in on the markers the clustering drew, before the delayed overlay refresh.
        assertTrue(iconWidth(map, "Known place", 45.0) < iconWidth(map, "Known place", 45.5));

        FragmentManager children = screen(maps).getChildFragmentManager();
        Fragment mapFragment = children.findFragmentById(R.id.map_fragment_container);
        // Detaching and re-attaching the map fragment recreates its view and its map.
        children.beginTransaction().detach(mapFragment).commitNow();
        children.beginTransaction().attach(mapFragment).commitNow();
        settle();
        simulate(maps, here);
        // A later fix still adds "Your location" to the recreated map.
        assertTrue(titles(map(maps)).contains("Your location"));
    }

    @Test
    public void locationPermissionDeniedShowsAToast() throws JSONException {
        MapsActivity maps = open(null, KNOWN_PLACES, false);

        // No permission was granted, so the activity asked for it; answering that request with
        // both denied shows the toast.
        int request = shadowOf(maps).getLastRequestedPermission().requestCode;
        maps.onRequestPermissionsResult(request, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(maps.getString(R.string.location_permissions_not_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReportWithNoLocatedPunchInTimecardModeLeavesTheCamera() throws JSONException {
        MapsActivity maps = open(USERS, null, false);
        GoogleMap map = map(maps);
        float zoom = map.getCameraPosition().zoom;

        // Replaces the screen's data with a report that holds no located punch and no known place.
        screen(maps).getViewModel().setLocationData(new LocationData(null, new User[0], new KnownPlace[0]));
        settle();

        // The camera keeps its zoom, while the markers are all removed.
        assertEquals(zoom, map.getCameraPosition().zoom, 0);
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void aClusterLikeTheSelectedOneIsNotDrawnEnlarged() throws JSONException {
        // Four out punches in two pairs, each pair about 14 m apart, at 45.0 and at 45.2: two
        // clusters with the same title.
        String outs = json("{'users':[{'userID':1,'fullName':'Ann','inPunches':[],'outPunches':[" + punch(1, "45.0,-75.0", "", "") + ","
                + punch(2, "45.0001,-75.0001", "", "") + "," + punch(3, "45.2,-75.2", "", "") + "," + punch(4, "45.2001,-75.2001", "", "") + "]}]}");
        MapsActivity maps = open(outs, null, false);
        GoogleMap map = map(maps);

        // Selects the cluster at 45.0.
        map.tap(marker(map, "2 out punches", 45.0));
        settle();
        // A slight zoom redraws both clusters, then clears the selection.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, map.getCameraPosition().zoom + 0.1f));
        settle();

        // After the redraw the two look alike, so both are drawn at the same size.
        assertEquals(iconWidth(map, "2 out punches", 45.0), iconWidth(map, "2 out punches", 45.2));
    }

    @Test
    public void aTouchOnTheListUnderATopBarIsLeftToTheList() throws JSONException {
        MapsActivity maps = open(USERS, null, false);
        PunchMapFragment screen = screen(maps);
        // The sheets sit 100 px below the screen top, as under a status bar.
        screen.requireView().setPadding(0, 100, 0, 0);
        // Opens the punch list sheet so its list has a place on screen.
        screen.getBottomSheetButton().performClick();
        settle();
        BottomSheetView sheet = screen.getPunchListBottomSheet();
        RelativeLayout sheetLayout = sheet.getBottomSheetRelativeLayout();
        CoordinatorLayout parent = (CoordinatorLayout) sheetLayout.getParent();
        int[] list = new int[2];
        int[] origin = new int[2];
        sheet.getBottomSheetRecycler().getLocationOnScreen(list);
        parent.getLocationOnScreen(origin);

        // While the sheet settles, a touch the behavior does not leave to the list grabs the sheet.
        sheet.setBehaviourState(BottomSheetBehavior.STATE_HIDDEN);
        // A touch 10 px inside the list's top-left corner, in screen coordinates.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list[0] + 10, list[1] + 10, 0);
        // Moved into the parent's coordinates, which are the ones the behavior reads.
        down.offsetLocation(-origin[0], -origin[1]);
        // The behavior does not take the touch, so the list gets it.
        assertFalse(BottomSheetBehavior.from(sheetLayout).onInterceptTouchEvent(parent, sheetLayout, down));
    }

    @Test
    public void aSheetShowsItsListAgainAfterItsDetails() throws JSONException {
        MapsActivity maps = open(USERS, null, false);
        BottomSheetView sheet = screen(maps).getPunchDetailsBottomSheet();

        // The details sheet switches to showing the cluster list, and its list becomes visible.
        sheet.showAdapterList(screen(maps).getClusterAdapter(), false);

        assertEquals(View.VISIBLE, sheet.getBottomSheetRecycler().getVisibility());
    }

    @Test
    public void aClosedScreenLeavesNoBackStackListenerBehind() throws Exception {
        MapsActivity maps = open(USERS, null, false);
        FragmentManager fragments = maps.getSupportFragmentManager();

        // Popping the back stack closes the screen.
        fragments.popBackStackImmediate();

        // The FragmentManager's listener list is private and read by reflection; an empty list
        // means the closed screen removed its listener.
        Field listeners = FragmentManager.class.getDeclaredField("mBackStackChangeListeners");
        listeners.setAccessible(true);
        assertTrue(((List<?>) listeners.get(fragments)).isEmpty());
    }

    @Test
    public void j32_listButtonTogglesThePunchListAndAnnouncesIt() throws JSONException {
        MapsActivity maps = open(USERS, null, false);
        PunchMapFragment screen = screen(maps);

        // The first click shows the list sheet collapsed, and the button changes its text; the
        // second click hides it again.
        screen.getBottomSheetButton().performClick();
        settle();
        assertEquals("Hide list", screen.getBottomSheetButton().getText().toString());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, screen.getPunchListBottomSheet().getBehaviourState());
        assertEquals("5 punches", announced(screen.getPunchListBottomSheet()));

        screen.getBottomSheetButton().performClick();
        settle();
        assertEquals("Show list", screen.getBottomSheetButton().getText().toString());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, screen.getPunchListBottomSheet().getBehaviourState());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void j32_aTabletInLandscapeShowsTheListInTheSideSheet() throws JSONException {
        MapsActivity maps = open(USERS, null, false);
        PunchMapFragment screen = screen(maps);

        screen.getBottomSheetButton().performClick();
        settle();

        assertEquals(View.VISIBLE, screen.getSideSheetContainer().getVisibility());
        assertEquals(View.GONE, screen.getPunchListBottomSheet().getVisibility());
        assertEquals(5, screen.getSideSheetRecycler().getAdapter().getItemCount());
    }

    @Test
    public void j33_filterWithExceptionsAndNoPointsOfInterestRefiltersMapListAndLegend() throws JSONException {
        MapsActivity maps = open(USERS, null, false);
        PunchMapFragment screen = screen(maps);
        GoogleMap map = map(maps);
        // The map starts with no custom style.
        assertNull(map.getMapStyle());

        screen.getFilterIcon().performClick();
        idle();
        View dialog = maps.getSupportFragmentManager().findFragmentByTag("filter_dialog").requireView();
        // Shows only punches with exceptions and turns points of interest off.
        dialog.findViewById(R.id.punches_with_exceptions).performClick();
        dialog.findViewById(R.id.points_of_interest).performClick();
        dialog.findViewById(R.id.apply_button).performClick();
        settle();

        assertNull(maps.getSupportFragmentManager().findFragmentByTag("filter_dialog"));
        // Of Bob's two punches with an exception, only the one at B has a location, so one marker
        // and one list row remain. Hiding points of interest gives the map a style, and the filter
        // icon changes to mark a changed filter.
        assertEquals(List.of("Out punch"), titles(map));
        assertEquals(1, screen.getPunchAdapter().getItemCount());
        assertNotNull(map.getMapStyle());
        assertEquals(R.drawable.punchmap_icon_filter_changed,
                shadowOf(screen.getFilterIcon().getCompoundDrawablesRelative()[1]).getCreatedFromResId());
        screen.getLegendBtn().performClick();
        idle();
        View legend = maps.getSupportFragmentManager().findFragmentByTag("legend_dialog").requireView();
        // The legend counts the punches shown out of all that match the filter: 1 of 2.
        assertEquals("1 of 2 punches", text(legend, R.id.punches_text_view));
    }

    @Test
    public void aFilterThatLeavesNothingEmptiesMapAndListAndCancelKeepsThem() throws JSONException {
        MapsActivity maps = open(USERS, null, false);
        PunchMapFragment screen = screen(maps);
        // Cancel runs first and must leave all five punches; apply runs second with the same boxes
        // unticked.
        for (int button : new int[] {R.id.cancel_button, R.id.apply_button}) {
            assertEquals(5, screen.getPunchAdapter().getItemCount());
            screen.getFilterIcon().performClick();
            idle();
            View dialog = maps.getSupportFragmentManager().findFragmentByTag("filter_dialog").requireView();
            // Unticks both in and out punches, so nothing is left to show.
            for (int box : new int[] {R.id.in_punches, R.id.out_punches}) {
                dialog.findViewById(box).setPressed(true);
                dialog.findViewById(box).performClick();
            }
            dialog.findViewById(button).performClick();
            settle();
            assertNull(maps.getSupportFragmentManager().findFragmentByTag("filter_dialog"));
        }

        // After apply, both the map and the list are empty.
        assertTrue(map(maps).getMarkers().isEmpty());
        assertEquals(0, screen.getPunchAdapter().getItemCount());
    }

    @Test
    public void j34_legendShowsPeriodUsersAndCountsAndCloseLeavesTheScreen() throws JSONException {
        MapsActivity maps = open(USERS, null, false);
        PunchMapFragment screen = screen(maps);

        screen.getLegendBtn().performClick();
        idle();
        View legend = maps.getSupportFragmentManager().findFragmentByTag("legend_dialog").requireView();
        assertEquals("Week 12", text(legend, R.id.timeframe_text_view));
        // The count of selected employees, and the punches shown out of all punches: 5 of the 6,
        // the sixth having no location.
        assertEquals("2", text(legend, R.id.selected_employees_text_view));
        assertEquals("5 of 6 punches", text(legend, R.id.punches_text_view));

        // Closing the legend dismisses only the dialog; the activity stays open.
        legend.findViewById(R.id.close_button).performClick();
        idle();
        assertNull(maps.getSupportFragmentManager().findFragmentByTag("legend_dialog"));
        assertFalse(maps.isFinishing());

        // The screen's close button finishes the activity and removes the cached data for "7".
        screen.getCloseBtn().performClick();
        idle();
        assertTrue(maps.isFinishing());
        assertNull(PunchCache.getPunch("7"));
    }
}
