/*
 * Drives the DatabaseAccess plugin the way the web front end does, through PluginTestSupport.exec
 * with the setStringValues and getStringValues jobs, and checks each JSON answer's status, msg and
 * value fields. Every job takes a two-item array: a command name, then a value or a criterion.
 * Each test starts its own MainActivity. Per-user commands only work once a CURRENT_SESSION has
 * been set, so most tests set one first. Offline punch times are measured on Robolectric's
 * main-looper clock, which passTime advances. The last tests read the database key straight from
 * BaseDatabaseHelper and query the TokenProvider content provider through a ContentResolver.
 */
package com.pelviza.dimensions.enterprise.data;

import static com.pelviza.dimensions.enterprise.PluginTestSupport.exec;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.pelviza.dimensions.enterprise.BuildConfig;
import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.message.AppLaunchMessage;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Base64;

/** The DatabaseAccess plugin's jobs as the web front end calls them, and the TokenProvider. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAccessTest {
    /**
     * Plugin name passed to exec on every call.
     */
    private static final String PLUGIN = "DatabaseAccess";
    private MainActivity activity;

    @Before
    public void start() {
        // A fresh activity for each test, then an empty CURRENT_SESSION write whose answer is not
        // checked.
        activity = startMain();
        set("CURRENT_SESSION", "");
    }

    /**
     * Builds the session JSON that CURRENT_SESSION accepts. The url is used for both serverUrl and
     * fullURL, and mobileExtras.k holds the user name so a test can tell which session came back.
     * The fixed serverTime of 1_700_000_000 is the login time that offline punch times are
     * measured from. serverTime is put last, which lets a test cut it out of the string with
     * replace.
     */
    static String session(String url, String user, String personId) throws JSONException {
        return new JSONObject().put("userName", user).put("personName", "Person " + user).put("serverUrl", url)
                .put("personId", personId).put("offlineUser", false).put("fullURL", url)
                .put("mobileExtras", new JSONObject().put("k", user)).put("serverTime", 1_700_000_000L).toString();
    }

    /**
     * Returns the plugin's whole JSON answer, so callers can check either status or msg.
     */
    private JSONObject set(String command, String value) {
        return exec(activity, PLUGIN, "setStringValues", new JSONArray().put(command).put(value)).json();
    }

    private JSONObject get(String command, String criterion) {
        return exec(activity, PLUGIN, "getStringValues", new JSONArray().put(command).put(criterion)).json();
    }

    /**
     * Fails with the full answer as its message when status is false, so a failing test shows the
     * plugin's msg; otherwise returns the value string.
     */
    private String value(String command, String criterion) throws JSONException {
        JSONObject answer = get(command, criterion);
        assertTrue(answer.toString(), answer.getBoolean("status"));
        return answer.getString("value");
    }

    private static void passTime(int seconds) {
        // In Robolectric's paused looper, idling the main looper for a duration also moves
        // SystemClock forward, so the plugin sees that much uptime pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void sessionIsSetReadAndCleared() throws JSONException {
        assertTrue(set("CURRENT_SESSION", session("https://a.example", "anna", "11")).getBoolean("status"));
        // A second session on another server becomes the current one, and both servers stay on
        // record.
        assertTrue(set("CURRENT_SESSION", session("https://b.example", "ben", "22")).getBoolean("status"));

        JSONObject current = new JSONObject(value("CURRENT_SESSION", ""));
        assertEquals("https://b.example", current.getString("serverUrl"));
        assertEquals("ben", current.getString("userName"));
        assertEquals("22", current.getString("personId"));
        assertEquals("ben", current.getJSONObject("mobileExtras").getString("k"));
        JSONArray servers = new JSONArray(value("GET_ALL_SERVER_URLS", ""));
        assertEquals(2, servers.length());
        // Servers are listed in the order their sessions were saved, so a.example comes first.
        assertEquals("https://a.example", servers.getJSONObject(0).getString("serverUrl"));
        // The criterion is itself JSON: it names the server whose users are wanted and a dataType.
        JSONArray users = new JSONArray(value("GET_ALL_USERNAMES", "{\"serverUrl\":\"https://a.example\",\"dataType\":\"ALL_USERNAMES\"}"));
        assertEquals(1, users.length());
        assertEquals("anna", users.getJSONObject(0).getString("userName"));

        // Setting "{}" clears the session, so the read that follows fails.
        assertTrue(set("CURRENT_SESSION", "{}").getBoolean("status"));
        assertFalse(get("CURRENT_SESSION", "").getBoolean("status"));
    }

    @Test
    public void refusesBadInput() throws JSONException {
        // Text that is not JSON and a session with only userName are both refused with the same
        // msg.
        assertEquals("save failed", set("CURRENT_SESSION", "not json").getString("msg"));
        assertEquals("save failed", set("CURRENT_SESSION", "{\"userName\":\"x\"}").getString("msg"));
        // Read-only commands refuse set and write-only commands refuse get, each with a msg naming
        // the command. An unknown command also fails, and its answer has no command field.
        assertEquals("cannot set with GET_ALL_SERVER_URLS", set("GET_ALL_SERVER_URLS", "x").getString("msg"));
        assertEquals("cannot get with SAVE_OFFLINE_PUNCH", get("SAVE_OFFLINE_PUNCH", "").getString("msg"));
        JSONObject unknown = get("NO_SUCH_COMMAND", "");
        assertFalse(unknown.getBoolean("status"));
        assertFalse(unknown.has("command"));
        assertFalse(set("OFFLINE_PUNCH_ALLOW_REMINDERS", "true").getBoolean("status"));
        assertFalse(get("OFFLINE_PUNCH_ALLOW_REMINDERS", "").getBoolean("status"));
    }

    @Test
    public void perUserValuesNeedASession() throws JSONException {
        // With no session, per-user values can be neither written nor read.
        assertFalse(set("FACP", "facp").getBoolean("status"));
        assertFalse(get("MRU", "").getBoolean("status"));

        set("CURRENT_SESSION", session("https://c.example", "carl", "33"));
        // A 3000-character value of 'f' checks that a long per-user value is stored and read back
        // whole.
        String facp = new String(new char[3000]).replace('\0', 'f');
        for (String[] pair : new String[][] {{"FACP", facp}, {"OFFLINE_PATH", "/offline"}, {"MRU", "mru"},
                {"LAST_PUNCH_TS", "1700000000"}}) {
            assertTrue(pair[0], set(pair[0], pair[1]).getBoolean("status"));
        }
        // setStringPropertyValue takes three items: the property kind, its name and its value.
        exec(activity, PLUGIN, "setStringPropertyValue", new JSONArray().put("STRING_PROPERTY").put("color").put("blue"));

        assertEquals(facp, value("FACP", ""));
        // OFFLINE_PATH is read back with the server URL as its criterion.
        assertEquals("/offline", value("OFFLINE_PATH", "https://c.example"));
        assertEquals("mru", value("MRU", ""));
        assertEquals("1700000000", value("LAST_PUNCH_TS", ""));
        assertEquals("blue", exec(activity, PLUGIN, "getStringPropertyValue",
                new JSONArray().put("STRING_PROPERTY").put("color")).json().getString("value"));
        // Writing per-user values leaves the current session as it was.
        assertEquals("https://c.example", new JSONObject(value("CURRENT_SESSION", "")).getString("serverUrl"));
    }

    @Test
    public void globalProperties() throws JSONException {
        exec(activity, PLUGIN, "setStringPropertyValue", new JSONArray().put("GLOBAL_PROPERTY").put("A").put("1"));
        // The EMM_CONFIG global property is what EMM_GET_CONFIG_DICT returns.
        exec(activity, PLUGIN, "setStringPropertyValue", new JSONArray().put("GLOBAL_PROPERTY").put("EMM_CONFIG").put("{\"tenantUrl\":\"t\"}"));
        assertEquals("1", value("GLOBAL_PROPERTY", "A"));
        // The criterion's keys name the properties; their values are ignored. A name that was
        // never set comes back as an empty string.
        JSONObject both = new JSONObject(value("GLOBAL_PROPERTIES", "{\"A\":0,\"B\":0}"));
        assertEquals("1", both.getString("A"));
        assertEquals("", both.getString("B"));
        assertEquals("{\"tenantUrl\":\"t\"}", value("EMM_GET_CONFIG_DICT", ""));

        // A server URL left in the default shared preferences is returned on the first read and
        // its key is then removed there. The second read still gets the same URL, so the value was
        // moved rather than dropped.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("falconUrl", "https://old.example").commit();
        assertEquals("https://old.example", value("GLOBAL_PROPERTY", "GLOBAL_SERVER_URL"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("falconUrl"));
        assertEquals("https://old.example", value("GLOBAL_PROPERTY", "GLOBAL_SERVER_URL"));

        // These global properties come from the build configuration; the build type is
        // upper-cased.
        assertEquals(BuildConfig.VERSION_NAME, value("GLOBAL_PROPERTY", "GLOBAL_APP_VERSION"));
        assertEquals(BuildConfig.BUILD_TYPE.toUpperCase(), value("GLOBAL_PROPERTY", "GLOBAL_BUILD_TYPE"));
        assertEquals(Boolean.toString(BuildConfig.IS_AUTOMATION_BUILD), value("GLOBAL_PROPERTY", "GLOBAL_IS_AUTOMATION"));
    }

    @Test
    public void offlinePunchesAreSavedVerifiedListedAndDeleted() throws JSONException {
        set("CURRENT_SESSION", session("https://d.example", "dora", "44"));
        // punchXferJson is a JSON string nested in the punch JSON, hence the escaped quotes.
        assertTrue(set("SAVE_OFFLINE_PUNCH", "{\"punchXferJson\":\"{\\\"transfer\\\":\\\"t1\\\"}\"}").getBoolean("status"));
        // The first punch is 60 s after login, the second 60 s after it, and the read comes 40 s
        // later: 100 s after the first punch.
        passTime(60);
        set("SAVE_OFFLINE_PUNCH", "{\"punchXferJson\":\"{\\\"transfer\\\":\\\"t2\\\"}\"}");
        passTime(40);

        // The first punch has no uptime since login to go by: it is re-timed against the given server time.
        JSONArray punches = new JSONArray(value("GET_OFFLINE_PUNCHES", "{\"serverTime\":1800000000}"));
        assertEquals(2, punches.length());
        // The first punch is re-timed as the criterion's serverTime minus the 100 s since it was
        // saved: 1_800_000_000 - 100. The second is the login serverTime plus 60 s of uptime:
        // 1_700_000_060.
        assertEquals(1_800_000_000L - 100, punches.getJSONObject(0).getLong("punchTime"));
        assertEquals(1_700_000_060L, punches.getJSONObject(1).getLong("punchTime"));
        assertEquals("yes", punches.getJSONObject(0).getString("punchValid"));
        assertEquals("{\"transfer\":\"t2\"}", punches.getJSONObject(1).getString("punchXferJson"));
        // A later serverTime does not move the first punch again, so its re-timed value is kept
        // after the first read.
        assertEquals(1_800_000_000L - 100, new JSONArray(value("GET_OFFLINE_PUNCHES", "{\"serverTime\":1900000000}"))
                .getJSONObject(0).getLong("punchTime"));

        // GET_ALL_PUNCHES nests punches by server, then by person.
        JSONObject server = new JSONArray(value("GET_ALL_PUNCHES", "")).getJSONObject(0);
        assertEquals("https://d.example", server.getString("serverUrl"));
        assertEquals(2, server.getJSONArray("people").getJSONObject(0).getJSONArray("punches").length());

        // Auto upload reads "true" before anything has been set for this session.
        assertEquals("true", value("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", ""));
        set("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", "false");
        assertEquals("false", value("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", ""));

        // Deleting takes no value and leaves an empty list.
        assertTrue(set("DELETE_OFFLINE_PUNCHES", "").getBoolean("status"));
        assertEquals("[]", value("GET_OFFLINE_PUNCHES", "{\"serverTime\":1800000000}"));
    }

    @Test
    public void withoutServerTimeAtLoginAPunchKeepsItsDeviceTime() throws JSONException {
        set("CURRENT_SESSION", session("https://g.example", "gil", "77").replace(",\"serverTime\":1700000000", ""));
        passTime(60);
        set("SAVE_OFFLINE_PUNCH", "{\"punchXferJson\":\"{}\"}");

        JSONObject punch = new JSONArray(value("GET_OFFLINE_PUNCHES", "{}")).getJSONObject(0);
        // With no login server time, the punch is not verified and keeps the device clock's time,
        // which is later than the fixed 1_700_000_000.
        assertEquals("no", punch.getString("punchValid"));
        assertTrue(punch.getLong("punchTime") > 1_700_000_000L);
    }

    @Test
    public void aLaunchAfterARebootLeavesTheEarlierPunchUnverified() throws JSONException {
        set("CURRENT_SESSION", session("https://f.example", "fay", "66"));
        // The wall-clock time at which the device booted, by the Robolectric clock.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // The first launch message reports a boot time one second off the real one. The second,
        // posted after the punch is saved, reports a boot an hour later, which is read as a
        // reboot.
        WFDUtils.getInstance().postMessage(new AppLaunchMessage(bootTime + 1000, 1000));
        set("SAVE_OFFLINE_PUNCH", "{\"punchXferJson\":\"{}\"}");
        WFDUtils.getInstance().postMessage(new AppLaunchMessage(bootTime + 3_600_000, 1000));
        passTime(40);

        assertEquals("no", new JSONArray(value("GET_OFFLINE_PUNCHES", "{\"serverTime\":1800000000}"))
                .getJSONObject(0).getString("punchValid"));
    }

    @Test
    public void theStoreKeyIsKeptInTheKeystoreAndTheMigrationRecorded() {
        // Clearing the cached key makes loadDbKey go back to storage.
        BaseDatabaseHelper.cachedDbKey = null;
        String key = BaseDatabaseHelper.loadDbKey();
        // The key is Base64 and decodes to at least 16 bytes.
        assertTrue(Base64.getDecoder().decode(key).length >= 16);
        assertTrue(new File(activity.getFilesDir(), "kronosmobile.ks").exists());
        BaseDatabaseHelper.cachedDbKey = null;
        // After the cache is cleared again, the same key is loaded back from the keystore file.
        assertEquals(key, BaseDatabaseHelper.loadDbKey());
        // The migration is recorded in its own shared preferences, keyed by a path that ends in
        // ".servers.v1".
        assertTrue(activity.getSharedPreferences("sqlcipher_migrate_executed", 0).getAll().keySet().stream()
                .anyMatch(path -> path.endsWith(".servers.v1")));
    }

    @Test
    public void tokenProviderReturnsTheStoredAccessToken() {
        set("CURRENT_SESSION", "{\"userName\":\"eve\",\"personName\":\"Eve\",\"serverUrl\":\"https://e.example\","
                + "\"personId\":\"55\",\"offlineUser\":false,\"mobileExtras\":{},\"serverTime\":1700000000}");
        SessionDataManager data = SessionDataManager.getInstance();
        data.setCredentials("tenant1", new OAuthCredentialBean("id", "secret", "key"));
        // An access token is stored for tenant1 and person 55.
        data.saveOAuthTokens(new OAuthTokenBean("access-55", 3600, "refresh"), "tenant1", "55");

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Tenant and person go in the query string of this content URI.
        String base = "content://" + BuildConfig.APPLICATION_ID + ".provider.TokenProvider/tokens";
        try (Cursor cursor = resolver.query(Uri.parse(base + "?tenantId=tenant1&personNum=55"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("access-55", cursor.getString(cursor.getColumnIndex("oauth_access_token")));
        }
        // For a person with no token, the provider still returns a row, holding an empty string.
        try (Cursor cursor = resolver.query(Uri.parse(base + "?tenantId=tenant1&personNum=66"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("", cursor.getString(0));
        }
        // A query without personNum throws IllegalArgumentException, and inserts are refused with
        // OperationNotPermittedException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse(base + "?tenantId=tenant1"), null, null, null, null));
        assertThrows(OperationNotPermittedException.class, () -> resolver.insert(Uri.parse(base), new ContentValues()));
    }
}
