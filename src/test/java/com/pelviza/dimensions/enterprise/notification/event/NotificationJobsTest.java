/*
 * Robolectric tests that drive push and local notifications end to end against an in-process
 * AppServer. Setup starts the server and MainActivity, stores a session through the DatabaseAccess
 * plugin, and sends AUTH through Utilities; it then waits until OAuth tokens are complete and the
 * TIMECARD_APPROVAL and SHIFT_SWAP event configuration is stored. Each test injects a push into
 * the messaging service, finds the posted notification by title in the shadow NotificationManager,
 * and fires its pending intents. It then checks what the server recorded and what the app stored.
 * The server, the activity and the SessionDataManager singleton are shared by all helpers within
 * one test.
 */
package com.pelviza.dimensions.enterprise.notification.event;

import static com.pelviza.dimensions.enterprise.PluginTestSupport.exec;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.idle;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.waitFor;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.perform;
import static com.pelviza.dimensions.enterprise.PluginTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.fcm.WFDFirebaseMessagingService;
import com.pelviza.dimensions.enterprise.net.InputStreamRequest;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.notification.NotificationUtils;
import com.pelviza.dimensions.enterprise.server.AppServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Push registration, incoming push, actions, taps and local notifications from their starts (Utilities, the messaging service, the receiver's broadcasts, the service's work) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Prepended to intent action and extra names, so PREFIX + "ACTION_PAYLOAD" must match the name
     * the app code writes.
     */
    private static final String PREFIX = "com.pelviza.dimensions.enterprise.";
    /**
     * Sent as the AUTH realm and as every push's tenantid, and used again when looking up OAuth
     * tokens.
     */
    private static final String REALM = "tenant1";
    /**
     * The signed-in person; pushes addressed to any other id, such as 2002, model a message for
     * someone else.
     */
    private static final String PERSON = "1001";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Replaced in every setUp and stopped in stop(), so recorded paths, tokens and actions belong
     * to the current test only.
     */
    private AppServer server;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        // A fresh server per test is why assertions can take server.actions().get(0) as this
        // test's action.
        server = new AppServer().start();
        activity = startMain();
        // Both serverUrl and fullURL point at the local server, so every request the app derives
        // from the session reaches it.
        JSONObject session = new JSONObject().put("personName", "Pat Doe").put("userName", "pat")
                .put("serverUrl", server.url()).put("fullURL", server.url()).put("personId", PERSON)
                .put("offlineUser", false).put("mobileExtras", new JSONObject());
        // The session must be stored before AUTH runs; asserting the returned status makes setup
        // fail at this step if the write is refused.
        assertTrue(exec(activity, "DatabaseAccess", "setStringValues", new JSONArray().put("CURRENT_SESSION").put(session.toString()))
                .json().getBoolean("status"));
        // The server's web session value is passed as the csrf field of AUTH.
        auth(server.webSession());
        // AUTH fetched and stored the event configuration over /primus
        waitFor(() -> "TIMECARD_APPROVAL".equals(data().getNotificationEvent("TIMECARD_APPROVAL").getMobileGroup())
                && "SHIFT_SWAP".equals(data().getNotificationEvent("SHIFT_SWAP").getMobileGroup()));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * The same singleton the app writes to, so tests read stored tokens, resource ids and event
     * configuration directly.
     */
    private static SessionDataManager data() {
        return SessionDataManager.getInstance();
    }

    /** AUTH as the web front end sends it after its login. */
    private void auth(String csrf) throws Exception {
        // Registers a fresh OAuth client on every call; its id, secret and appKey become oauthId,
        // oauthSecret and developerName.
        AppServer.Client client = server.addClient();
        perform(activity, "Utilities", "WRITE", "AUTH", new JSONObject().put("oauthId", client.id)
                .put("oauthSecret", client.secret).put("developerName", client.appKey).put("hasOIDC", false)
                .put("csrf", csrf).put("realm", REALM).toString()).json();
        // AUTH answers before token exchange finishes, so this polls until the tokens for REALM
        // and PERSON are complete.
        waitFor(() -> data().getOAuthTokens(REALM, PERSON).isComplete());
    }

    /**
     * Returns the first notification, in shadow order, whose EXTRA_TITLE equals the title, or null
     * when none matches.
     */
    private Notification posted(String title) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /**
     * Polls until a match exists, then looks it up again; tests cancel or replace notifications so
     * that only the latest one can match.
     */
    private Notification awaitPosted(String title) throws Exception {
        waitFor(() -> posted(title) != null);
        return posted(title);
    }

    /**
     * String.valueOf turns a missing text into "null", so a comparison fails with a message
     * instead of a NullPointerException.
     */
    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A data message as the push service delivers it to the app's messaging service. */
    private void push(String group, String personId, String... extra) {
        // The title is "Timecard " + group, which is how tests find the result, for example
        // "Timecard SHIFT_SWAP". The urlparams carry timecardId 7, which is checked later in the
        // Approve payload.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-1")
                .putExtra("title", "Timecard " + group).putExtra("body", "Pat's timecard is ready for approval")
                .putExtra("thread-id", group).putExtra("uuid", "u-1").putExtra("personid", personId)
                .putExtra("username", "pat").putExtra("tenantid", REALM).putExtra("event", "timecardApprovalRequest")
                .putExtra("urlparams", "{\"timecardId\":7}");
        // Extras come as key/value pairs, so ("image-guid", "g1") adds image-guid=g1; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2) {
            message.putExtra(extra[i], extra[i + 1]);
        }
        // Creating the service and starting it with the message runs the push handling on the test
        // thread.
        Robolectric.buildService(WFDFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /**
     * Throws AssertionError when no button has that title; a notification whose actions array is
     * null throws NullPointerException instead.
     */
    private static Notification.Action button(Notification n, String title) {
        for (Notification.Action action : n.actions) {
            if (title.equals(action.title.toString())) {
                return action;
            }
        }
        throw new AssertionError("no button " + title);
    }

    /**
     * Reads the Intent stored in the PendingIntent, so action and extras can be checked without
     * firing it.
     */
    private static Intent saved(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** Presses the button: its broadcast reaches the receiver, which hands the intent on to the service; runs the service's work. */
    private void press(Notification.Action action) throws Exception {
        // Sending the broadcast and idling the main looper lets the receiver run; the receiver's
        // own broadcast is then the last one recorded.
        action.actionIntent.send();
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent work = sent.get(sent.size() - 1);
        assertEquals(EventActionProcessorService.class.getName(), work.getComponent().getClassName());
        // The framework never runs this work here, so onHandleWork is called directly,
        // synchronously, with the forwarded intent.
        Robolectric.buildService(EventActionProcessorService.class).create().get().onHandleWork(work);
    }

    @Test
    public void senderIdRegistersThePushTokenAndDeregistersWhenNotificationsAreOff() throws Exception {
        // Registration completes asynchronously after SENDER_ID answers, so the resource id is
        // only read once the server holds a token for it.
        assertTrue(perform(activity, "Utilities", "WRITE", "SENDER_ID", "sender-1").json().getBoolean("status"));
        waitFor(() -> server.pushTokens().containsKey(data().getResourceId()));
        String resourceId = data().getResourceId();
        JSONObject registered = server.pushTokens().get(resourceId);
        // The value posted to the server must be the token issued for sender-1 with scope FCM, and
        // the app must keep the same token.
        String token = FirebaseInstanceId.getInstance().getToken("sender-1", "FCM");
        assertEquals(token, registered.getString("value"));
        assertEquals("FCM", registered.getString("type"));
        assertEquals(token, data().getFcmToken());

        // With notifications disabled, repeating SENDER_ID deregisters instead of registering.
        shadowOf(notifications).setNotificationsEnabled(false);
        perform(activity, "Utilities", "WRITE", "SENDER_ID", "sender-1").json();
        // and the app has dropped the resourceId
        waitFor(() -> server.pushTokens().isEmpty() && !resourceId.equals(data().getResourceId()));
        assertEquals("DELETE /mobileapp/pushtoken/" + resourceId, server.paths().get(server.paths().size() - 1));

        // the permission is granted again while the app was paused: resuming registers again
        perform(activity, "Utilities", "READ", "APP_PAUSE", "").json();
        shadowOf(notifications).setNotificationsEnabled(true);
        perform(activity, "Utilities", "READ", "APP_RESUME", "").json();
        waitFor(() -> server.pushTokens().containsKey(data().getResourceId()));
        // and turned off again while paused: resuming deregisters
        perform(activity, "Utilities", "READ", "APP_PAUSE", "").json();
        shadowOf(notifications).setNotificationsEnabled(false);
        perform(activity, "Utilities", "READ", "APP_RESUME", "").json();
        waitFor(() -> server.pushTokens().isEmpty());
    }

    @Test
    public void pushShowsTheEventOnItsCategoryChannelWithItsButtons() throws Exception {
        push("TIMECARD_APPROVAL", PERSON);

        // No image is involved, so the notification is already posted when push returns and no
        // wait is needed.
        Notification n = posted("Timecard TIMECARD_APPROVAL");
        assertEquals("approvals", n.getChannelId());
        assertEquals("Approvals", notifications.getNotificationChannel("approvals").getName());
        assertEquals("Pat's timecard is ready for approval", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Approve and Reject post NOTIFICATION_ACTION, while Open and the content tap post
        // NOTIFICATION_NAV, which separates action handling from navigation.
        assertEquals(3, n.actions.length);
        Intent approve = saved(button(n, "Approve").actionIntent);
        assertEquals(PREFIX + "NOTIFICATION_ACTION", approve.getAction());
        JSONObject payload = new JSONObject(approve.getStringExtra(PREFIX + "ACTION_PAYLOAD"));
        assertEquals("approve", payload.getJSONObject("actionSelected").getString("name"));
        assertEquals(7, payload.getJSONObject("payloadParams").getJSONObject("urlparams").getInt("timecardId"));
        assertEquals(PREFIX + "NOTIFICATION_ACTION", saved(button(n, "Reject").actionIntent).getAction());
        assertEquals(PREFIX + "NOTIFICATION_NAV", saved(button(n, "Open").actionIntent).getAction());
        assertEquals(PREFIX + "NOTIFICATION_NAV", saved(n.contentIntent).getAction());

        // an event without configuration: default channel, no buttons, a tap opens the app
        push("UNKNOWN_GROUP", PERSON);
        Notification plain = posted("Timecard UNKNOWN_GROUP");
        assertEquals("default", plain.getChannelId());
        assertNull(plain.actions);
        assertEquals("wfdimensions://launch", saved(plain.contentIntent).getDataString());
    }

    @Test
    public void pushWithAnImageShowsItAndFallsBackToTextWhenTheFetchFails() throws Exception {
        // The token issued by the server for g1 must reach the image request as its
        // remote-access-token header; the fetch is asynchronous, hence awaitPosted.
        push("SHIFT_SWAP", PERSON, "image-url", AppServer.IMAGE_PATH, "image-guid", "g1", "remote-access-token", server.imageToken("g1"));
        Notification picture = awaitPosted("Timecard SHIFT_SWAP");
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(server.imageToken("g1"), server.last(AppServer.IMAGE_PATH).getHeader("remote-access-token"));
        // Clears the first notification so the next awaitPosted can only find the one posted after
        // the refused fetch.
        notifications.cancelAll();

        // The wrong token makes the server refuse the image, and the notification falls back to
        // BigTextStyle.
        push("SHIFT_SWAP", PERSON, "image-url", AppServer.IMAGE_PATH, "image-guid", "g2", "remote-access-token", "rat-wrong");
        Notification text = awaitPosted("Timecard SHIFT_SWAP");
        assertEquals(Notification.BigTextStyle.class.getName(), text.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    /** The image fetch answers once, on the main thread, under the id fetch returned: fetched, refused, failed. */
    @Test
    public void imageFetchAnswersOnceOnTheMainThreadUnderItsId() throws Exception {
        // The cases are accepted token, refused token, and a URL other than the server's, with
        // exactly one onError answer expected for each of the last two.
        assertEquals(Collections.singletonList("onSuccess sent-id main"), fetch(AppServer.IMAGE_PATH, server.imageToken("g1")));
        assertEquals(Collections.singletonList("onError sent-id main"), fetch(AppServer.IMAGE_PATH, "rat-wrong"));
        assertEquals(Collections.singletonList("onError sent-id main"), fetch("http://localhost:1/", "rat-wrong"));
    }

    /**
     * Every URL gets ?guid=g1 appended; answers records each handler call as a string, e.g.
     * "onSuccess sent-id main".
     */
    private List<String> fetch(String url, String token) throws Exception {
        InputStreamRequest request = NetworkFactory.Companion.getInstance().createInputStreamRequest(app, url + "?guid=g1");
        return PluginTestSupport.<InputStream>answers(handler -> request.fetch(handler, Collections.singletonMap("remote-access-token", token)));
    }

    @Test
    public void actionButtonSubmitsTheActionOverPrimusAndConfirmsIt() throws Exception {
        push("TIMECARD_APPROVAL", PERSON);
        Notification.Action approve = button(posted("Timecard TIMECARD_APPROVAL"), "Approve");

        press(approve);

        // The confirmation reuses the original title, so it is found the same way as the pushed
        // notification.
        assertEquals("Approve submitted", text(awaitPosted("Timecard TIMECARD_APPROVAL")));
        // the pressed notification was dismissed
        assertNull(shadowOf(notifications).getNotification(saved(approve.actionIntent).getIntExtra(PREFIX + "NOTIFICATION_ID", -1)));
        assertEquals("approve", server.actions().get(0).getJSONObject("actionSelected").getString("name"));
    }

    @Test
    public void actionForAnotherPersonFailsWithoutBeingSent() throws Exception {
        // Addressed to person 2002 while 1001 is signed in, so the action must be rejected locally
        // and nothing must reach /primus.
        push("SHIFT_SWAP", "2002");

        press(button(posted("Timecard SHIFT_SWAP"), "Accept"));

        assertEquals("Couldn't complete Accept", text(awaitPosted("Timecard SHIFT_SWAP")));
        assertTrue(server.actions().isEmpty());
    }

    @Test
    public void actionRefusedByAnEndedSessionIsRetriedAfterOAuth() throws Exception {
        push("SHIFT_SWAP", PERSON);
        // Ending sessions before the press makes the first /primus attempt fail, forcing the OAuth
        // retry path.
        server.endSessions();

        press(button(posted("Timecard SHIFT_SWAP"), "Refuse"));

        // /primus refused the old session: OAuth login for the tenant, then the action is sent again
        assertEquals("Refuse submitted", text(awaitPosted("Timecard SHIFT_SWAP")));
        // The OAuth login path proves the retry logged in again instead of reusing the ended
        // session.
        assertTrue(server.paths().contains("POST /api/authentication/oauth/login"));
        assertEquals("refuse", server.actions().get(0).getJSONObject("actionSelected").getString("name"));
    }

    @Test
    public void actionWhoseOAuthFailsLaunchesTheApp() throws Exception {
        push("SHIFT_SWAP", PERSON);
        // Ends the sessions, revokes the first issued token and fails the next access_token call
        // with 503, so neither route can send the action.
        server.endSessions();
        server.revoke(server.issuedTokens().get(0));
        server.failNext("/api/authentication/access_token", 503);

        press(button(posted("Timecard SHIFT_SWAP"), "Accept"));

        // neither the old session nor OAuth could send it: LAUNCH_APP keeps it for the user's login
        waitFor(() -> !data().getToken("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD").isEmpty());
        assertEquals("wfdimensions://launch", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(server.actions().isEmpty());
    }

    @Test
    public void launchAppKeepsTheActionForTheNextAuthWhichReportsItWhenNoResultComes() throws Exception {
        // A hand-built payload with the same shape as a pushed one, carrying the delete action for
        // REALM and PERSON.
        JSONObject payload = new JSONObject().put("mobileGroup", "SHIFT_SWAP")
                .put("actionSelected", new JSONObject().put("name", "delete").put("displayName", "Delete"))
                .put("payloadParams", new JSONObject().put("tenantid", REALM).put("personid", PERSON));
        // The explicit class sends LAUNCH_APP straight to the receiver, without a notification
        // being pressed.
        app.sendBroadcast(new Intent(PREFIX + "LAUNCH_APP").setClass(app, EventActionReceiver.class)
                .putExtra(PREFIX + "NOTIFICATION_TITLE", "Swap").putExtra(PREFIX + "ACTION_DISPLAY_NAME", "Delete")
                .putExtra(PREFIX + "ACTION_PAYLOAD", payload.toString()).putExtra(PREFIX + "NOTIFICATION_ID", 9));
        idle();

        assertEquals("wfdimensions://launch", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(payload.toString(), data().getToken("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD"));

        // after the user logged in: AUTH replays it; the server closes the socket without a result
        auth(server.webSession());
        assertEquals("Couldn't complete Delete", text(awaitPosted("Swap")));
        assertTrue(server.actions().isEmpty());
    }

    @Test
    public void tapStoresThePayloadForTheWebFrontEndAndOpensTheApp() throws Exception {
        push("TIMECARD_APPROVAL", PERSON);
        Notification n = posted("Timecard TIMECARD_APPROVAL");
        // Read before sending, because the tap must store exactly this string for the web front
        // end.
        String payload = saved(n.contentIntent).getStringExtra(PREFIX + "ACTION_PAYLOAD");

        n.contentIntent.send();
        idle();

        assertEquals("wfdimensions://notif", shadowOf(app).getNextStartedActivity().getDataString());
        // PUSH_PAYLOAD returns the stored string unchanged.
        assertEquals(payload, perform(activity, "Utilities", "READ", "PUSH_PAYLOAD", "").json().getString("value"));

        // on a locked screen: a "tap to open" notification instead
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        button(n, "Open").actionIntent.send();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification tapToOpen = shadowOf(notifications).getNotification(0);
        assertEquals("Tap to open the app", text(tapToOpen));
        assertEquals("wfdimensions://notif", saved(tapToOpen.contentIntent).getDataString());
    }

    @Test
    public void localNotificationIsPostedOnTheDefaultChannel() {
        // Local notifications post directly, without a push or event configuration, and land on
        // the default channel with the launch URI.
        NotificationUtils.getInstance().showLocalNotification(app, "Offline punches", "3 punches uploaded", true);

        Notification n = posted("Offline punches");
        assertEquals("default", n.getChannelId());
        assertEquals("3 punches uploaded", text(n));
        assertEquals("wfdimensions://launch", saved(n.contentIntent).getDataString());
    }
}
