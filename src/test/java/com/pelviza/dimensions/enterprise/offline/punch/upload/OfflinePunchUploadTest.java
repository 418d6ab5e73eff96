/*
 * Checks the offline punch upload from end to end against a local AppServer. Saving a punch
 * through the DatabaseAccess plugin enqueues unique WorkManager work for the signed-in user, and
 * running that work fetches punch information and imports the punches. Each test first signs a
 * user in by writing CURRENT_SESSION and, when asked, storing OAuth credentials and tokens issued
 * by the server. It then saves punches and inspects the stored WorkSpec. The run helper builds the
 * worker with the app's own worker factory and drives it by hand, so the stored punches, the
 * server's requests and the single notification can be checked after each attempt.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload;

import static com.pelviza.dimensions.enterprise.PluginTestSupport.exec;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.idle;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;
import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.server.AppServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A saved offline punch schedules the upload; the worker sends the punches to the server. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePunchUploadTest {
    /**
     * Realm under which credentials and tokens are stored; the upload must send it as the tenantId
     * query parameter of the fetch request.
     */
    private static final String REALM = "tenant1";
    /**
     * A saved punch whose punchXferJson is itself a JSON string; the imported punch must carry its
     * transfer field t1, so the nested JSON is merged into what is sent.
     */
    private static final String PUNCH = "{\"punchXferJson\":\"{\\\"transfer\\\":\\\"t1\\\"}\"}";
    private static final String FETCH = "/mobileapp/offlinepunchinformation";
    private static final String IMPORT = "/wfc/restcall/v1/timekeeping/punches/import";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server time in epoch seconds, fixed once per test; it goes into the session, sets the token
     * expiry and filters the read of stored punches.
     */
    private final long serverTime = System.currentTimeMillis() / 1000;
    private AppServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server instance, stopped in tearDown, so queued failures and
        // recorded punches start empty.
        server = new AppServer().start();
        activity = startMain();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private JSONObject db(String command, String value) {
        return exec(activity, "DatabaseAccess", "setStringValues", new JSONArray().put(command).put(value)).json();
    }

    /** CURRENT_SESSION for a user of the server; with auth, the realm's OAuth credentials and tokens the server issued (as AUTH stores them). */
    private void signIn(String user, String personNum, boolean auth) throws Exception {
        // The session points both serverUrl and fullURL at the local server, so the worker's
        // requests and the unique work name use its URL.
        db("CURRENT_SESSION", new JSONObject().put("userName", user).put("personName", "Person " + user)
                .put("serverUrl", server.url()).put("fullURL", server.url()).put("personId", personNum)
                .put("offlineUser", false).put("mobileExtras", new JSONObject()).put("serverTime", serverTime).toString());
        if (auth) {
            AppServer.Client client = server.addClient();
            SessionDataManager data = SessionDataManager.getInstance();
            data.setCredentials(REALM, new OAuthCredentialBean(client.id, client.secret, client.appKey));
            // Tokens come from the server's accessToken endpoint for the new client, so the
            // worker's later calls present tokens the server issued.
            try (Response response = new OkHttpClient().newCall(new Request.Builder()
                    .url(server.url() + "accessToken?clientId=" + client.id).build()).execute()) {
                JSONObject tokens = new JSONObject(response.body().string());
                // The absolute expiry is serverTime plus expiresInSeconds, e.g. 1,000 + 3,600 =
                // 4,600, kept in the same seconds scale as the session.
                data.saveOAuthTokens(new OAuthTokenBean(tokens.getString("accessToken"), tokens.getInt("expiresInSeconds"),
                        tokens.getString("refreshToken"), false, serverTime + tokens.getInt("expiresInSeconds")), REALM, personNum);
            }
        }
    }

    private List<WorkInfo> work(String user) throws Exception {
        // Unique work is named by the server URL, an underscore and the user name, so lookups are
        // per user and per server.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(server.url() + "_" + user).get();
    }

    private WorkSpec spec(ExecutorService executor, WorkInfo info) throws Exception {
        // Reads the stored WorkSpec from the WorkManager database on the given executor and blocks
        // for it, to reach the delay, constraints, backoff and input data.
        return executor.submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(info.getId().toString())).get();
    }

    /** Runs the enqueued work once, created by the app's WorkManager configuration, as WorkManager's given attempt. */
    private ListenableWorker.Result run(String user, int attempt) throws Exception {
        WorkInfo info = work(user).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Data input = spec(executor, info).input;
        // The attempt argument becomes the run attempt count, which is how a test poses as a later
        // retry; the same single-thread executor serves as background and task executor.
        WorkerParameters params = new WorkerParameters(info.getId(), input, info.getTags(),
                new WorkerParameters.RuntimeExtras(), attempt, 0, executor, new WorkManagerTaskExecutor(executor), null, null, null);
        // The worker comes from the app's configured WorkerFactory with the default fallback, so
        // it is built the way the app builds it.
        ListenableWorker worker = ((Configuration.Provider) app).getWorkManagerConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(app, OfflinePunchUploadWorker.class.getName(), params);
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        // Polls for up to 60 seconds, idling the main looper between checks so work the worker
        // posts to the main thread can run; without idling the future could not finish.
        long end = System.currentTimeMillis() + 60000;
        while (!result.isDone()) {
            assertTrue("worker did not finish", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    private String notification() {
        // Requires exactly one notification titled Offline punches and returns its text.
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Offline punches", all.get(0).extras.getString(Notification.EXTRA_TITLE));
        return String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private int storedPunches() throws Exception {
        return new JSONArray(exec(activity, "DatabaseAccess", "getStringValues", new JSONArray().put("GET_OFFLINE_PUNCHES")
                .put("{\"serverTime\":" + serverTime + "}")).json().getString("value")).length();
    }

    @Test
    public void savedPunchesAreUploadedAndDeleted() throws Exception {
        signIn("pat", "1001", true);
        // Advances the main looper clock 60 seconds before saving; the expected punch time below
        // is serverTime plus those 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        db("SAVE_OFFLINE_PUNCH", PUNCH);
        db("SAVE_OFFLINE_PUNCH", PUNCH);
        // Two saves still leave one unique work entry for the user.
        List<WorkInfo> infos = work("pat");
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).getTags().contains("UPLOAD_OFFLINE_PUNCHES"));
        WorkSpec spec = spec(Executors.newSingleThreadExecutor(), infos.get(0));
        // The upload waits 30 seconds, needs a connected network and backs off exponentially from
        // 300 seconds between retries.
        assertEquals(30_000, spec.initialDelay);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
        assertEquals(BackoffPolicy.EXPONENTIAL, spec.backoffPolicy);
        assertEquals(300_000, spec.backoffDelayDuration);

        assertEquals(ListenableWorker.Result.success(), run("pat", 0));

        assertEquals(2, server.punches().size());
        // The punch time is sent as local time in America/New_York without an offset.
        String local = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                .format(Instant.ofEpochSecond(serverTime + 60).atZone(ZoneId.of("America/New_York")));
        JSONObject punch = server.punches().get(0);
        assertEquals(local, punch.getString("punchDtm"));
        assertFalse(punch.getBoolean("unverifiedPunchTime"));
        assertEquals("t1", punch.getString("transfer"));
        assertEquals(REALM, server.last(FETCH).getRequestUrl().queryParameter("tenantId"));
        // After success both punches are deleted from the store and the success message is posted.
        assertEquals(0, storedPunches());
        assertEquals("Your offline punches were uploaded.", notification());
        // the released session goes on to its logout on the authentication's thread
        PluginTestSupport.waitFor(() -> server.paths().contains("GET /user/logout"));
    }

    @Test
    public void partialSuccessNamesThePersonWhenSeveralUsersSignedIn() throws Exception {
        signIn("lee", "1002", false);
        signIn("pat", "1001", true);
        db("SAVE_OFFLINE_PUNCH", PUNCH);
        // A 207 answer on import counts as partial success: the work still succeeds and the stored
        // punch is removed, and the message names the person because more than one user has signed
        // in.
        server.failNext(IMPORT, 207);

        assertEquals(ListenableWorker.Result.success(), run("pat", 0));

        assertEquals(0, storedPunches());
        assertEquals("Some offline punches of Person pat could not be uploaded.", notification());
    }

    @Test
    public void failuresAreRetriedUntilTheTenthAttempt() throws Exception {
        signIn("pat", "1001", true);
        db("SAVE_OFFLINE_PUNCH", PUNCH);
        // A server error on the fetch at attempt 0 asks WorkManager to retry, keeping the punch
        // and posting nothing.
        server.failNext(FETCH, 500);
        assertEquals(ListenableWorker.Result.retry(), run("pat", 0));
        assertEquals(1, storedPunches());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        server.failNext(IMPORT, 500);
        // At attempt 10 an import error ends the work as failure, still keeping the punch, and the
        // failure message is posted.
        assertEquals(ListenableWorker.Result.failure(), run("pat", 10));
        assertEquals(1, storedPunches());
        assertEquals("Your offline punches could not be uploaded.", notification());
    }

    @Test
    public void nothingIsScheduledWithoutTokensOrWithAutoUploadOff() throws Exception {
        signIn("pat", "1001", false);
        db("SAVE_OFFLINE_PUNCH", PUNCH);
        assertTrue(work("pat").isEmpty());

        signIn("pat", "1001", true);
        // With auto upload off no work is enqueued; switching it back on enqueues work for the
        // punches already stored.
        db("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", "false");
        db("SAVE_OFFLINE_PUNCH", PUNCH);
        assertTrue(work("pat").isEmpty());
        db("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", "true");
        assertEquals(WorkInfo.State.ENQUEUED, work("pat").get(0).getState());
    }
}
