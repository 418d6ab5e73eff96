/*
 * Sends a delete request for the push-token resource whose id was saved after registration, and
 * runs on its own thread started by FcmPushNotificationProvider.unregister. The id is read from
 * SessionDataManager, and when none is stored no request is made. The reply goes to
 * DeregistrationResponseHandler, which clears the id on success. Request building and store access
 * are protected methods that a subclass can replace.
 */
package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.net.RetryPolicy;
import com.pelviza.dimensions.enterprise.net.RelativeUrlException;
import com.pelviza.dimensions.enterprise.net.StringRequest;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;

import java.util.HashMap;

/**
 * Runs an attempt to deregister the stored device token resource from the server
 */
public class FcmDeregistrationTask implements Runnable {
    private static final String TAG = "FCMDeregistrationTask::";

    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    protected StringRequest buildRequest(String resourceId) throws RelativeUrlException {
        // The id is appended to the path as given, so an id of "abc" yields
        // "/mobileapp/pushtoken/abc".
        return getRestClient().createWebResource(WFDimensions.getInstance(), "/mobileapp/pushtoken/" + resourceId, null, RetryPolicy.NONE);
    }    

    protected NetworkFactory getRestClient() {
        return NetworkFactory.Companion.getInstance();
    }

    public FcmDeregistrationTask() {
    }

    @Override
    public void run() {
        // Applies to the calling thread, the one the provider started for this task, so the
        // network work yields to foreground threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {

            LogFacade.verbose(TAG + "De-registering device token with WFD");

            // send device token de-registration request to server
            String resourceId = getDataStore().getResourceId();
            // A null or empty id means no registration id is stored, so the task ends without
            // contacting the server.
            if (resourceId != null && resourceId.length() > 0) 
            {
                LogFacade.warn(TAG + "Existing resource ID found, preceding with deregistration from server");

                // An empty header map is passed, and the outcome arrives through a new
                // DeregistrationResponseHandler.
                buildRequest(resourceId).delete(new DeregistrationResponseHandler(), new HashMap<String, String>());
            
            }

        } catch (RelativeUrlException e) {
            // A failure to build the request URL is only logged, and the stored id stays for a
            // later attempt.
            LogFacade.errorWithException(TAG + "Failed to deregister device token on server.", e);        
        }
    }
}
