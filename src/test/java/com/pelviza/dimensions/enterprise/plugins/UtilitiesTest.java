/*
 * Exercises the Utilities plugin's performCommand READ and WRITE commands on a running
 * MainActivity, with a session written through DatabaseAccess where a command needs one. The tests
 * cover device info, the secure app header taken from the AUTHN_TOKEN cookie, the one-time push
 * payload and the notification opt-in state. They also cover the encrypted trace with its passcode
 * dialog and share intent, the settings and automation commands, and the answer to unknown or
 * wrongly directed commands. Each command answers with JSON holding a status flag and either a
 * value or a msg.
 */
package com.pelviza.dimensions.enterprise.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.callbacks.Encryptor;
import com.pelviza.dimensions.enterprise.callbacks.ServiceLocator;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.security.AesGcmCipher;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

/** The Utilities plugin's "performCommand" reads and writes, from a running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Each test gets a new MainActivity; session, cookies and tokens are set inside the tests
        // that need them.
        activity = PluginTestSupport.startMain();
    }

    private JSONObject read(String action, String value) {
        return PluginTestSupport.perform(activity, "Utilities", "READ", action, value).json();
    }

    private JSONObject write(String action, String value) {
        return PluginTestSupport.perform(activity, "Utilities", "WRITE", action, value).json();
    }

    /**
     * Writes CURRENT_SESSION as an object through setObjectValues for user ann and person 42, with
     * no serverTime.
     */
    public static void startSession(MainActivity activity) {
        PluginTestSupport.exec(activity, "DatabaseAccess", "setObjectValues", new JSONArray().put("CURRENT_SESSION")
                .put("{\"userName\":\"ann\",\"personName\":\"Ann\",\"serverUrl\":\"https://wfd.example\","
                        + "\"personId\":\"42\",\"offlineUser\":false,\"mobileExtras\":{}}"));
    }

    @Test
    public void deviceInfoNeedsASession() throws Exception {
        // Before any session exists, DEVICE_INFO fails with a msg instead of a value.
        JSONObject none = read("DEVICE_INFO", "");
        assertFalse(none.getBoolean("status"));
        assertEquals("read failed, no session", none.getString("msg"));

        startSession(activity);
        // The value is itself a JSON string carrying the session's personId and the device
        // description and permissions.
        JSONObject info = new JSONObject(read("DEVICE_INFO", "").getString("value"));
        assertEquals("42", info.getString("personId"));
        assertEquals("ANDROID", info.getString("mobileDeviceType"));
        assertFalse(info.getString("appInstanceId").isEmpty());
        JSONObject description = info.getJSONObject("mobileDevice").getJSONObject("description");
        assertEquals("2.07.00.0027", description.getString("appVersion"));
        assertFalse(description.getBoolean("isEMMManaged"));
        assertFalse(description.getBoolean("appReviewRequested"));
        assertTrue(info.getJSONObject("mobileDevice").getJSONObject("permissions").has("push"));
    }

    /**
     * Pads the JSON with spaces to a length that is a multiple of 3, so standard Base64 yields no
     * '=' padding; e.g. the 14-character header becomes 15 characters and encodes to 20. Trailing
     * spaces leave the JSON parseable.
     */
    private static String base64(String json) {
        while (json.length() % 3 != 0) {
            json += " ";
        }
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void secureHeaderComesFromTheAuthnTokenCookie() throws Exception {
        // An empty URL and a URL with no token cookie both fail; the empty one also answers an
        // empty value.
        JSONObject empty = read("SECURE_APP_HEADER", "");
        assertFalse(empty.getBoolean("status"));
        assertEquals("", empty.getString("value"));
        assertFalse(read("SECURE_APP_HEADER", "https://nocookie.example").getBoolean("status"));

        // The app's cookie store (the WebView's cookies, where the sign-in leaves the token).
        HttpUrl server = HttpUrl.get("https://wfd.example/");
        // The token has three dot-separated parts whose middle part carries iat and exp; the
        // cookie is saved for that server, so a READ for its URL finds it.
        NetworkFactory.Companion.getInstance().getCookieStore().saveFromResponse(server, List.of(Cookie.parse(server,
                "AUTHN_TOKEN=" + base64("{\"alg\":\"none\"}") + "." + base64("{\"iat\":1700000000,\"exp\":1700003600}") + ".sig")));
        JSONObject header = read("SECURE_APP_HEADER", "https://wfd.example");
        assertTrue(header.getBoolean("status"));
        assertFalse(header.getString("value").isEmpty());
        // The header is also kept as the stored header of the network factory's secure header, and
        // the session server is marked as allowed.
        assertEquals(header.getString("value"), NetworkFactory.Companion.getInstance()
                .createSecureHeader(ServiceLocator.getLogger(), "").getStoredHeader());
        assertEquals("true", SessionDataManager.getInstance().getToken("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER"));
        // With extras, the header carries the given app instance id and organizational-device flag.
        JSONObject extras = read("SECURE_APP_HEADER_WITH_EXTRAS",
                "{\"url\":\"https://wfd.example\",\"isOrganizationDevice\":true,\"appInstanceId\":\"app-7\"}");
        assertTrue(extras.getBoolean("status"));
        AesGcmCipher cipher = new AesGcmCipher();
        // The extras value decrypts with AesGcmCipher using the token's iat, as text expanded to
        // 32 key bytes, and its exp expanded to 12 IV bytes, giving the instance id, organization
        // flag and OS joined by double colons.
        assertEquals("AppInstanceGuid:app-7::IsOrganizationalDevice:true::DeviceOS:android", cipher.decryptToString(
                extras.getString("value"), cipher.expandToByteSize("1700000000", 32), cipher.expandToByteSize("1700003600", 12)));

        // A JWT's parts are in the URL-safe alphabet, unpadded ("_" here).
        HttpUrl jwt = HttpUrl.get("https://jwt.example/");
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        NetworkFactory.Companion.getInstance().getCookieStore().saveFromResponse(jwt, List.of(Cookie.parse(jwt, "AUTHN_TOKEN="
                + url.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + url.encodeToString(
                "{\"iat\":1700000000,\"exp\":1700003600,\"sub\":\"?>?\"}".getBytes(StandardCharsets.UTF_8)) + ".sig")));
        // Reading the header succeeds for a token encoded this way too.
        assertTrue(read("SECURE_APP_HEADER", "https://jwt.example").getBoolean("status"));
    }

    @Test
    public void pushPayloadIsReadOnce() throws Exception {
        // The first read returns the stored payload and the second an empty value, so reading
        // consumes it.
        SessionDataManager.getInstance().putToken("NOTIFICATION_ACTION_PAYLOAD", "{\"goto\":\"timecard\"}");
        assertEquals("{\"goto\":\"timecard\"}", read("PUSH_PAYLOAD", "").getString("value"));
        assertEquals("", read("PUSH_PAYLOAD", "").getString("value"));
    }

    @Test
    public void optInDialogFollowsThePermissionAndPrimerCount() throws Exception {
        // Notifications are disabled, so the permission reads NOT_ALLOWED and the dialog may be
        // shown.
        shadowOf(activity.getApplicationContext().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        startSession(activity);
        SessionDataManager store = SessionDataManager.getInstance();
        store.setPushNotificationPrimerCount(5);
        JSONObject optIn = new JSONObject(read("CAN_SHOW_OPTIN_DIALOG", "").getString("value"));
        assertEquals(5, optIn.getInt("notificationOptinCounter"));
        assertEquals("NOT_ALLOWED", optIn.getString("currentPermissionSetting"));
        assertEquals("true", optIn.getString("canShowOptinDialog"));
        // Reading the opt-in state reports the primer count as it was, 5, and then stores 6.
        assertEquals(6, store.getPushNotificationPrimerCount());

        // APP_PAUSE refreshes the stored notification permission from the system: false while
        // disabled, true after re-enabling.
        assertTrue(read("APP_PAUSE", "").getBoolean("status"));
        assertFalse(store.hasNotificationPermission());
        shadowOf(activity.getApplicationContext().getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        read("APP_PAUSE", "");
        assertTrue(store.hasNotificationPermission());
    }

    private String menu() throws Exception {
        return read("GET_TRACE_MENU_OPTIONS", "").getString("value");
    }

    @Test
    public void traceIsStartedWithAPasscodeEncryptedAndShared() throws Exception {
        // With no trace running only START_TRACE is offered, and the offline punch menu offers
        // AUTO_UPLOAD.
        assertEquals("[\"START_TRACE\"]", menu());
        assertEquals("[\"AUTO_UPLOAD\"]", read("GET_OFFLINE_PUNCH_MENU_OPTIONS", "").getString("value"));

        PluginTestSupport.Recorder start = PluginTestSupport.perform(activity, "Utilities", "WRITE", "START_TRACE", "");
        // START_TRACE opens an androidx AlertDialog asking for a passcode; the call answers only
        // once a passcode is accepted.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText passcode = findEditText(dialog.getWindow().getDecorView());
        passcode.setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A 2-digit passcode is rejected with a toast, the dialog stays open and no answer is
        // sent.
        assertEquals("The passcode must have at least 4 digits.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(start.results.isEmpty());
        passcode.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the answer for the accepted passcode post before it is checked.
        PluginTestSupport.idle();
        assertFalse(dialog.isShowing());
        assertTrue(start.json().getBoolean("status"));
        assertEquals("[\"STOP_TRACE\",\"SHARE_TRACE\"]", menu());

        // A CORDOVA_LOG_WRITE value with an ERROR: prefix is logged as CordovaPlugin::: with an
        // extra colon, while plain text gets CordovaPlugin::.
        write("CORDOVA_LOG_WRITE", "ERROR:web view failed");
        assertTrue(write("CORDOVA_LOG_WRITE", "page loaded").getBoolean("status"));
        // A session written while tracing is logged with its string values masked: an empty
        // userName appears as *** and Pat as Pat***.
        PluginTestSupport.exec(activity, "DatabaseAccess", "setStringValues", new JSONArray().put("CURRENT_SESSION")
                .put("{\"userName\":\"\",\"personName\":\"Pat\"}"));
        List<String> lines = Files.readAllLines(Paths.get(ServiceLocator.getLogger().getTraceFilePath()));
        // The trace file's first line is the Base64 value Encryptor takes with the passcode, the
        // second the IV, and every later line one encrypted entry; no line holds the logged text
        // in plain.
        Encryptor encryptor = new Encryptor("1234", Encryptor.decodeBase64(lines.get(0)));
        byte[] iv = Encryptor.decodeBase64(lines.get(1));
        StringBuilder text = new StringBuilder();
        for (String line : lines.subList(2, lines.size())) {
            assertFalse(line.contains("web view failed"));
            text.append(encryptor.decrypt(line, iv));
        }
        assertTrue(text.toString().contains("CordovaPlugin:::web view failed"));
        assertTrue(text.toString().contains("CordovaPlugin::page loaded"));
        assertTrue(text.toString().contains("value={\"userName\":\"***\",\"personName\":\"Pat***\"}"));

        write("STOP_TRACE", "");
        // After stopping, the menu offers starting again and sharing the recorded trace.
        assertEquals("[\"START_TRACE\",\"SHARE_TRACE\"]", menu());
        write("SHARE_TRACE", "");
        // Sharing starts a chooser wrapping an ACTION_SEND whose stream URI has the app's log
        // provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelviza.dimensions.enterprise.log.provider", stream.getAuthority());
    }

    /**
     * Searches the view tree depth-first and returns the first EditText found, or null if there is
     * none; it reaches the dialog's passcode field.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsAutomationAndUnknownCommands() throws Exception {
        // NAVIGATE_TO_SYSTEM_SETTINGS opens the app's notification settings for this package.
        assertTrue(write("NAVIGATE_TO_SYSTEM_SETTINGS", "").getBoolean("status"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The AUTOMATION command READ_APP_ID answers an empty value here.
        assertEquals("", write("AUTOMATION", "{\"autocmd\":\"READ_APP_ID\"}").getString("value"));

        JSONObject unknown = read("NO_SUCH_COMMAND", "");
        assertFalse(unknown.getBoolean("status"));
        assertEquals("Wrong command arguments", unknown.getString("msg"));
        // An unknown command and a READ command sent as WRITE get the same msg.
        assertEquals("Wrong command arguments", PluginTestSupport.perform(activity, "Utilities", "WRITE", "DEVICE_INFO", "")
                .json().getString("msg"));
    }
}
