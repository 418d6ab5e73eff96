/*
 * Runs sign-in, the extended and OIDC auth checks, token clearing and the EMM logout through the
 * app's own plugins and workers, against AppServer. Each test starts a fresh AppServer with one
 * registered client. signIn stores a session through DatabaseAccess, auth sends WRITE AUTH through
 * Utilities, and check sends a READ command. The plugins answer before their network work ends, so
 * each step then polls with waitFor until SessionDataManager or the server's recorded requests
 * show the outcome. Server calls such as tokenLifetime, revoke and failNext set up each case
 * before the app acts.
 */
package com.pelviza.dimensions.enterprise.auth;

import static com.pelviza.dimensions.enterprise.PluginTestSupport.exec;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.idle;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.waitFor;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.perform;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.PluginTestSupport.Recorder;
import com.pelviza.dimensions.enterprise.auth.workers.LogoutProcessorWorker;
import com.pelviza.dimensions.enterprise.broadcastreceiver.LogoutReceiver;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.net.RetryPolicy;
import com.pelviza.dimensions.enterprise.net.StringRequest;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.server.AppServer;
import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sign-in, token checks and clearing through the Utilities plugin, and logout through the logout broadcast, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    /**
     * REALM and PERSON key the stored tokens, as in getOAuthTokens(REALM, PERSON), and PERSON is
     * also the session's personId.
     */
    private static final String REALM = "tenant1";
    private static final String PERSON = "1001";

    private AppServer server;
    private AppServer.Client client;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new server per test means its recorded paths and issued tokens start empty, which the
        // index-based assertions below depend on.
        server = new AppServer().start();
        client = server.addClient();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static SessionDataManager data() {
        return SessionDataManager.getInstance();
    }

    /** MainActivity running with a session on the server for a user allowed extended auth. */
    private void signIn() throws Exception {
        activity = startMain();
        // serverTime is in seconds, and mobileExtras.extendedAuth set to true is what marks this
        // user as allowed extended auth.
        JSONObject session = new JSONObject().put("personName", "Pat Doe").put("userName", "pat")
                .put("serverUrl", server.url()).put("fullURL", server.url()).put("personId", PERSON)
                .put("offlineUser", false).put("serverTime", System.currentTimeMillis() / 1000)
                .put("mobileExtras", new JSONObject().put("extendedAuth", true));
        assertTrue(exec(activity, "DatabaseAccess", "setStringValues",
                new JSONArray().put("CURRENT_SESSION").put(session.toString())).json().getBoolean("status"));
    }

    /** AUTH as the web front end sends it after its login; waits for the session tokens. */
    private JSONObject auth(String csrf) throws Exception {
        // The AUTH value is a JSON string carrying the client credentials the server registered,
        // with hasOIDC false and the CSRF token of the web session.
        JSONObject answer = perform(activity, "Utilities", "WRITE", "AUTH", new JSONObject().put("oauthId", client.id)
                .put("oauthSecret", client.secret).put("developerName", client.appKey).put("hasOIDC", false)
                .put("csrf", csrf).put("realm", REALM).toString()).json();
        // The answer comes back before the token exchange ends, so the method waits until the
        // stored tokens are complete.
        waitFor(() -> data().getOAuthTokens(REALM, PERSON).isComplete());
        return answer;
    }

    /** A READ command whose answer comes later; returns its value. */
    private String check(String action, String value) throws Exception {
        Recorder recorder = perform(activity, "Utilities", "READ", action, value);
        // perform returns before the answer arrives, so this waits for a result before reading its
        // value, "true" or "false".
        waitFor(() -> !recorder.results.isEmpty());
        return recorder.json().getString("value");
    }

    /** The HTTP requests the server received (the /primus web socket runs beside them). */
    private List<String> http() {
        List<String> paths = server.paths();
        paths.remove("GET /primus");
        return paths;
    }

    private String extendedAuth() throws Exception {
        return check("EXTENDED_AUTH_CHECK", server.url());
    }

    @Test
    public void authStoresCredentialsTokensCsrfAndEventConfigurationAndReplaysPendingAction() throws Exception {
        signIn();
        // The CSRF token from webSession is the one auth must store, as checked below.
        String csrf = server.webSession();
        JSONObject payload = new JSONObject().put("mobileGroup", "TIMECARD_APPROVAL")
                .put("actionSelected", new JSONObject().put("name", "approve").put("displayName", "Approve"))
                .put("payloadParams", new JSONObject().put("tenantid", REALM).put("personid", PERSON).put("username", "pat"));
        // These three tokens form a pending notification action; after auth it must be sent to the
        // server and cleared.
        data().putToken("APP_LAUNCH_NOTIFICATION_TITLE", "Timecard");
        data().putToken("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD", payload.toString());
        data().putToken("APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME", "Approve");

        JSONObject answer = auth(csrf);

        assertTrue(answer.toString(), answer.getBoolean("status"));
        assertEquals(client.id, server.last("/accessToken").getRequestUrl().queryParameter("clientId"));
        assertEquals(client.id, data().getRealmCredentials(REALM).getClientId());
        // issuedTokens lists tokens in the order the server issued them; index 0 is the one auth
        // obtained.
        assertEquals(server.issuedTokens().get(0), data().getOAuthTokens(REALM, PERSON).getAccessToken());
        assertEquals(csrf, data().getToken("CSRF_TOKEN"));
        // Event configuration for both groups is fetched after auth, so it is awaited rather than
        // asserted at once.
        waitFor(() -> data().getNotificationEvent("TIMECARD_APPROVAL") != null
                && data().getNotificationEvent("SHIFT_SWAP") != null);
        // Exactly one action reaches the server, the approve choice from the stored payload, and
        // the payload token is emptied so it is not replayed.
        waitFor(() -> server.actions().size() == 1);
        assertEquals("approve", server.actions().get(0).getJSONObject("actionSelected").getString("name"));
        assertEquals("", data().getToken("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD"));
    }

    @Test
    public void extendedAuthLogsInWithTheStoredAccessToken() throws Exception {
        signIn();
        auth(server.webSession());

        assertEquals("true", extendedAuth());

        String login = "POST /api/authentication/oauth/login";
        // subList(1, 3) skips the first recorded request, which auth made, so the check's own
        // requests are capabilities and then login.
        assertEquals(Arrays.asList("GET /mobileapp/capabilities", login), http().subList(1, 3));
        // The Authorization header must equal the raw access token with no prefix, and appKey must
        // be the client's app key.
        assertEquals(server.issuedTokens().get(0), server.last("/api/authentication/oauth/login").getHeader("Authorization"));
        assertEquals(client.appKey, server.last("/api/authentication/oauth/login").getHeader("appKey"));
        // the session it opened answers capabilities with its CSRF token: no new login
        assertEquals("true", extendedAuth());
        assertEquals(1, http().stream().filter(login::equals).count());
    }

    @Test
    public void extendedAuthRefreshesExpiredAndRefusedTokens() throws Exception {
        signIn();
        // A lifetime of 0 makes the token auth receives expire at once; setting 3600 afterwards
        // keeps the refreshed tokens valid.
        server.tokenLifetime(0);
        auth(server.webSession());
        server.tokenLifetime(3600);

        // expired on the device: refreshed before any login
        assertEquals("true", extendedAuth());
        assertEquals(Arrays.asList("GET /mobileapp/capabilities", "POST /api/authentication/access_token",
                "POST /api/authentication/oauth/login"), http().subList(1, 4));
        // Index 1 is the refreshed token, which is now the stored one.
        assertEquals(server.issuedTokens().get(1), data().getOAuthTokens(REALM, PERSON).getAccessToken());

        // refused by the server: login fails, refresh, login again
        server.revoke(server.issuedTokens().get(1));
        // Both steps are needed: ending the sessions makes capabilities ask for a login, and the
        // revocation makes that login fail.
        server.endSessions();
        assertEquals("true", extendedAuth());
        assertEquals(server.issuedTokens().get(2), data().getOAuthTokens(REALM, PERSON).getAccessToken());
    }

    @Test
    public void extendedAuthAnswersFalseWithoutCredentialsOrOnServerError() throws Exception {
        signIn();
        // no realm stored for the server yet
        assertEquals("false", extendedAuth());
        // This uses paths(), not http(), so not even the web socket request was made.
        assertTrue(server.paths().isEmpty());
        // credentials the server doesn't know: no tokens are stored, nothing is sent for the check
        perform(activity, "Utilities", "WRITE", "AUTH", new JSONObject().put("oauthId", "unknown")
                .put("oauthSecret", "secret").put("developerName", "key").put("realm", REALM).toString()).json();
        // The answer to perform comes before the token request, so the check waits until the
        // server has seen it.
        waitFor(() -> server.last("/accessToken") != null);
        assertEquals("false", extendedAuth());
        assertEquals(Arrays.asList("GET /accessToken"), http());

        auth(server.webSession());
        server.revoke(server.issuedTokens().get(0));
        // failNext makes the next refresh answer 503, so the check fails after the access token
        // was refused.
        server.failNext("/api/authentication/access_token", 503);
        assertEquals("false", extendedAuth());
        // the refresh failed: the stored tokens stay
        assertEquals(server.issuedTokens().get(0), data().getOAuthTokens(REALM, PERSON).getAccessToken());
    }

    @Test
    public void oidcAuthCheckConnectsWithAnIssuedCode() throws Exception {
        signIn();
        // oidcCode issues a code for the client, which the check must send as the authcode header.
        String code = server.oidcCode(client);
        String params = new JSONObject().put("oidcServerUrl", server.url()).put("oidcToken", code)
                .put("oidcAppKey", client.appKey).toString();

        assertEquals("true", check("OIDC_AUTH_CHECK", params));
        assertEquals(code, server.last("/api/v1/auth/connect").getHeader("authcode"));
        assertEquals(client.appKey, server.last("/api/v1/auth/connect").getHeader("appKey"));
        // the code was used up; missing parameters send nothing
        assertEquals("false", check("OIDC_AUTH_CHECK", params));
        // received() counts every request; an unchanged count shows that nothing was sent for the
        // call lacking oidcToken and oidcAppKey.
        int requests = server.received().size();
        assertEquals("false", check("OIDC_AUTH_CHECK", new JSONObject().put("oidcServerUrl", server.url()).toString()));
        assertEquals(requests, server.received().size());
    }

    /** The sign-in requests answer once, on the main thread, under the id the request returned: 2xx, 401, no server. */
    @Test
    public void requestsAnswerOnceOnTheMainThreadUnderTheirId() throws Exception {
        signIn();
        // Each expected list has one entry, so a second answer to any request fails the
        // comparison.
        assertEquals(Collections.singletonList("onSuccess sent-id main"), get("/mobileapp/capabilities"));
        assertEquals(Collections.singletonList("onError sent-id main"), get("/user/logout"));
        assertEquals(Collections.singletonList("onError sent-id main"), get("http://localhost:1/"));
    }

    private List<String> get(String url) throws Exception {
        // The lambda returns the id that request.get returned, so answers can write it as sent-id.
        StringRequest request = NetworkFactory.Companion.getInstance().createWebResource(activity, url, null, RetryPolicy.NONE);
        return PluginTestSupport.<String>answers(handler -> request.get(handler, null));
    }

    @Test
    public void clearAllTokensRevokesAndDeletesTokensAndRealm() throws Exception {
        signIn();
        auth(server.webSession());
        // The refresh token is read now because clearing deletes it from the store before
        // isRevoked is checked.
        String refreshToken = data().getOAuthTokens(REALM, PERSON).getRefreshToken();
        // a saved offline punch has its upload enqueued
        exec(activity, "DatabaseAccess", "setStringValues", new JSONArray().put("SAVE_OFFLINE_PUNCH").put("{\"punchXferJson\":\"{}\"}"));
        Callable<WorkInfo.State> upload = () -> WorkManager.getInstance(activity).getWorkInfosForUniqueWork(server.url() + "_pat").get().get(0).getState();
        assertEquals(WorkInfo.State.ENQUEUED, upload.call());

        // CLEAR_ALL_TOKENS answers "true" at once; the revoke, the deletion of tokens and realm,
        // and the cancelled upload follow asynchronously.
        JSONObject answer = perform(activity, "Utilities", "READ", "CLEAR_ALL_TOKENS", server.url()).json();

        assertEquals("true", answer.getString("value"));
        waitFor(() -> server.last("/api/authentication/token/revoke") != null && !data().getOAuthTokens(REALM, PERSON).isComplete()
                && !data().getRealmCredentials(REALM).isValid());
        assertTrue(server.isRevoked(refreshToken));
        waitFor(() -> upload.call() == WorkInfo.State.CANCELLED);
        assertEquals(client.appKey, server.last("/api/authentication/token/revoke").getHeader("appKey"));
    }

    @Test
    public void clearAllTokensDeletesLocalTokensWhenTheRevokeFails() throws Exception {
        signIn();
        auth(server.webSession());
        // Even when the revoke fails with 500, the local tokens and realm credentials are deleted,
        // while the server still counts the token as live.
        server.failNext("/api/authentication/token/revoke", 500);

        perform(activity, "Utilities", "READ", "CLEAR_ALL_TOKENS", server.url()).json();

        waitFor(() -> !data().getOAuthTokens(REALM, PERSON).isComplete() && !data().getRealmCredentials(REALM).isValid());
        assertFalse(server.isRevoked(server.issuedTokens().get(0)));
    }

    @Test
    public void emmLogoutBroadcastDeregistersLogsOutAndClearsTheSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle restrictions = new Bundle();
        // The appLogoutIntent restriction names the broadcast action that the app takes as an EMM
        // logout.
        restrictions.putString("appLogoutIntent", "com.example.emm.LOGOUT");
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        signIn();
        auth(server.webSession());
        // The extended check opens a server session, counted in liveSessions, which the logout
        // must end.
        assertEquals("true", extendedAuth());
        int sessions = server.liveSessions();

        context.sendBroadcast(new Intent("com.example.emm.LOGOUT"));
        // Idling delivers the broadcast, whose receiver enqueues the logout as unique work that
        // stays ENQUEUED here.
        idle();
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(LogoutReceiver.WORK_NAME).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // run as WorkManager runs it once a network is connected, through the app's configuration
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // WorkerParameters are built by hand with the work's id and tags, using one single-thread
        // executor for both executor slots.
        WorkerParameters params = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, executor, new WorkManagerTaskExecutor(executor), null, null, null);
        // The worker comes from the app's own WorkerFactory, falling back to the default, so it is
        // built as the app would build it.
        ListenableFuture<ListenableWorker.Result> result = ((Configuration.Provider) context).getWorkManagerConfiguration()
                .getWorkerFactory().createWorkerWithDefaultFallback(context, LogoutProcessorWorker.class.getName(), params).startWork();
        waitFor(result::isDone);

        // containsAll ignores order and extra requests; all three of these must have been sent.
        assertTrue(server.paths().containsAll(Arrays.asList("POST /api/authentication/token/revoke",
                "GET /user/logout", "GET /sso/loggedout")));
        waitFor(() -> !data().getOAuthTokens(REALM, PERSON).isComplete());
        // the sessions-logout step is served on port 80 (every machine here runs as root)
        assertTrue(server.logoutPortServed());
        assertTrue(server.paths().contains("POST /authn/json/sessions"));
        assertEquals(sessions - 1, server.liveSessions());
        assertEquals(ListenableWorker.Result.success(), result.get());
        assertNull(data().getSession().getUrl());
    }
}
