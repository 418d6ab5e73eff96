/*
 * Handles the server's reply to the push-token delete request sent by FcmDeregistrationTask. Only
 * success changes state: it logs the reply and clears the stored resource id in
 * SessionDataManager, so a later deregistration finds nothing to delete. Errors are only logged,
 * and cancel and retry are ignored.
 */
package com.pelviza.dimensions.enterprise.push;

import android.content.Context;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.net.ResponseHandler;

/**
 * Response handler for the device token de-registration request
 */
public class DeregistrationResponseHandler implements ResponseHandler<String> {
    private static final String TAG = "DeviceTokenDeregistrationHTTPResponseHandler::";

    /**
     * Returns the shared SessionDataManager; being protected, a subclass can supply a different
     * store.
     */
    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }
    
    @Override
    public void onCancel(long requestID, String response, int httpResponseCode,
            Context context, String requestURI) {
        // nothing to do
    }

    @Override
    public void onError(long requestID, String response, int httpResponseCode,
            Context context, String requestURI) {
            
        // The resource id is left stored on error, so a later deregistration task still finds it
        // and sends the delete again.
        LogFacade.error(TAG + "Request failed: {id:" 
                + Long.toString(requestID) + ", code:" 
                + Integer.toString(httpResponseCode) 
                + ", response:" 
                + response + "}");
    }

    @Override
    public void onRetry(long requestID, String response, int httpResponseCode,
            Context context, String requestURI) {
            // not interested in de-registration progress
    }

    @Override
    public void onSuccess(long requestID, String response, int httpResponseCode,
            Context context, String requestURI) {
        // The full response body is written to the verbose log before the id is cleared.
        LogFacade.verbose(TAG + "Request was successful: {id:" 
                + Long.toString(requestID) + ", code:" 
                + Integer.toString(httpResponseCode) 
                + ", response:" 
                + response + "}");
         //clear the stored resource id
         getDataStore().clearResourceId();        
    }

}
