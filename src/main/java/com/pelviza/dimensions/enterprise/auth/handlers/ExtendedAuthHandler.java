package com.pelviza.dimensions.enterprise.auth.handlers;

import com.pelviza.dimensions.enterprise.auth.AuthCompletionHandler;
import com.pelviza.dimensions.enterprise.auth.PostOAuthActionHandler;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the PluginResults for "hybrid extended authorization" use cases.
 */
public class ExtendedAuthHandler implements AuthCompletionHandler {

    private static final String LOG_TAG = "OAuthHandlerForExtendedAuth::";
    private CallbackContext callbackContext;
    private JSONObject resultSet;

    /**
     * Creates a new ExtendedAuthHandler.
     *
     * @param callbackContext the context passed into the originating Cordova
     *                        Plugin request
     * @param resultSet       the JSON object that is returned; its "value" key
     *                        is set by this handler.
     */
    public ExtendedAuthHandler(CallbackContext callbackContext, JSONObject resultSet) {
        this.callbackContext = callbackContext;
        this.resultSet = resultSet;
    }

    /**
     * Failure is still sent as Status.OK. The JavaScript side tells the outcome from the "value"
     * string. If the put fails, the result is sent without that value set.
     */
    @Override
    public void onFailure() {
        // set the result value to false
        try {
            // Stored as the string "false", not as a JSON boolean.
            this.resultSet.put("value", Boolean.toString(false));
        } catch (JSONException e) {
            LogFacade.error(LOG_TAG + "Error setting the plugin result value to false");
        }

        // set the success result
        this.sendResult();
    }

    /**
     * The post-OAuth action runs before the result is sent, so it has finished by the time
     * JavaScript sees "true". If it throws, no result is sent.
     */
    @Override
    public void onSuccess(PostOAuthActionHandler postOAuthActionHandler) {
        // execute the post OAuth handler
        postOAuthActionHandler.execute();

        // set the result value to true
        try {
            this.resultSet.put("value", Boolean.toString(true));
        } catch (JSONException e) {
            LogFacade.error(LOG_TAG + "Error setting the plugin result value to true");
        }

        // set the success result
        this.sendResult();
    }

    /**
     * Sends the result back to the JavaScript side
     */
    protected void sendResult()
    {
        // The whole resultSet is sent, so any other keys the caller put in it are returned too.
        PluginResult result = new PluginResult(PluginResult.Status.OK, this.resultSet);
        this.callbackContext.sendPluginResult(result);
    }

}
