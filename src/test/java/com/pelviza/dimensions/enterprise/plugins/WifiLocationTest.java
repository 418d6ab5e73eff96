/*
 * Drives the WifiLocation plugin under Robolectric. Each test starts MainActivity, fakes the
 * connected network on the shadow WifiManager, calls the plugin's READ action through
 * PluginTestSupport.perform and reads the result it records. The result's value field is itself a
 * JSON string holding status, ssid and bssid, so it is parsed a second time. A read that needs the
 * location permission records nothing until its prompt is answered. The tests answer it by passing
 * the shadow activity's last permission request back to onRequestPermissionsResult.
 */
package com.pelviza.dimensions.enterprise.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

/** READ WIFI_LOC answers the connected network, asking for the location permission through Cordova. */
@RunWith(RobolectricTestRunner.class)
public class WifiLocationTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = PluginTestSupport.startMain();
        // Every test runs on a device that reports Wi-Fi hardware.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
    }

    private void connect(String ssid, String bssid) {
        // A null bssid is passed through as is, and the plugin answers it with
        // wifi-err-no-network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private PluginTestSupport.Recorder readWifi() {
        return PluginTestSupport.perform(activity, "WifiLocation", "READ", "WIFI_LOC", "");
    }

    /** Answers the permission prompt Cordova showed for the plugin and returns the plugin's status value. */
    private JSONObject answerPrompt(PluginTestSupport.Recorder call, int grant) throws Exception {
        // Nothing may be recorded before the prompt is answered, because the read is held until
        // then.
        assertTrue(call.results.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same answer is given for both entries, so one grant or denial covers the whole
        // request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant, grant});
        return new JSONObject(call.json().getString("value"));
    }

    @Test
    public void permissionPromptThenTheNormalisedNetwork() throws Exception {
        connect("office", "A-B-c-01-02-03");
        JSONObject wifi = answerPrompt(readWifi(), PackageManager.PERMISSION_GRANTED);
        assertEquals("ok", wifi.getString("status"));
        assertEquals("office", wifi.getString("ssid"));
        // The BSSID is normalised: dashes become colons and each part becomes two lower-case hex
        // digits, so A-B-c-01-02-03 comes back as 0a:0b:0c:01:02:03.
        assertEquals("0a:0b:0c:01:02:03", wifi.getString("bssid"));
    }

    @Test
    public void aSecondReadWhileThePromptIsOpenWaitsForItsAnswer() throws Exception {
        connect("office", "A-B-c-01-02-03");
        PluginTestSupport.Recorder first = readWifi();
        // This is kept before the second read, because that read's request replaces the last one
        // the shadow records.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        PluginTestSupport.Recorder second = readWifi();
        // The platform answers the second request at once, with empty arrays.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        // The empty answer to the second request must neither complete nor fail the first read.
        assertTrue(first.results.isEmpty());
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Answering the original prompt completes both the first and the second read with the same
        // grant.
        assertEquals("ok", new JSONObject(first.json().getString("value")).getString("status"));
        assertEquals("ok", new JSONObject(second.json().getString("value")).getString("status"));
    }

    @Test
    public void deniedPermissionAndNoNetworkAnswerTheirStatus() throws Exception {
        assertEquals("wifi-err-location-denied",
                answerPrompt(readWifi(), PackageManager.PERMISSION_DENIED).getString("status"));

        // The permission is granted up front, so these reads ask nothing and record their answer
        // at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect("office", null);
        assertEquals("wifi-err-no-network", new JSONObject(readWifi().json().getString("value")).getString("status"));
        // 02:00:00:00:00:00 is the placeholder BSSID Android reports when location is not
        // available to the app, so it counts as a connection without location.
        connect("office", "02:00:00:00:00:00");
        assertEquals("wifi-err-no-location", new JSONObject(readWifi().json().getString("value")).getString("status"));
    }
}
