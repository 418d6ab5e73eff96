// Stand-in for Firebase instance IDs (firebase-iid): the push service can't be had here, so the token
// is made on the device, one per sender and scope, kept for the life of the process.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        // Never blocks or throws here; the real getToken fetches the token over the network.
        return tokens.computeIfAbsent(authorizedEntity + "|" + scope, key -> UUID.randomUUID().toString());
    }
}
