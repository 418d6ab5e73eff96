package com.pelviza.dimensions.enterprise.push;

import android.content.Context;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.AutomationHelper;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.net.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response handler for the device token registration request
 */
public class RegistrationResponseHandler implements ResponseHandler<String> {
    private static final String TAG = "DeviceTokenRegistrationHTTPResponseHandler::";

    protected AutomationHelper getRegistrationData() {
        return AutomationHelper.getInstance();
    }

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

        // A null response is logged as the text "null".
        LogFacade.error(TAG + "Request failed: {id:"
                + Long.toString(requestID) + ", code:"
                + Integer.toString(httpResponseCode)
                + ", response:"
                + response + "}");

        // Unlike deregistration, a failed registration clears the stored resource id.
        getDataStore().clearResourceId();
    }

    @Override
    public void onRetry(long requestID, String response, int httpResponseCode,
            Context context, String requestURI) {
            // not interested in registration progress
    }

    @Override
    public void onSuccess(long requestID, String response, int httpResponseCode,
            Context context, String requestURI) {
        LogFacade.verbose(TAG + "Request was successful: {id:"
                + Long.toString(requestID) + ", code:"
                + Integer.toString(httpResponseCode)
                + ", response:"
                + response + "}");

        // store to string
        getRegistrationData().log(TAG + "Request was successful: {id:"
            + Long.toString(requestID) + ", code:"
            + Integer.toString(httpResponseCode)
            + ", response:"
            + response + "}");

        // expected response shape:
        //
        //  {
        //      "succeeded":true,
        //      "tokenRegistration": {
        //          "resourceId":"<resource id>"
        //      },
        //      "messages":[]
        //  }

        // extract resource ID
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // getJSONObject and getString throw JSONException when either key is missing or holds
            // the wrong type. In both cases the resource ID is not saved.
            String resourceId = jsonResponse.getJSONObject("tokenRegistration").getString("resourceId");
            // save resource ID for future de-registration
            getDataStore().setResourceId(resourceId);
        } catch (JSONException e) {
            // Clearing leaves no stored resource ID, so a later deregistration has
            // nothing to delete.
            LogFacade.errorWithException(TAG + "Error parsing token registration response for resource ID", e);
            getDataStore().clearResourceId();
        }
        catch (Exception e) {
           // Any other exception, including one thrown while saving the ID, also clears the
           // resource ID.
           LogFacade.errorWithException(TAG + "Error parsing and saving device token resource ID", e);
           getDataStore().clearResourceId();
        }
    }
}
