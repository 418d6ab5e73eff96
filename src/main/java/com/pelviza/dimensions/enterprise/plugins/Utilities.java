/*
 * Serves a Cordova plugin action, "performCommand", whose single argument is a JSON string
 * carrying a type (READ or WRITE), an action name and an optional value. execute checks the pair
 * against static lists of known actions, then handleRead or handleWrite switches on the action and
 * calls helpers for device info, secure headers, push registration, sign-in, log tracing and
 * automation. Most replies are built from the successStatus and resultMessage fields, which each
 * handler resets, and go out through sendResult. The auth checks and the trace prompt are handed
 * the callback and a prebuilt reply instead of replying at the end of the handler. Tokens and
 * credentials live in the SessionDataManager singleton, and the protected getters wrap singletons
 * and platform calls so a subclass can replace them.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.WorkManager;

import com.pelviza.dimensions.enterprise.notification.NotificationActionHandler;
import com.pelviza.dimensions.enterprise.auth.handlers.ExtendedAuthHandler;
import com.pelviza.dimensions.enterprise.auth.threads.AuthThreadStarter;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.callbacks.Logger;
import com.pelviza.dimensions.enterprise.callbacks.ServiceLocator;
import com.pelviza.dimensions.enterprise.data.AutomationHelper;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.data.oauth.ServerInfo;
import com.pelviza.dimensions.enterprise.data.oauth.UserInfo;
import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.notification.event.config.runner.PushEventConfiguration;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadController;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadManager;
import com.pelviza.dimensions.enterprise.restrictions.ConfigConstants;
import com.pelviza.dimensions.enterprise.security.PushNotificationUtils;
import com.pelviza.dimensions.enterprise.security.ResourceLookup;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova runs pluginInitialize once before any execute call; after that, every call that reaches
 * this class enters through execute.
 */
public class Utilities extends DimensionsBasePlugin {


    //mobile error messages
    protected static final String WRITE_SUCCESS_MSG = "write successful";
    /**
     * These strings travel in the reply's "msg" field; the SUCCESS messages are the defaults that
     * each handler sets before its switch runs.
     */
    protected static final String WRITE_FAILED_MSG = "write failed";
    protected static final String WRITE_NO_SESSION_MSG = "write failed, no session";
    protected static final String READ_SUCCESS_MSG = "read successful";
    protected static final String READ_FAILED_MSG = "read failed";
    protected static final String READ_NO_SESSION_MSG = "read failed, no session";
    protected static final String WRONG_ARGUMENTS_MSG = "Wrong command arguments";

    /**
     * Compared with equals against the incoming "type" field, so the match is case-sensitive and
     * "read" is rejected by isValidCommand.
     */
    protected static final String READ_TYPE = "READ";
    protected static final String WRITE_TYPE = "WRITE";
    protected static final String TYPE_KEY = "type";
    protected static final String ACTION_KEY = "action";
    protected static final String VALUE_KEY = "value";
    /**
     * The incoming action is read from "action", but the reply echoes it back under "command".
     */
    protected static final String COMMAND_KEY = "command";
    protected static final String VALUE_KEY_SECONDARY = "value";
    protected static final String STATUS_KEY = "status";
    protected static final String MSG_KEY = "msg";
    /**
     * APP_REVIEW_REQUESTED_KEY is written into the device description, while LAST_REQUEST_DATE_KEY
     * is the field read out of the stored metrics JSON.
     */
    protected static final String APP_REVIEW_REQUESTED_KEY = "appReviewRequested";
    protected static final String LAST_REQUEST_DATE_KEY = "lastRequestDate";
    protected static final String AUTO_UPLOAD_VALUE = "AUTO_UPLOAD";
    /**
     * Data store token key whose value, when not empty, must be a JSON object holding
     * LAST_REQUEST_DATE_KEY.
     */
    protected static final String APP_EVENTS_METRICS_KEY = "app_events_metrics_key";
    /**
     * isPassCodeValid rejects anything shorter: "123" has length 3, which is below 4, so a toast
     * is shown and the trace prompt stays open.
     */
    private static final int MIN_PASS_CODE_LENGTH = 4;

    private static final String LOG_PREFIX = "Utilities::";

    protected static final String OAUTH_ID_KEY = "oauthId";
    protected static final String OAUTH_SECRET_KEY = "oauthSecret";
    protected static final String DEVELOPER_NAME_KEY = "developerName";
    protected static final String HAS_OIDC_KEY = "hasOIDC";
    /**
     * Each read action must also be added to READ_COMMANDS in initCommandLists, or isValidCommand
     * rejects it before handleRead ever sees it.
     */
    protected static final String DEVICE_INFO_CMD = "DEVICE_INFO";
    protected static final String GET_TRACE_MENU_OPTIONS_CMD = "GET_TRACE_MENU_OPTIONS";
    protected static final String CAN_SHOW_OPTIN_DIALOG_CMD = "CAN_SHOW_OPTIN_DIALOG";
    protected static final String APP_RESUME_CMD = "APP_RESUME";
    protected static final String APP_PAUSE_CMD = "APP_PAUSE";
    protected static final String PUSH_PAYLOAD_CMD = "PUSH_PAYLOAD";
    protected static final String EXTENDED_AUTH_CHECK_CMD = "EXTENDED_AUTH_CHECK";
    protected static final String CLEAR_ALL_TOKENS_CMD = "CLEAR_ALL_TOKENS";
    protected static final String OIDC_AUTH_CHECK_CMD = "OIDC_AUTH_CHECK";
    protected static final String SECURE_APP_HEADER_CMD = "SECURE_APP_HEADER";
    protected static final String GET_OFFLINE_PUNCH_MENU_OPTIONS_CMD = "GET_OFFLINE_PUNCH_MENU_OPTIONS";
    protected static final String SECURE_APP_HEADER_EXTRAS_CMD = "SECURE_APP_HEADER_WITH_EXTRAS";

    /**
     * Each write action must also be added to WRITE_COMMANDS. The three trace names double as the
     * menu entries that getTraceMenuOptions returns to the caller.
     */
    protected static final String START_TRACE_CMD = "START_TRACE";
    protected static final String STOP_TRACE_CMD = "STOP_TRACE";
    protected static final String SHARE_TRACE_CMD = "SHARE_TRACE";
    protected static final String CORDOVA_LOG_WRITE_CMD = "CORDOVA_LOG_WRITE";
    protected static final String SENDER_ID_CMD = "SENDER_ID";
    protected static final String NAVIGATE_SETTINGS_CMD = "NAVIGATE_TO_SYSTEM_SETTINGS";
    protected static final String AUTH_CMD = "AUTH";
    protected static final String AUTOMATION_CMD = "AUTOMATION";

    /**
     * Static lists shared by every instance. initCommandLists fills them on the first execute, and
     * contains then does a linear search over at most twelve entries.
     */
    private static final List<String> READ_COMMANDS = new ArrayList<>();
    private static final List<String> WRITE_COMMANDS = new ArrayList<>();

    //set response values
    private Boolean successStatus = true;
    /**
     * The two fields hold state shared across calls rather than locals. Each handler resets them
     * first; the async paths copy their values into the reply object before handing it off.
     */
    private String resultMessage = "";

    /**
     * Read-then-delete makes the payload one-shot: a second PUSH_PAYLOAD call right after the
     * first no longer finds the stored value.
     */
    private String consumeNotificationActionPayload(){
        String payload = getDataStore().getToken("NOTIFICATION_ACTION_PAYLOAD");
        getDataStore().deleteToken("NOTIFICATION_ACTION_PAYLOAD");
        return payload;
    }

    /**
     * Clears the generator's stored header data and writes the allow flag before checking the URL,
     * so both happen even when serverUrl is empty. The organizational flag comes from the saved
     * EMM config, which resolveEmmConfig may replace with automation data, and the installation id
     * serves as the app instance id.
     */
    private String generateSecureHeader(String serverUrl) {
        SecureHeaderGenerator secureHeaderGenerator = getSecureHeaderGenerator();
        // Clearing previously stored header data
        secureHeaderGenerator.clear();

        //Allowing the header to be added to requests made to the current session
        getDataStore().putToken("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER", Boolean.toString(true));

        // commandArgs comes from optString, so it is "" rather than null when no value was sent;
        // an empty URL returns "", and handleRead turns that into "read failed".
        if ( !serverUrl.isEmpty() ) {
            ConfigConstants.Keys commonConsts = ConfigConstants.Keys;

            // getting device-level EMM config, if any
            String emmConfigData = resolveEmmConfig(getDataStore().getCredential(commonConsts.getConfigStorageKey()));

            // checking config data for isOrganizationalDevice flag
            boolean isOrganizationalDevice = false;
            // isOrganizationalDevice stays false when the config is empty, lacks the key, is not
            // valid JSON, or holds a value getBoolean cannot coerce.
            if ( !emmConfigData.isEmpty() ) {
                LogFacade.verbose(     LOG_PREFIX + "Saved EMM configuration data found, "
                                    +   "checking for isOrganizationDevice flag"
                );
                try {
                    JSONObject emmConfig = new JSONObject(emmConfigData);
                    if ( emmConfig.has(commonConsts.getOrganizationalDeviceKey()) ) {
                        isOrganizationalDevice = emmConfig.getBoolean(commonConsts.getOrganizationalDeviceKey());
                        LogFacade.verbose(    LOG_PREFIX
                                            + "isOrganizationalDevice flag found, value: "
                                            + isOrganizationalDevice
                        );
                    }
                } catch (Exception ex) {
                    LogFacade.errorWithException( LOG_PREFIX
                                                + "Error getting isOrganizationalDevice value from EMMConfig"
                                                + ", setting false"
                            , ex);
                }
            } else {
                LogFacade.warn(LOG_PREFIX + "No saved EMM configuration data, setting isOrganizationalDevice to false");
            }

            // getDeviceUuid returns "" if the installation id cannot be read, and that empty id is
            // passed on to the generator unchanged.
            String headerValue = secureHeaderGenerator.generateSecureHeader(serverUrl, getDeviceUuid(), isOrganizationalDevice);
            // Only a masked form of the header is logged.
            LogFacade.warn(LOG_PREFIX + "Header value result: " + LogFacade.maskSecret(headerValue));
            return headerValue;
        } else {
            return "";
        }
    }

    /**
     * params is a JSON string with "url", "appInstanceId" and "isOrganizationDevice" (spelled
     * differently from the EMM config key). Unlike generateSecureHeader, the caller supplies the
     * instance id and flag instead of having them read from the device and EMM config.
     */
    private String generateSecureHeaderWithExtras(String params) {
        SecureHeaderGenerator secureHeaderGenerator = getSecureHeaderGenerator();
        // Clearing previously stored header data
        secureHeaderGenerator.clear();

        //Allowing the header to be added to requests made to the current session
        getDataStore().putToken("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER", Boolean.toString(true));
        // serverUrl stays "" if the JSON cannot be parsed or has no "url". generateSecureHeader
        // then returns "" (as for a missing "appInstanceId"), and the read is reported as failed.
        String serverUrl = "";
        boolean isOrganizationalDevice = false;
        String appInstanceId = "";
        if ( !params.isEmpty() ) {
            try {
              JSONObject parsedJson = new JSONObject(params);

              // optBoolean and optString return false and "" for missing keys. For example,
              // {"url":"u"} reaches the generator with url "u", an empty appInstanceId and flag
              // false.
              isOrganizationalDevice = parsedJson.optBoolean("isOrganizationDevice");
              appInstanceId = parsedJson.optString("appInstanceId");
              serverUrl = parsedJson.optString("url");
            } catch(JSONException je) {
                LogFacade.error(LOG_PREFIX + "Issue parsing JSON for secure header generation: " + params);
            }

            String headerValue = secureHeaderGenerator.generateSecureHeader(serverUrl, appInstanceId, isOrganizationalDevice);
            LogFacade.warn(LOG_PREFIX + "Header value result: " + LogFacade.maskSecret(headerValue));
            return headerValue;
        } else {
            return "";
        }
    }

    //get information about the current session
    private ServerInfo getValidSession(){
        // Returns null when the store throws, when getSession yields null (the
        // NullPointerException lands in the catch), or when any of url, user name or person number
        // is null. Callers use a non-null result as the "someone is signed in" gate.
        try{
            ServerInfo serverInfo = getDataStore().getSession();
            if ( (serverInfo.getUrl() == null)
                    || (serverInfo.getUserName() == null)
                    || (serverInfo.getPersonNum() == null) ){
                serverInfo = null;
            }
            return serverInfo;
        }catch(Exception e){
            LogFacade.errorWithException("Error getting session" , e );
            return null;
        }
    }

    @SuppressLint("InlinedApi")
    private void openNotificationSettings(){
        Intent intentSettings = new Intent();
    	Context appContext = getActivity().getApplicationContext();


        // openNotificationSettings reads the level through getSdkVersion, so an override decides
        // the branch. Both branches use the same settings action; only the extras naming the app
        // differ.
        if( getSdkVersion() >= Build.VERSION_CODES.O ){
            intentSettings.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intentSettings.putExtra(Settings.EXTRA_APP_PACKAGE , appContext.getPackageName());
        }else{
            intentSettings.setAction( Settings.ACTION_APP_NOTIFICATION_SETTINGS );
            intentSettings.putExtra("app_package", appContext.getPackageName());
            intentSettings.putExtra("app_uid", appContext.getApplicationInfo().uid);
        }

        // Started from the Activity rather than the application context, so Android needs no
        // FLAG_ACTIVITY_NEW_TASK for this launch.
        getActivity().startActivity(intentSettings);
    }

    /**
     * value is a JSON string with oauthId, oauthSecret, developerName, hasOIDC, realm and csrf.
     * Malformed JSON is only logged: nothing is stored, no refresh starts, and handleWrite still
     * replies "write successful".
     */
    private void handleAuthCredentials(@NonNull final String value){
        JSONObject args;
        try {
            args = new JSONObject(value);
            boolean oidcSession;

            oidcSession = args.optBoolean(HAS_OIDC_KEY);

            OAuthCredentialBean newCredentials = new OAuthCredentialBean(
                    args.optString(OAUTH_ID_KEY),
                    args.optString(OAUTH_SECRET_KEY),
                    args.optString(DEVELOPER_NAME_KEY)
            );

            String csrfToken = args.optString("csrf");
            String realm = args.optString("realm");

            // Credentials are stored under the realm only when one was sent; the refresh below
            // does not depend on that.
            if (!realm.isEmpty()){
                getDataStore().setCredentials(realm, newCredentials);
            }

            // The refresh starts only when the bean reports itself valid, and hasOIDC, which
            // defaults to false, selects the session kind.
            if (newCredentials.isValid()){
                getAuthThreadStarter().startSessionAccessRefresh(newCredentials, oidcSession);
            }

            // Runs whether or not credentials were stored or refreshed; handleCsrfToken itself
            // ignores an empty token.
            handleCsrfToken(csrfToken);

        } catch (JSONException e) {
            LogFacade.errorWithException("Utilities::Error reading authentication credentials" , e);
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; if the service is unavailable,
     * nothing is shown.
     */
    private void showKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm!=null){
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The keyboard request is posted to the field's message queue so it runs after the focus
     * change completes. hasFocus is not checked, so the request runs on both gaining and losing
     * focus.
     */
    private void onFocusChange(EditText editText, View v, boolean hasFocus){
        editText.post( ()-> showKeyboard(editText));
    }

    /**
     * With a passcode of at least four characters, the dialog is dismissed and tracing starts with
     * that code, and the dismiss listener then sends the reply. A shorter code only shows the
     * toast and leaves the dialog open for another try.
     */
    private void onPromptConfirm(EditText editText, AlertDialog alertDialog, View v){
        String passCode = editText.getText().toString();
        if (isPassCodeValid(passCode)){
            alertDialog.dismiss();
            getTraceManager().startTracing(passCode);
        }
    }

    /**
     * The positive button only exists once the dialog is shown, so its listener is set here.
     * Setting it directly on the button replaces AlertDialog's automatic dismiss-on-click, which
     * lets onPromptConfirm keep the dialog open for a short code.
     */
    private void onPromptShow(EditText editText, AlertDialog alertDialog, DialogInterface dialogInterface){
        final AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener( v -> onPromptConfirm(editText, alertDialog, v));
        editText.requestFocus();
    }

    /**
     * Every dismissal, whether by confirm, the negative button or back, sends the reply prebuilt
     * in handleWrite (status true, "write successful"), so the caller is not told whether tracing
     * started.
     */
    private void onPromptDismiss(CallbackContext callbackContext, JSONObject resultSet, DialogInterface dialogInterface){
        sendResult(callbackContext, resultSet);
    }

    //handle cordova-read success and set response values
    private void handleRead(CallbackContext callbackContext, JSONObject commandJson) throws JSONException {

        JSONObject respObj = new JSONObject();
        successStatus = true;
        resultMessage = READ_SUCCESS_MSG;
        // getString would throw for a missing action, but isValidCommand has already checked that
        // one is present.
        String command = commandJson.getString(ACTION_KEY);
        String commandArgs = commandJson.optString(VALUE_KEY);
        String result = "";
        // The session is looked up for every read, though only DEVICE_INFO uses it.
        ServerInfo session = getValidSession();
        LogFacade.verbose(LOG_PREFIX + "Reading values. Command=" + command);

        switch (command) {
            case DEVICE_INFO_CMD: {

                LogFacade.warn(LOG_PREFIX + "Returning device info");
                // Without a valid session the reply is a failure with an empty value.
                if (session == null) {
                    successStatus = false;
                    resultMessage = READ_NO_SESSION_MSG;
                } else {
                    result = buildDeviceInfo(session);
                }
                break;
            }
            case SECURE_APP_HEADER_CMD: {

                LogFacade.warn(LOG_PREFIX + "Encrypting and returning secure app header");
                result = generateSecureHeader(commandArgs);
                // An empty header means either no URL was given or the generator returned nothing;
                // both are reported as "read failed".
                if (result.isEmpty()) {
                    successStatus = false;
                    resultMessage = READ_FAILED_MSG;
                }
                break;
            }
            case SECURE_APP_HEADER_EXTRAS_CMD: {
                LogFacade.warn(LOG_PREFIX + "Encrypting and returning secure app header with extra provided data");
                result = generateSecureHeaderWithExtras(commandArgs);
                if (result.isEmpty()) {
                    successStatus = false;
                    resultMessage = READ_FAILED_MSG;
                }
                break;
            }
            case PUSH_PAYLOAD_CMD:{
                // The read succeeds even when no payload was pending; the value is then whatever
                // the store returned for the missing token.
                result = consumeNotificationActionPayload();
                LogFacade.warn(LOG_PREFIX + "Returning push notification navigation payload");

                break;
            }
            case CAN_SHOW_OPTIN_DIALOG_CMD:{
                LogFacade.warn(LOG_PREFIX + "Returning opt-in info for device");
                result = getOptinInfo();
                LogFacade.verbose(LOG_PREFIX + "Can show opt-in: " + result);
                break;
            }
            case GET_TRACE_MENU_OPTIONS_CMD:{
                result = getTraceMenuOptions();
                LogFacade.warn(LOG_PREFIX + "Returning trace menu options");

                break;
            }
            case GET_OFFLINE_PUNCH_MENU_OPTIONS_CMD:{
                result = getOfflineMenuOptions();
                LogFacade.warn(LOG_PREFIX + "Returning offline punch menu options");

                break;
            }
            case APP_RESUME_CMD: {

                LogFacade.warn(LOG_PREFIX + "On Resume called");
                // Resume and pause reply with an empty value; resume compares the permission saved
                // on pause with the current one and registers or deregisters push to match.
                syncNotificationPermission();

                break;
            }
            case APP_PAUSE_CMD: {

                LogFacade.warn(LOG_PREFIX + "On Pause called");
                savePushPermissionState();

                break;
            }
            case EXTENDED_AUTH_CHECK_CMD: {
                LogFacade.warn(LOG_PREFIX + "Checking extended auth for specified server");
                // The reply is prefilled with value "false" and a success status. It goes out
                // unchanged when no extended sign-in is possible; otherwise ExtendedAuthHandler
                // receives it.
                respObj.put(COMMAND_KEY, command);
                respObj.put(STATUS_KEY, successStatus);
                respObj.put(MSG_KEY, resultMessage);
                respObj.put(VALUE_KEY,Boolean.toString(false));
                attemptExtendedAuth(commandArgs, callbackContext, respObj);
                return; //method returns results so we return here
            }
            case CLEAR_ALL_TOKENS_CMD: {
                LogFacade.warn(LOG_PREFIX + "Clearing auth tokens and credentials for specified server");
                // Cancelling the offline punch upload may throw, for example when no session is
                // set. It is caught here so that token deregistration below still runs.
                try{
                    getPunchUploader().cancelUpload();
                }catch (Exception ex){
                    LogFacade.errorWithException(LOG_PREFIX + "Exception when trying to cancel offline punch upload. Most likely trying to cancel the upload when no session is set: " + ex, ex);
                }
                // deregisterAuthTokens always returns "true", so this read reports success even
                // when no realm or user matched.
                result = deregisterAuthTokens(commandArgs);

                break;
            }
            case OIDC_AUTH_CHECK_CMD: {
                LogFacade.warn(LOG_PREFIX + "Checking OIDC auth for specified server");
                // Same prefilled reply as the extended auth check; here the handler receives it
                // with no prior realm or user lookup.
                respObj.put(COMMAND_KEY, command);
                respObj.put(STATUS_KEY, successStatus);
                respObj.put(MSG_KEY, resultMessage);
                respObj.put(VALUE_KEY,Boolean.toString(false));
                attemptOidcAuth(commandArgs, callbackContext, respObj);
                return; //method returns results so we return here
            }
            default:
                // Reached only by an action that is in READ_COMMANDS but has no case above; each
                // listed action has one, so validated input does not land here.
                successStatus = false;
                resultMessage = READ_FAILED_MSG;
                break;
        }

        // Shared tail for every read that did not return early.
        respObj.put(COMMAND_KEY, command);
        respObj.put(VALUE_KEY, result);
        respObj.put(STATUS_KEY, successStatus);
        respObj.put(MSG_KEY, resultMessage);
        sendResult(callbackContext, respObj);
    }

    /**
     * Sets cross-platform data related to EMM config data, if applicable.
     *
     * Fields passed:
     * isEMMManaged: true if saved EMM config data exists
     * isOrganizationalDevice: the organizational flag, if EMM config data exists and includes it
     *
     * @param jsonObject device description to add the fields to
     */
    private void addEmmFields(JSONObject jsonObject) throws JSONException {
        // Reads the config through resolveEmmConfig, so automation data can stand in for the saved
        // config. For example, a saved config of "{}" gives isEMMManaged true and no
        // isOrganizationalDevice; a parse failure likewise leaves only isEMMManaged true.
        ConfigConstants.Keys commonConsts = ConfigConstants.Keys;
        String realmEmmConfigData = resolveEmmConfig(getDataStore().getCredential(commonConsts.getConfigStorageKey()));

        if ( !realmEmmConfigData.isEmpty() ) {
            // EMM config exists, add to json
            LogFacade.warn(LOG_PREFIX + "Saved EMM configuration data found, EMM managed");
            jsonObject.put("isEMMManaged", true);

            try {
                JSONObject emmConfig = new JSONObject(realmEmmConfigData);

                if ( emmConfig.has(commonConsts.getOrganizationalDeviceKey()) ) {
                    jsonObject.put ("isOrganizationalDevice", emmConfig.getBoolean(commonConsts.getOrganizationalDeviceKey()) );
                }
            } catch (Exception ex) {
                LogFacade.errorWithException( LOG_PREFIX
                        + "Error getting isOrganizationalDevice value from EMMConfig"
                        , ex);
            }
        } else {
            LogFacade.warn(LOG_PREFIX + "No saved EMM configuration data, not EMM managed");
            jsonObject.put("isEMMManaged", false);
        }
    }

    //handle cordova-write success and set response values
    private void handleWrite(CallbackContext callbackContext, JSONObject commandJson) throws JSONException {

        // Write replies carry command, status and msg; only AUTOMATION adds a value.
        JSONObject respObj = new JSONObject();
        successStatus = true;
        resultMessage = WRITE_SUCCESS_MSG;
        String command = commandJson.getString(ACTION_KEY);
        String commandIncomingValue = commandJson.optString(VALUE_KEY);

        switch (command) {
            case SENDER_ID_CMD: // Storing the sender id and registering for push notifications
                LogFacade.warn(LOG_PREFIX + "Retrieving and registering push token for sender id");

                // Requires a valid session. registerPushToken silently ignores an empty sender id,
                // and the write still reports success.
                if (getValidSession() == null){
                    successStatus = false;
                    resultMessage = WRITE_NO_SESSION_MSG;
                } else {
                    registerPushToken(commandIncomingValue);
                }

                break;

            case AUTH_CMD:  // Saving credentials
                LogFacade.warn(LOG_PREFIX + "Saving authentication credentials");
                // Without a valid session the credentials in the value are dropped and the reply
                // reports "write failed, no session".
                if (getValidSession() == null){
                    successStatus = false;
                    resultMessage = WRITE_NO_SESSION_MSG;
                } else {
                    handleAuthCredentials(commandIncomingValue);
                }

                break;

            case START_TRACE_CMD: // Turns on a log trace
                LogFacade.warn(LOG_PREFIX + "Starting log tracing");
                // The reply is built with a success status before tracing has started, then sent
                // by startTraceOrPrompt or by the prompt's dismiss listener.
                respObj.put(COMMAND_KEY, command);
                respObj.put(STATUS_KEY, successStatus);
                respObj.put(MSG_KEY, resultMessage);
                startTraceOrPrompt(callbackContext, respObj);
                return;

            case STOP_TRACE_CMD: // Turns off a log trace, should an ongoing trace exist
                LogFacade.warn(LOG_PREFIX + "Stopping log tracing");
                // Any ongoing trace stops; the write reports success either way.
                stopTrace();

                break;

            case SHARE_TRACE_CMD: // Shares a trace file
                LogFacade.warn(LOG_PREFIX + "Sharing log trace");
                // Failures while sharing are only logged, so the write still reports success.
                shareTraceFile();

                break;

            case CORDOVA_LOG_WRITE_CMD:

                // An absent value arrives as "", which logCordovaMessage writes as a verbose
                // "CordovaPlugin::".
                logCordovaMessage(commandIncomingValue);

                break;

            case NAVIGATE_SETTINGS_CMD:

                LogFacade.warn(LOG_PREFIX + "Navigating to application notification settings");
                openNotificationSettings();

                break;
            case AUTOMATION_CMD:

                LogFacade.warn(LOG_PREFIX + "Setting automation values");
                // Parse and release-build failures make the result "", but the status stays true.
                String result = runAutomationCommand(commandIncomingValue);
                respObj.put(VALUE_KEY, result);
                break;

            default: // "write failed" will be sent if no case is met
                // Reached only by a listed write action with no case above; the reply then has no
                // value field.
                successStatus = false;
                resultMessage = WRITE_FAILED_MSG;
                break;
        }


        respObj.put(COMMAND_KEY, command);
        respObj.put(STATUS_KEY, successStatus);
        respObj.put(MSG_KEY, resultMessage);
        sendResult(callbackContext, respObj);
    }

    /**
     * The stored metrics must be a JSON object with a numeric lastRequestDate, and any non-zero
     * value means a review was requested. {"lastRequestDate":0} yields false; a missing key,
     * non-JSON text or a null token throws, is caught, and leaves the key out of the description.
     */
    private void addAppReviewStatus(@NonNull final JSONObject jsonObject){
        try {
            String userEventsData = getDataStore().getToken(APP_EVENTS_METRICS_KEY);
            if (userEventsData.isEmpty()){
                LogFacade.warn(LOG_PREFIX + "App events metrics is empty, app review requested is false");
                jsonObject.put(APP_REVIEW_REQUESTED_KEY, false);
            } else {
                JSONObject jsonString = new JSONObject(userEventsData);
                double lastReviewRequestedDate = jsonString.getDouble(LAST_REQUEST_DATE_KEY);
                LogFacade.warn(LOG_PREFIX + "App events metrics is not empty, app review requested date is " + lastReviewRequestedDate);
                jsonObject.put(APP_REVIEW_REQUESTED_KEY, lastReviewRequestedDate != 0);
            }

        } catch (Exception ex) {
            LogFacade.errorWithException(LOG_PREFIX + "Error getting app-review-requested value from UserEventsData", ex);
        }
    }

    /**
     * Sign-in is attempted only when the URL maps to both a non-empty realm and a stored user, and
     * that user's mobile extras hold extendedAuth true. In every other case the prefilled reply,
     * value "false", is sent at once.
     */
    private void attemptExtendedAuth(String serverURL, CallbackContext callbackContext, JSONObject responseResult){
        String realm = getDataStore().findRealmForUrl(serverURL);
        UserInfo userInfo = getDataStore().getUserForServerUrl(serverURL);
        if (userInfo != null && realm != null && !realm.isEmpty()){
            LogFacade.verbose(LOG_PREFIX + "Last realm: " + realm);
            LogFacade.verbose(LOG_PREFIX + "Last logged in user: " + LogFacade.maskSecret(userInfo.getPersonName()));
            if (userInfo.getMobileExtrasJson().optBoolean("extendedAuth")){
                LogFacade.warn(LOG_PREFIX + "Attempting to authenticate for last logged on user");
                ExtendedAuthHandler authHandler = new ExtendedAuthHandler(callbackContext, responseResult);
                getAuthThreadStarter().startAuthentication(realm, userInfo.getPersonNum(), authHandler, false, false, false);
            } else {
                LogFacade.warn(LOG_PREFIX + "Last user does not have access to extended authentication");
                sendResult(callbackContext, responseResult);
            }
        } else {
            LogFacade.warn(LOG_PREFIX + "Could not find a realm or user to log in as");
            sendResult(callbackContext, responseResult);
        }
    }



    //save sender id and register for push notifications
    private void registerPushToken(String pushSenderId){
        // The sender id is stored even when notifications are off, so that
        // syncNotificationPermission can register it later when the user allows them. In that case
        // any existing registration is dropped instead.
        if (pushSenderId != null && pushSenderId.length() > 0) {
            getDataStore().setPushSenderId(pushSenderId);
            if (areNotificationsEnabled()) {
                getPushManager().registerSenderId(pushSenderId);
            } else {
                getPushManager().deregisterSenderId();
            }
        }
    }

    /**
     * The parameter string goes to the auth starter as received; the handler receives the callback
     * and the prefilled reply.
     */
    private void attemptOidcAuth(String oidcParamString, CallbackContext callbackContext, JSONObject responseResult) {
        ExtendedAuthHandler authHandler = new ExtendedAuthHandler(callbackContext, responseResult);
        getAuthThreadStarter().startOidcAuthentication(oidcParamString, authHandler);
    }

    /**
     * Undoes what the header generators set: it clears the generator and deletes the allow flag
     * before the lookup, so both happen even when no realm or user matches. Tokens are
     * deregistered only when both are found.
     */
    private String deregisterAuthTokens(String serverURL){
        SecureHeaderGenerator secureHeaderGenerator = getSecureHeaderGenerator();
        secureHeaderGenerator.clear();
        getDataStore().deleteToken("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER");
        String realm = getDataStore().findRealmForUrl(serverURL);
        UserInfo userInfo = getDataStore().getUserForServerUrl(serverURL);
        if (userInfo != null && realm != null && !realm.isEmpty()){
            LogFacade.warn(LOG_PREFIX + "Retrieving Oauth credentials and tokens to deregister them with WFD");
            OAuthCredentialBean credentialBean = getDataStore().getRealmCredentials(realm);
            OAuthTokenBean tokenBean = getDataStore().getOAuthTokens(realm, userInfo.getPersonNum());
            getAuthThreadStarter().startDeregisterAccessRefresh(realm, userInfo.getPersonNum(), credentialBean, tokenBean);
        } else {
            LogFacade.warn(LOG_PREFIX + "Could not find a realm or user for serverURL=" + serverURL);
        }
        return Boolean.TRUE.toString();
    }

    /**
     * jsonString must hold "autocmd" and may hold "cmdvalue"; a missing autocmd throws
     * JSONException and yields "". Exceptions other than the two caught ones propagate out of
     * handleWrite.
     */
    private String runAutomationCommand(String jsonString){
        String result = "";

        try{
            JSONObject command = new JSONObject(jsonString);
            String autoCmd = command.getString("autocmd");
            String cmdValue = command.optString("cmdvalue");
            result = getAutomationManager().runCommand(autoCmd, cmdValue);
        } catch (JSONException jsonException){
            LogFacade.errorWithException(LOG_PREFIX + "Issue parsing automation command", jsonException);
        } catch (IllegalStateException exception){
            LogFacade.errorWithException(LOG_PREFIX + "Issue trying to set automation values, most likely a release build", exception);
        }

        return result;
    }

    /**
     * Stores the permission seen at pause, so the next resume can tell whether the user changed it
     * in system settings.
     */
    private void savePushPermissionState(){
        getDataStore().setNotificationPermission(areNotificationsEnabled());
    }

    /**
     * The receiving app gets a copy of the trace in a temp file named trace.txt, not the live
     * file. Its URI comes from FileProvider under the authority APPLICATION_ID + ".log.provider",
     * which must match a provider declared in the manifest. Any exception, including a
     * FileProvider path mismatch, is only logged.
     */
    private void shareTraceFile(){
        Context context = getActivity();
        try{

            String traceFilePath = getTraceManager().getTraceFilePath();

            File traceFileOriginal = new File(traceFilePath);
            File logFile = getTraceFile();

            copyFile(traceFileOriginal, logFile);

            Uri logFileUri = getTraceFileUri(context, WFDUtils.getStringBuildConfig("APPLICATION_ID")
                                         + ".log.provider", logFile);

            ResourceLookup resourceLookup = getResourceHelper();

            // Missing string resources fall back to "", so the chooser can open with an empty
            // title, subject or body.
            String sharePrompt = resourceLookup.getStringOrDefault(context, "diag_trace_file_share_prompt", "");
            String subjectText = resourceLookup.getStringOrDefault(context, "diag_trace_file_email_subject", "");
            String bodyText = resourceLookup.getStringOrDefault(context,"diag_trace_file_email_body", "");

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL,"");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
            sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            sendIntent.putExtra(Intent.EXTRA_STREAM, logFileUri);
            // Without the read grant, the app picked in the chooser could not open the content
            // URI.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(sendIntent, sharePrompt));
        } catch (Exception ex){
            LogFacade.errorWithException(LOG_PREFIX + "Error displaying share trace options", ex);
        }
    }

    /**
     * Acts only with a valid session and a stored sender id, and only when the current permission
     * differs from the one saved at pause. For example, if pause saved false and the user then
     * enabled notifications, resume registers the stored id. The saved flag is not updated here.
     */
    private void syncNotificationPermission(){
        if (getValidSession() != null && getDataStore().getPushSenderId().length() > 0) {

            boolean newNotificationPermission = areNotificationsEnabled();
            boolean oldNotificationPermission = getDataStore().hasNotificationPermission();

            if (newNotificationPermission != oldNotificationPermission) {
                if (newNotificationPermission) {

                    LogFacade.verbose(LOG_PREFIX + "Notifications allowed");
                    String pushSenderId = getDataStore().getPushSenderId();
                    getPushManager().registerSenderId(pushSenderId);

                } else {

                    LogFacade.verbose(LOG_PREFIX + "Notifications disallowed");
                    getPushManager().deregisterSenderId();

                }
            }
        }
    }

    //turn on a log trace
    private void startTraceOrPrompt(CallbackContext callbackContext, JSONObject responseResult){
        // If tracing is already on, the reply goes out at once; otherwise it is deferred until the
        // passcode prompt is dismissed.
        if (!getTraceManager().isTracingEnabled()){
            showTracePrompt(callbackContext, responseResult);
        } else {
            sendResult(callbackContext, responseResult);
        }
    }

    //turn off a log trace if there is one
    private void stopTrace(){
        getTraceManager().stopTracing();
    }

    /**
     * This checks if the provided command is a known command corresponding to the
     * specified command type (read or write)
     *
     * @param commandType Type of the command ('read' or 'write')
     * @param commandValue Value of the command
     * @return Boolean specifying whether or not the command is a known command.
     */
    private boolean isKnownCommand(String commandType, String commandValue){
        // Any type other than READ is checked against the write list; isValidCommand has already
        // limited the type to the two values.
        if(commandType.equals(READ_TYPE)){
            return READ_COMMANDS.contains(commandValue);
        } else {
            return WRITE_COMMANDS.contains(commandValue);
        }
    }

    /**
     * This logs messages received from the Cordova side.
     * Messages starting with INFO are logged as warnings, messages starting with
     * ERROR as errors, and all others as verbose messages.
     *
     * @param logMsg Log message to write.
     */
    private void logCordovaMessage( String logMsg ){
        if( logMsg != null ){
            int tagIndex = logMsg.indexOf(':');

            // The kept text starts at the colon itself. For example, "INFO:started" is logged as a
            // warning with the text "CordovaPlugin:::started". A message without a colon is kept whole.
            String formattedLogMsg = "CordovaPlugin::" + logMsg.substring(Math.max(tagIndex, 0));

            // The prefix test runs on the raw message, so "INFORMATION:x" also logs as a warning.
            if( logMsg.startsWith( "INFO" ) ){
                LogFacade.warn(formattedLogMsg);
            } else if( logMsg.startsWith("ERROR") ){
                LogFacade.error(formattedLogMsg);
            } else {
                LogFacade.verbose(formattedLogMsg);
            }
        }
    }

    //fetch and pass along device information
    private String buildDeviceInfo(@NonNull final ServerInfo session) throws JSONException {
        // getBuildInfo must return a JSON object string, or the JSONException leaves handleRead
        // and reaches Cordova. Result shape:
        // {"personId","appInstanceId","mobileDevice":{"description":{build info, appVersion,
        // isEMMManaged,
        // …},"permissions":{"push","scan","location"}},"mobileDeviceType":"ANDROID"}.
        JSONObject deviceInfo = new JSONObject();
        JSONObject mobileDevice = new JSONObject();
        JSONObject mobileDeviceDescription = new JSONObject(getBuildInfo());
        JSONObject mobilePermissions = new JSONObject();

        //mobile device description
        String personId = session.getPersonNum();
        String appInstanceId = getDeviceUuid();

        mobileDeviceDescription.put("appVersion", getAppVersion());
        addEmmFields(mobileDeviceDescription);
        addAppReviewStatus(mobileDeviceDescription);

        mobileDevice.put("description", mobileDeviceDescription);

        //mobile device permissions
        mobilePermissions.put("push", areNotificationsEnabled());
        mobilePermissions.put("scan", hasCameraPermission());
        mobilePermissions.put("location",hasLocationPermission());

        mobileDevice.put("permissions" , mobilePermissions);

        //mobile device info
        deviceInfo.put("personId" , personId);
        deviceInfo.put("appInstanceId" , appInstanceId);
        deviceInfo.put("mobileDevice" , mobileDevice);
        deviceInfo.put("mobileDeviceType" , "ANDROID");

        return deviceInfo.toString();
    }


    /**
     * For example, with tracing off and a trace file present the result is
     * ["START_TRACE","SHARE_TRACE"]; with tracing on and no file it is ["STOP_TRACE"].
     */
    private String getTraceMenuOptions(){
        JSONArray traceMenuOptions = new JSONArray();
        if (getTraceManager().isTracingEnabled()){
            traceMenuOptions.put(STOP_TRACE_CMD);
        } else {
            traceMenuOptions.put(START_TRACE_CMD);
        }
        if (getTraceManager().hasTraceFile()){
            traceMenuOptions.put(SHARE_TRACE_CMD);
        }
        return traceMenuOptions.toString();
    }

    /**
     * The result is always the one-entry array ["AUTO_UPLOAD"].
     */
    private String getOfflineMenuOptions(){
        JSONArray options = new JSONArray();

        options.put(AUTO_UPLOAD_VALUE);

        return options.toString();
    }

    /**
     * The counter reported is the value read before any increment. Without permission, reads of 1
     * to 4 give false and store 2 to 5; the read of 5 gives "true" and stores 6; after that, 7 is
     * never stored, so it stays at 6 and later reads give false. With permission, any count other
     * than 1 or 6 is reset to 1, so a count of 6 survives and keeps the dialog from returning.
     */
    private String getOptinInfo() throws JSONException {
        JSONObject optinInfo = new JSONObject();
        String canShowDialog = "false";
        boolean hasNotificationPermission = areNotificationsEnabled();
        int count = getDataStore().getPushNotificationPrimerCount();

        optinInfo.put("notificationOptinCounter", count);

        if (!hasNotificationPermission){
            if(count == 5){
                canShowDialog = "true";
            }
            // Capping the stored value at 6 keeps the counter from growing once the dialog has had
            // its single showing.
            count = count + 1;
            if (count <= 6){
                getDataStore().setPushNotificationPrimerCount(count);
            }
        } else if (count != 1 && count != 6){
            LogFacade.warn(LOG_PREFIX + "Resetting opt-in priming dialog count to 1");
            getDataStore().setPushNotificationPrimerCount(1);
            optinInfo.put("notificationOptinCounter", 1);
        }

        optinInfo.put("currentPermissionSetting", (hasNotificationPermission ? "ALLOWED" : "NOT_ALLOWED") );
        // The flag is sent as the string "true" or "false", not as a JSON boolean.
        optinInfo.put("canShowOptinDialog" , canShowDialog);

        return optinInfo.toString();
    }

    protected PushNotificationUtils getPushManager() {
        return getEnvironment().getPushNotificationUtils();
    }

    /**
     * A new lookup helper is created on each call.
     */
    protected ResourceLookup getResourceHelper() {
        return new ResourceLookup();
    }

    protected int getSdkVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * A generator is requested from the factory on each call. Callers that clear and then generate
     * hold one local reference so that both steps act on the same object.
     */
    protected SecureHeaderGenerator getSecureHeaderGenerator() {
        return getNetworkFactory().createSecureHeader(ServiceLocator.getLogger(), "UKGDimensions");
    }

    protected NetworkFactory getNetworkFactory() {
        return NetworkFactory.Companion.getInstance();
    }

    /**
     * FileOutputStream truncates an existing file, so each share overwrites the previous copy.
     */
    protected File getTraceFile() {
        return WFDUtils.createTempFile("trace.txt");
    }

    /**
     * The parameter named packageName is used as the FileProvider authority.
     */
    protected Uri getTraceFileUri(Context context, String packageName, File logFile) {
        return FileProvider.getUriForFile(context,packageName, logFile);
    }

    protected WFDUtils getEnvironment() {
       return WFDUtils.getInstance();
    }

    /**
     * This initializes the lists of known read and write commands.
     */
    protected void initCommandLists(){
        if(READ_COMMANDS.isEmpty()) {
            READ_COMMANDS.add(DEVICE_INFO_CMD);
            READ_COMMANDS.add(GET_TRACE_MENU_OPTIONS_CMD);
            READ_COMMANDS.add(CAN_SHOW_OPTIN_DIALOG_CMD);
            READ_COMMANDS.add(APP_RESUME_CMD);
            READ_COMMANDS.add(APP_PAUSE_CMD);
            READ_COMMANDS.add(PUSH_PAYLOAD_CMD);
            READ_COMMANDS.add(EXTENDED_AUTH_CHECK_CMD);
            READ_COMMANDS.add(CLEAR_ALL_TOKENS_CMD);
            READ_COMMANDS.add(OIDC_AUTH_CHECK_CMD);
            READ_COMMANDS.add(SECURE_APP_HEADER_CMD);
            READ_COMMANDS.add(GET_OFFLINE_PUNCH_MENU_OPTIONS_CMD);
            READ_COMMANDS.add(SECURE_APP_HEADER_EXTRAS_CMD);
        }

        if(WRITE_COMMANDS.isEmpty()) {
            WRITE_COMMANDS.add(START_TRACE_CMD);
            WRITE_COMMANDS.add(STOP_TRACE_CMD);
            WRITE_COMMANDS.add(SHARE_TRACE_CMD);
            WRITE_COMMANDS.add(CORDOVA_LOG_WRITE_CMD);
            WRITE_COMMANDS.add(SENDER_ID_CMD);
            WRITE_COMMANDS.add(NAVIGATE_SETTINGS_CMD);
            WRITE_COMMANDS.add(AUTH_CMD);
            WRITE_COMMANDS.add(AUTOMATION_CMD);
        }
    }

    /**
     * The prompt takes a numeric passcode. The positive button gets a null listener here, and
     * onPromptShow installs the real one after show. Resource ids are looked up by name at run
     * time.
     */
    protected void showTracePrompt(CallbackContext callbackContext, JSONObject responseResult){
        ResourceLookup resourceLookup = getResourceHelper();
        Activity activity = getActivity();
        int alertStyle = resourceLookup.getResourceId(activity,"AlertTheme", ResourceLookup.ResourceType.STYLE);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), alertStyle);
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setOnFocusChangeListener( (v, hasFocus) -> onFocusChange(editText, v, hasFocus));
        alertBuilder.setView(editText);

        int message = resourceLookup.getResourceId(activity, "alert_trace_file_user_prompt",
                ResourceLookup.ResourceType.STRING);
        int positiveText = resourceLookup.getResourceId(activity,"dialog_positive",
                ResourceLookup.ResourceType.STRING);
        int negativeText = resourceLookup.getResourceId(activity, "dialog_negative",
                ResourceLookup.ResourceType.STRING);

        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, null);

        final AlertDialog alert = alertBuilder.create();
        alert.setOnShowListener( dialogInterface -> onPromptShow(editText, alert, dialogInterface));
        alert.setOnDismissListener( dialogInterface -> onPromptDismiss(callbackContext, responseResult, dialogInterface));
        alert.show();
    }

    /**
     * Always sends Status.OK, so callers learn of failure only from the "status" field of the
     * reply.
     */
    protected void sendResult(CallbackContext callbackContext, JSONObject responseResult){
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, responseResult);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * A null or empty token does nothing. Otherwise the token is saved and event configuration is
     * fetched, then the three launch-notification tokens are read and all three deleted. The
     * action is passed to the notification handler, flagged as post-login, only when all three
     * were non-empty.
     */
    protected void handleCsrfToken( String token ){
        if ( (token != null) && !token.isEmpty() ){
            LogFacade.warn(LOG_PREFIX + "Saving CSRF token");
            getDataStore().putToken("CSRF_TOKEN", token );
            LogFacade.warn(LOG_PREFIX + "Sending web socket requests");
            LogFacade.verbose(LOG_PREFIX + "Retrieving event configuration");
            getEventConfigManager().retrieveConfiguration(token);
            //if there is notification data pending then send event to NotificationActionHandler
            String notificationTitle = getDataStore().getToken("APP_LAUNCH_NOTIFICATION_TITLE");
            String notificationAction = getDataStore().getToken("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD");
            String notificationActionDisplayName = getDataStore().getToken("APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME");
            getDataStore().deleteToken("APP_LAUNCH_NOTIFICATION_TITLE");
            getDataStore().deleteToken("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD");
            getDataStore().deleteToken("APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME");
            if( (notificationTitle.length() > 0) && (notificationAction.length() > 0) && (notificationActionDisplayName.length() > 0)){
                LogFacade.verbose(LOG_PREFIX + "Sending notification action");
                Bundle extras = new Bundle();
                extras.putString("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE", notificationTitle);
                extras.putString("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD", notificationAction);
                extras.putString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME", notificationActionDisplayName);
                extras.putBoolean("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", true);
                getNotificationEventHandler().handleAction(getActivity().getApplicationContext(), extras);
            }
        }
    }

    /**
     * The command lists are ensured on every call. A missing or malformed first argument throws
     * JSONException to Cordova, and returning false for any other action lets Cordova report it as
     * unknown.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        //Init command list
        initCommandLists();

        if (action.equals( "performCommand" )) {
            String incomingCommand = args.getString(0);
            JSONObject commandJson = new JSONObject(incomingCommand);
            if (isValidCommand(commandJson)){
                String type = commandJson.getString(TYPE_KEY);
                if(READ_TYPE.equals(type)){
                    handleRead(callbackContext, commandJson);
                }else if(WRITE_TYPE.equals(type)){
                    handleWrite(callbackContext, commandJson);
                }
            } else {
                // The rejection reply has only status and msg, with no command or value.
                JSONObject respObj = new JSONObject();
                successStatus = false;
                resultMessage = WRONG_ARGUMENTS_MSG;
                respObj.put(STATUS_KEY,successStatus);
                respObj.put(MSG_KEY,resultMessage);
                sendResult(callbackContext, respObj);
            }
            return true;
        }

        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The nested try-with-resources closes the output
     * before the input, even when a read or write fails.
     */
    protected void copyFile(File source, File dest) throws IOException {
        try (InputStream is = new FileInputStream(source)) {
            try (OutputStream os = new FileOutputStream(dest)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
            }
        }
    }

    protected Activity getActivity() {
        return this.cordova.getActivity();
    }

    protected void showMinLengthToast(){
        int minLengthMsg = getResourceHelper().getResourceId(getActivity(), "alert_trace_min_length_message",
                    ResourceLookup.ResourceType.STRING);
        Toast.makeText(getActivity(), minLengthMsg, Toast.LENGTH_SHORT).show();
    }

    protected String getAppVersion() {
        return WFDUtils.getStringBuildConfig("VERSION_NAME");
    }

    /**
     * Returns "" when the installation id cannot be read, so callers receive an empty instance id
     * rather than an exception.
     */
    protected String getDeviceUuid() {
        String uuid = "";
        try {
            uuid = InstallationId.getInstallationId(getEnvironment().getAppContext());
        } catch (InstallationException ex) {
            LogFacade.errorWithException("Utilities::There was an error reading the UUID", ex);
        }
        return uuid;
    }

    protected AuthThreadStarter getAuthThreadStarter() {
        return getNetworkFactory().getAuthThreadStarter();
    }

    /**
     * Automation data replaces the live config only in non-release builds where SET_EMM_DICT is
     * set. If checking or reading that data throws, the live config is returned.
     */
    protected String resolveEmmConfig(String liveEmmConfigData) {
        try{
            if( !getAutomationManager().isReleaseBuild() && getAutomationManager().isCommandSet("SET_EMM_DICT") ) {
                String automationEmmConfig = getAutomationManager().getEmmDict();

                LogFacade.warn(LOG_PREFIX + "Automation value for EMM config data set to: " + automationEmmConfig);

                return automationEmmConfig;
            } else {
                return liveEmmConfigData;
            }
        } catch (Exception ex) {
            LogFacade.errorWithException(LOG_PREFIX + "There was an exception trying to use automation EMM config data", ex);
            return liveEmmConfigData;
        }
    }

    /**
     * Returns false when "type" is missing, when it is neither READ nor WRITE, or when a valid
     * type comes with a missing or unknown action.
     */
    protected boolean isValidCommand(JSONObject commandJson){
        String commandType;
        try{
            commandType = commandJson.getString(TYPE_KEY);
        } catch (JSONException err){
            LogFacade.error(LOG_PREFIX + "No command type");
            return false;
        }
        boolean validType = (commandType.equals(WRITE_TYPE)||commandType.equals(READ_TYPE));
        boolean validValue;
        try{
            // the action is only looked up for a valid command type
            validValue = validType && isKnownCommand(commandType, commandJson.getString(ACTION_KEY));
        }catch (JSONException err){
            LogFacade.error(LOG_PREFIX + "No command action");
            return false;
        }
        return validType && validValue;
    }


    protected AutomationHelper getAutomationManager(){
        return AutomationHelper.getInstance();
    }

    /**
     * Checks only the length, so four characters are enough; a rejected code also shows the
     * minimum-length toast.
     */
    protected boolean isPassCodeValid(String passCode) {
        boolean isValid = true;
        if (passCode.length() < MIN_PASS_CODE_LENGTH){
            isValid = false;
            showMinLengthToast();
        }
        return isValid;
    }

    protected boolean hasCameraPermission(){
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected SessionDataManager getDataStore(){
        return SessionDataManager.getInstance();
    }



    protected String getBuildInfo(){
        return WFDUtils.getDeviceInfo();
    }

    /**
     * OverrideUserAgent wins; AppendUserAgent is stored, in full, as the same token only when no
     * override is set. With neither preference set, the stored token is left as it was.
     */
    @Override
    protected void pluginInitialize(){
        super.pluginInitialize();
        String override = this.preferences.getString("OverrideUserAgent", null);
        if (override != null) {
            getDataStore().putToken("MOBILE_APP_USER_AGENT", override );
        } else {
            override = this.preferences.getString("AppendUserAgent", null);
            if (override != null) {
                getDataStore().putToken("MOBILE_APP_USER_AGENT", override );
            }
        }
    }

    protected PushEventConfiguration getEventConfigManager(){
        return getEnvironment().getPushEventConfiguration();
    }

    /**
     * Either coarse or fine location is enough for the "location" permission to report true.
     */
    protected boolean hasLocationPermission(){
        return (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getActivity(),
                                               Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The same logger from ServiceLocator is also handed to the secure header factory.
     */
    protected Logger getTraceManager(){
        return ServiceLocator.getLogger();
    }


    protected NotificationActionHandler getNotificationEventHandler(){
        return getEnvironment().getNotificationActionMgr();
    }

    /**
     * Reflects the app-level notification switch, which is the value used for push registration
     * and for the opt-in logic.
     */
    protected boolean areNotificationsEnabled(){
        return NotificationManagerCompat.from(getActivity().getApplicationContext()).areNotificationsEnabled();
    }

    /**
     * Builds a new upload manager on each call, bound to WorkManager and the shared data store.
     */
    protected OfflinePunchUploadController getPunchUploader(){
        return new OfflinePunchUploadManager(WorkManager.getInstance(getActivity().getApplicationContext()), getDataStore());
    }

}
