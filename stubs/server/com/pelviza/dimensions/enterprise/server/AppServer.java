/*
 * The app's server replacement (test scope): the tenant server the app talks to can't be had here.
 * Sign-in is a plain stand-in: it accepts the OAuth clients, tokens and OIDC codes it has issued and
 * sets the session cookies the app reads (AUTHN_TOKEN, a JWT-shaped token with iat and exp, and
 * XSRF-TOKEN). Every other answer is computed from the request and the server's own state (push
 * tokens, the event configuration of eventconfig.json, push actions, notification images, offline
 * punches). It hands on to okhttp's MockWebServer and listens on a loopback address of this machine;
 * tests point the session's serverUrl at url(). The app sends the sessions-logout step to port 80
 * (it builds that URL without the port): it is served there too when that port can be bound.
 */
package com.pelviza.dimensions.enterprise.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class AppServer extends Dispatcher {

    /** The path of notification images: GET IMAGE_PATH?guid=G with the header remote-access-token. */
    public static final String IMAGE_PATH = "/mobileapp/push/image";
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** OAuth client credentials the server has issued (AUTH's oauthId, oauthSecret and developerName). */
    public static final class Client {
        public final String id;
        public final String secret;
        public final String appKey;

        Client(String id, String secret, String appKey) {
            this.id = id;
            this.secret = secret;
            this.appKey = appKey;
        }
    }

    private static final class Token {
        final Client client;
        final String access;
        final long expiresAt;

        Token(Client client, String access, long expiresAt) {
            this.client = client;
            this.access = access;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Session {
        final String authn;
        final String csrf;
        final String xsrf;

        Session(String authn, String csrf, String xsrf) {
            this.authn = authn;
            this.csrf = csrf;
            this.xsrf = xsrf;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private MockWebServer logoutServer;
    private InetAddress address;
    private final SecureRandom random = new SecureRandom();
    private final List<RecordedRequest> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> socketMessages = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<String> issued = new ArrayList<>();
    private final Set<String> revoked = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Client> oidcCodes = new HashMap<>();
    private final Map<String, String> imageTokens = new HashMap<>();
    private final Map<String, JSONObject> pushTokens = new LinkedHashMap<>();
    private final List<JSONObject> actions = new ArrayList<>();
    private final List<JSONObject> punches = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private ZoneId zone = ZoneId.of("America/New_York");
    private int tokenLifetime = 3600;

    /** Starts on a random loopback address and port, and on port 80 of that address when it can. */
    public AppServer start() throws IOException {
        server.setDispatcher(this);
        try {
            address = InetAddress.getByAddress(new byte[]{127, (byte) (1 + random.nextInt(250)), (byte) random.nextInt(256), (byte) (1 + random.nextInt(250))});
            server.start(address, 0);
        } catch (IOException e) {
            address = InetAddress.getLoopbackAddress();
            server.start(address, 0);
        }
        logoutServer = new MockWebServer();
        logoutServer.setDispatcher(this);
        try {
            logoutServer.start(address, 80);
        } catch (IOException e) {
            logoutServer = null;
        }
        return this;
    }

    /** Stops both listeners; connections the app keeps open (web sockets) are dropped. */
    public void stop() {
        for (MockWebServer listener : new MockWebServer[]{server, logoutServer}) {
            try {
                if (listener != null) {
                    listener.shutdown();
                }
            } catch (IOException e) {
                // its connection threads did not end in time: they end with the test run
            }
        }
    }

    /** The server URL, as the session's serverUrl takes it (with a trailing slash). */
    public String url() {
        return "http://" + address.getHostAddress() + ":" + server.getPort() + "/";
    }

    /** Whether the sessions-logout step (port 80) is served. */
    public boolean logoutPortServed() {
        return logoutServer != null;
    }

    public synchronized Client addClient() {
        Client client = new Client(newId("client-"), newId("secret-"), newId("appkey-"));
        clients.put(client.id, client);
        return client;
    }

    /** A session as the web front end has it after its own login; returns its CSRF token. */
    public synchronized String webSession() {
        return newSession().csrf;
    }

    /** A one-time OIDC authcode for the client's app key. */
    public synchronized String oidcCode(Client client) {
        String code = newId("oidc-");
        oidcCodes.put(code, client);
        return code;
    }

    /** The remote-access-token that gives access to the image with this guid. */
    public synchronized String imageToken(String guid) {
        return imageTokens.computeIfAbsent(guid, g -> newId("rat-"));
    }

    /** Lifetime of the access tokens issued from now on (0: already expired when the app gets them). */
    public synchronized void tokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** Refuses this access or refresh token from now on. */
    public synchronized void revoke(String token) {
        revoked.add(token);
    }

    public synchronized boolean isRevoked(String token) {
        return revoked.contains(token);
    }

    /** Ends every session, as a session timeout on the server does. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    /** The next request to this path is answered with this HTTP status (a server error). */
    public synchronized void failNext(String path, int status) {
        failures.put(path, status);
    }

    /** The time zone whose offsets and time changes the offline punch information gives. */
    public synchronized void zone(ZoneId zone) {
        this.zone = zone;
    }

    public List<RecordedRequest> received() {
        return new ArrayList<>(received);
    }

    /** "METHOD path" of each request received, in order. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : received()) {
            paths.add(request.getMethod() + " " + request.getRequestUrl().encodedPath());
        }
        return paths;
    }

    /** The last request received on this path, or null. */
    public RecordedRequest last(String path) {
        List<RecordedRequest> all = received();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getRequestUrl().encodedPath().equals(path)) {
                return all.get(i);
            }
        }
        return null;
    }

    /** The access tokens issued, in order. */
    public synchronized List<String> issuedTokens() {
        return new ArrayList<>(issued);
    }

    public synchronized int liveSessions() {
        return sessions.size();
    }

    public List<String> socketMessages() {
        return new ArrayList<>(socketMessages);
    }

    /** The registered push tokens by resourceId. */
    public synchronized Map<String, JSONObject> pushTokens() {
        return new LinkedHashMap<>(pushTokens);
    }

    /** The push actions submitted over /primus. */
    public synchronized List<JSONObject> actions() {
        return new ArrayList<>(actions);
    }

    /** The punches the import accepted. */
    public synchronized List<JSONObject> punches() {
        return new ArrayList<>(punches);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        received.add(request);
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        try {
            Integer failure = failures.remove(path);
            if (failure != null) {
                return json(failure, new JSONObject().put("error", "Server error"));
            }
            String authn = cookie(request, "AUTHN_TOKEN");
            Session session = authn == null ? null : sessions.get(authn);
            switch (request.getMethod() + " " + path) {
                case "GET /accessToken":
                    Client client = clients.get(url.queryParameter("clientId"));
                    if (client == null) {
                        return json(401, new JSONObject().put("error", "Unknown client"));
                    }
                    Token token = issue(client);
                    return json(200, new JSONObject().put("accessToken", token.access)
                            .put("refreshToken", refreshTokenOf(token)).put("expiresInSeconds", tokenLifetime));
                case "GET /mobileapp/capabilities":
                    return json(200, session == null ? new JSONObject() : new JSONObject().put("csrf", session.csrf));
                case "POST /api/authentication/oauth/login":
                    return oauthLogin(request, url);
                case "POST /api/authentication/access_token":
                    return refresh(request);
                case "GET /api/v1/auth/connect":
                    Client coded = oidcCodes.remove(String.valueOf(request.getHeader("authcode")));
                    if (coded == null || !coded.appKey.equals(request.getHeader("appKey"))) {
                        return json(401, new JSONObject().put("error", "Invalid authcode"));
                    }
                    return signedIn(json(200, new JSONObject().put("connected", true)), newSession());
                case "POST /api/authentication/token/revoke":
                    return revokeRequest(request);
                case "GET /sso/portal":
                case "GET /user/logout":
                    return session == null ? json(401, new JSONObject().put("error", "No session"))
                            : json(200, new JSONObject().put("path", path));
                case "GET /sso/loggedout":
                    return json(200, new JSONObject().put("loggedOut", session == null));
                case "POST /authn/json/sessions":
                    if (session == null || !"logout".equals(url.queryParameter("_action"))) {
                        return json(401, new JSONObject().put("error", "No session"));
                    }
                    sessions.remove(authn);
                    return json(200, new JSONObject().put("result", "Successfully logged out"))
                            .addHeader("Set-Cookie", "AUTHN_TOKEN=; Max-Age=0; Path=/");
                case "PUT /mobileapp/pushtoken":
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    if (body.optString("type").isEmpty() || body.optString("value").isEmpty()) {
                        return json(400, new JSONObject().put("error", "type and value are required"));
                    }
                    String resourceId = newId("pushtoken-");
                    pushTokens.put(resourceId, body);
                    return json(200, new JSONObject().put("tokenRegistration",
                            new JSONObject().put("resourceId", resourceId).put("type", body.getString("type"))));
                case "GET /primus":
                    return primus(url.queryParameter("csrf"));
                case "GET " + IMAGE_PATH:
                    String guid = url.queryParameter("guid");
                    if (guid == null || !request.getHeaders().values("remote-access-token").contains(imageTokens.get(guid))) {
                        return json(403, new JSONObject().put("error", "Image not found for this token"));
                    }
                    return image(guid);
                case "GET /mobileapp/offlinepunchinformation":
                    return session == null ? json(401, new JSONObject().put("error", "No session"))
                            : json(200, punchInformation(url));
                case "POST /wfc/restcall/v1/timekeeping/punches/import":
                    if (session == null || !session.xsrf.equals(request.getHeader("X-XSRF-TOKEN"))) {
                        return json(session == null ? 401 : 403, new JSONObject().put("error", "No session"));
                    }
                    return importPunches(new JSONObject(request.getBody().readUtf8()));
                default:
                    if ("DELETE".equals(request.getMethod()) && path.startsWith("/mobileapp/pushtoken/")) {
                        boolean removed = pushTokens.remove(path.substring("/mobileapp/pushtoken/".length())) != null;
                        return json(removed ? 200 : 404, new JSONObject().put("deleted", removed));
                    }
                    return json(404, new JSONObject().put("error", "Not found: " + path));
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private MockResponse oauthLogin(RecordedRequest request, HttpUrl url) throws JSONException {
        Token token = tokens.get(String.valueOf(request.getHeader("Authorization")));
        if (token == null || !token.access.equals(request.getHeader("Authorization")) || revoked.contains(token.access)
                || System.currentTimeMillis() >= token.expiresAt
                || !token.client.appKey.equals(request.getHeader("appKey"))
                || !"Dimensions".equals(request.getHeader("X-OAuth-Provider"))) {
            return json(401, new JSONObject().put("error", "Invalid access token"));
        }
        return signedIn(json(200, new JSONObject().put("successUrl", url.queryParameter("goto"))), newSession());
    }

    private MockResponse refresh(RecordedRequest request) throws JSONException {
        Map<String, String> form = form(request);
        Client client = clients.get(form.get("client_id"));
        Token old = tokens.get(String.valueOf(form.get("refresh_token")));
        if (client == null || !client.secret.equals(form.get("client_secret")) || !client.appKey.equals(request.getHeader("appKey"))
                || !"refresh_token".equals(form.get("grant_type")) || old == null || old.client != client
                || !refreshTokenOf(old).equals(form.get("refresh_token")) || revoked.contains(refreshTokenOf(old))) {
            return json(400, new JSONObject().put("error", "invalid_grant"));
        }
        revoked.add(refreshTokenOf(old));
        Token token = issue(client);
        return json(200, new JSONObject().put("access_token", token.access)
                .put("refresh_token", refreshTokenOf(token)).put("expires_in", tokenLifetime));
    }

    private MockResponse revokeRequest(RecordedRequest request) throws JSONException {
        Map<String, String> form = form(request);
        Client client = clients.get(form.get("client_id"));
        if (client == null || !client.secret.equals(form.get("client_secret")) || !client.appKey.equals(request.getHeader("appKey"))) {
            return json(401, new JSONObject().put("error", "invalid_client"));
        }
        Token token = tokens.get(String.valueOf(form.get("token")));
        // revoking a refresh token ends its access token too
        if (token != null && token.client == client) {
            revoked.add(form.get("token"));
            revoked.add(token.access);
        }
        return json(200, new JSONObject());
    }

    private MockResponse primus(String csrf) {
        boolean known = false;
        for (Session session : sessions.values()) {
            known |= session.csrf.equals(csrf);
        }
        if (!known) {
            return new MockResponse().setResponseCode(403);
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                socketMessages.add(text);
                answer(webSocket, text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }
        });
    }

    private synchronized void answer(WebSocket webSocket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String name = message.optString("name");
            JSONObject result = new JSONObject().put("error", "Unknown message " + name);
            if ("/get/mobileapp/eventconfig".equals(name)) {
                result = eventConfig();
            } else if ("/mobileapp/push/action".equals(name)) {
                JSONObject payload = message.getJSONArray("args").getJSONObject(0);
                String group = payload.optString("mobileGroup");
                JSONObject selected = payload.optJSONObject("actionSelected");
                String action = selected == null ? "" : selected.optString("name");
                if (hasAction(group, action)) {
                    actions.add(payload);
                    result = new JSONObject().put("pushActionResult", new JSONObject()
                            .put("status", "SUBMITTED").put("mobileGroup", group).put("action", action));
                } else {
                    result.put("error", "Unknown action " + action + " for " + group);
                }
            }
            webSocket.send(new JSONObject().put("name", name).put("args", new JSONArray().put(result)).toString());
            if (result.has("error")) {
                webSocket.close(1000, null);
            }
        } catch (JSONException e) {
            webSocket.close(1003, "Not JSON");
        }
    }

    private boolean hasAction(String group, String action) throws JSONException {
        JSONArray events = eventConfig().getJSONArray("eventConfig");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONArray list = event.optJSONArray("actions");
            for (int j = 0; list != null && group.equals(event.getString("mobileGroup")) && j < list.length(); j++) {
                if (action.equals(list.getJSONObject(j).getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject eventConfig() throws JSONException {
        try (InputStream in = AppServer.class.getResourceAsStream("eventconfig.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server time, the requested FACPs, and the zone's offset and time changes of the last year. */
    private JSONObject punchInformation(HttpUrl url) throws JSONException {
        Instant now = Instant.now();
        JSONObject facps = new JSONObject();
        for (String name : String.valueOf(url.queryParameter("facpNames")).split(",")) {
            facps.put(name, true);
        }
        JSONArray changes = new JSONArray();
        Instant from = now.minus(365, ChronoUnit.DAYS);
        ZoneOffsetTransition transition = zone.getRules().nextTransition(from);
        while (transition != null && transition.getInstant().isBefore(now)) {
            ZoneOffsetTransition next = zone.getRules().nextTransition(transition.getInstant());
            Instant end = next == null || next.getInstant().isAfter(now) ? now : next.getInstant();
            changes.put(new JSONObject().put("periodEnd", format(end))
                    .put("transitionDate", format(transition.getInstant()))
                    .put("offsetBefore", transition.getOffsetBefore().getTotalSeconds() * 1000L)
                    .put("offsetAfter", transition.getOffsetAfter().getTotalSeconds() * 1000L));
            transition = next;
        }
        return new JSONObject().put("tenantId", url.queryParameter("tenantId"))
                .put("serverTime", now.getEpochSecond()).put("facps", facps)
                .put("defaultOffset", zone.getRules().getOffset(now).getTotalSeconds() * 1000L)
                .put("timeChanges", changes);
    }

    /** Keeps each punch whose punchDtm is a local date-time; lists the others in "errors" (400 when none is kept). */
    private MockResponse importPunches(JSONObject body) throws JSONException {
        JSONArray list = body.getJSONArray("punches");
        JSONArray errors = new JSONArray();
        int accepted = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject punch = list.getJSONObject(i);
            try {
                LocalDateTime.parse(punch.optString("punchDtm"), DATE_FORMAT);
                punches.add(punch);
                accepted++;
            } catch (RuntimeException e) {
                errors.put(new JSONObject().put("index", i).put("message", "Invalid punchDtm"));
            }
        }
        return json(accepted == list.length() ? 200 : accepted > 0 ? 207 : 400, new JSONObject().put("accepted", accepted).put("errors", errors));
    }

    private MockResponse image(String guid) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, new Color(guid.hashCode() & 0xFFFFFF).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(png.toByteArray()));
    }

    private Token issue(Client client) {
        Token token = new Token(client, newId("at-"), System.currentTimeMillis() + tokenLifetime * 1000L);
        tokens.put(token.access, token);
        tokens.put(refreshTokenOf(token), token);
        issued.add(token.access);
        return token;
    }

    private static String refreshTokenOf(Token token) {
        return "rt-" + token.access.substring(3);
    }

    private Session newSession() {
        long iat = System.currentTimeMillis() / 1000;
        String payload = "{\"sub\":\"" + newId("user-") + "\",\"iat\":" + iat + ",\"exp\":" + (iat + 1800) + "}";
        Base64.Encoder encoder = Base64.getEncoder().withoutPadding();
        // The token has the three dot-joined parts of a JWT, but unlike a JWT it is encoded with
        // standard Base64 rather than base64url, and its last part is a random hex id instead of
        // an HS256 signature. Only its payload can be read from it: sub, iat, and an exp 1800
        // seconds after iat.
        String authn = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + newId("");
        Session session = new Session(authn, newId("csrf-"), newId("xsrf-"));
        sessions.put(authn, session);
        return session;
    }

    private MockResponse signedIn(MockResponse response, Session session) {
        return response.addHeader("Set-Cookie", "AUTHN_TOKEN=" + session.authn + "; Path=/; HttpOnly")
                .addHeader("Set-Cookie", "XSRF-TOKEN=" + session.xsrf + "; Path=/");
    }

    private String newId(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String format(Instant instant) {
        return DATE_FORMAT.format(instant.atOffset(ZoneOffset.UTC));
    }

    private static String cookie(RecordedRequest request, String name) {
        for (String header : request.getHeaders().values("Cookie")) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(RecordedRequest request) {
        HttpUrl parsed = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        Map<String, String> form = new HashMap<>();
        for (String name : parsed.queryParameterNames()) {
            form.put(name, parsed.queryParameter(name));
        }
        return form;
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
