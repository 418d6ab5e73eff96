/*
 * Fetches an FCM device token for a sender id, saves it in SessionDataManager, and sends it with
 * this installation's id to the server. run checks the sender id, gets the token, stores it,
 * builds the request and the JSON body, then sends them with a RegistrationResponseHandler. That
 * handler saves the resource id returned by the server, which FcmDeregistrationTask later deletes.
 * Exceptions after the sender-id check are caught and logged, so the thread ends normally.
 */
package com.pelviza.dimensions.enterprise.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.net.RetryPolicy;
import com.pelviza.dimensions.enterprise.net.RelativeUrlException;
import com.pelviza.dimensions.enterprise.net.StringRequest;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an attempt to retrieve and register an FCM device token with the server, using a given sender id
 */
public class FcmRegistrationTask implements Runnable {
    private static final String TAG = "FCMRegistrationTask::";
    private String senderId;

    /**
     * If a put fails, the error is logged and the object is returned with only the fields set
     * before the failure.
     */
    private String buildRegistrationJson(String token) {
        // create json object for request body as follows:
        //    {"type":"FCM", "value":"<token>", "appInstanceId":"<app instance id>"}
        JSONObject object = new JSONObject();
        try {
            object.put("type", "FCM");
            object.put("value", token);
            // When the installation id cannot be read, getAppInstanceId returns an empty value,
            // and that value is still sent.
            object.put("appInstanceId", getAppInstanceId());
        } catch (JSONException e) {
           LogFacade.errorWithException(TAG + "There was an issue constructing the device token registration json", e);
        }
        return object.toString();
    }

    protected String getAppInstanceId() {
        // get WFD application instance ID (unique GUID for each installation)
        String appInstanceId = "";
        try {
            // The application instance from WFDimensions serves as the context for reading the
            // installation id.
            appInstanceId = InstallationId.getInstallationId(WFDimensions.getInstance());
        } catch (InstallationException e) {
           LogFacade.errorWithException(TAG + "There was an error reading the UUID", e);
        }
        return appInstanceId;
    }

    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    protected String getFcmToken(String senderId) throws IOException {
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        // FirebaseInstanceId.getToken blocks on network I/O, which is why it is called only from
        // this task's background thread.
        return instanceID.getToken(senderId, "FCM");
    }

    protected StringRequest buildRequest() throws RelativeUrlException {
        // Unlike deregistration, the path carries no resource id, because the server assigns one
        // in its reply.
        return getRestClient().createWebResource(WFDimensions.getInstance(), "/mobileapp/pushtoken", null, RetryPolicy.NONE);
    }    

    protected NetworkFactory getRestClient() {
        return NetworkFactory.Companion.getInstance();
    }

    public FcmRegistrationTask(String senderId) {
        // The sender id is not checked here, only at the start of run.
        this.senderId = senderId;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // A null or empty sender id ends the task before Firebase is called.
        if (senderId == null || senderId.length()<=0) {
            LogFacade.warn(TAG + "No sender id passed in.");
            return;
        }

        String token;
        try {
            LogFacade.verbose(TAG + "Retrieving device token for senderId=" + senderId);

            token = getFcmToken(senderId);
            // A null token leaves the stored token unchanged, and nothing is sent to the server.
            if (token == null) {
                LogFacade.info(TAG + "The FCM push token came back null");
                return;
            } else {
                // The token is saved before the server call, so it stays stored even if
                // registration later fails.
                getDataStore().setFcmToken(token);
            }

            LogFacade.verbose(TAG + "Registering device token with WFD");

            // send device token registration to server
            StringRequest request = buildRequest();

            // register for device token
            String json = buildRegistrationJson(token);
            // On success the handler saves the resource id from the reply, and on error it clears
            // the stored id.
            request.putJson(new RegistrationResponseHandler(), new HashMap<String, String>(), json);
        } catch (IOException e) {
            // Only getFcmToken declares IOException here, so this branch covers a failed token
            // fetch.
            LogFacade.errorWithException(TAG + "Request failed to get and register FCM token for sender: " + senderId , e);
        } catch (RelativeUrlException e) {
            LogFacade.errorWithException(TAG + "Failed to register device token to server.", e);   
        } catch (Exception e) {
           // Any other exception, such as one from the data store or the request, is logged, so
           // the thread does not die with an uncaught exception.
           LogFacade.errorWithException(TAG + "Unexpected exception: ", e);
        }
    }
}
