/*
 * Bridges JavaScript commands to a review-rules object. execute accepts only the "performCommand"
 * action. It parses args[0] as a JSON command, checks its type and action against the read and
 * write allow-lists, and sends it to handleRead or handleWrite. A read returns the current config
 * as Gson JSON text. A write either replaces the config or records a named event. Every reply
 * carries command, status and msg fields. initialize must run before execute, because it builds
 * the ReviewRuleManager that every handler uses.
 */
package com.pelviza.dimensions.enterprise.plugins

import android.app.Activity
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.data.config.EventsRepositoryImpl
import com.pelviza.dimensions.enterprise.appevents.AppEventsConfig
import com.pelviza.dimensions.enterprise.review.ReviewRuleManager
import com.pelviza.dimensions.enterprise.review.ReviewRules
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class AppReview : CordovaPlugin() {

    /**
     * Shared scratch state for building replies. execute resets these fields at the start of each
     * call, and each handler then sets them before it builds its reply.
     */
    private var succeeded = true
    private var message = ""
    private var command = ""

    private val logTag = "AppReview::"

    private val gson = Gson()

    /**
     * Assigned only in initialize, so any command handled before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var appReviewManager: ReviewRules

    companion object {
        // Supported Commands
        const val EVENT_COMMAND = "APP_REVIEW_EVENT"
        const val CONFIG_COMMAND = "APP_REVIEW_CONFIG"

        // message keys
        const val WRITE_SUCCESS_MSG = "write successful"
        const val WRITE_FAILURE_MSG = "write failed"
        const val READ_SUCCESS_MSG = "read successful"
        const val READ_FAILURE_MSG = "read failed"
        const val WRONG_ARGUMENTS_MSG = "Wrong command arguments"

        // command Keys
        const val READ_TYPE = "READ"
        const val WRITE_TYPE = "WRITE"
        const val TYPE_KEY = "type"
        const val ACTION_KEY = "action"
        const val VALUE_KEY = "value"
        const val COMMAND_KEY = "command"
        /**
         * Same string as VALUE_KEY, so a read reply puts its payload under the key that write
         * commands read their input from.
         */
        const val PAYLOAD_KEY = "value"
        const val STATUS_KEY = "status"
        const val MSG_KEY = "msg"

        /**
         * These lists live in the companion, so every instance of the plugin shares them.
         * initKeyLists fills them lazily.
         */
        private val READABLE_KEYS: MutableList<String> = ArrayList()
        private val WRITABLE_KEYS: MutableList<String> = ArrayList()
    }

    /**
     * Each list is filled only while it is empty, so calling execute again does not add duplicate
     * keys.
     */
    private fun initKeyLists() {

        // READABLE_KEYS
        if (READABLE_KEYS.isEmpty()) {
            READABLE_KEYS.add(CONFIG_COMMAND)
        }

        // WRITABLE_KEYS
        if (WRITABLE_KEYS.isEmpty()) {
            WRITABLE_KEYS.add(CONFIG_COMMAND)
            WRITABLE_KEYS.add(EVENT_COMMAND)
        }
    }


    private fun handleRead(callbackContext: CallbackContext, args: JSONObject) {
        val result = JSONObject()
        var configJSON = ""
        succeeded = true
        message = READ_SUCCESS_MSG
        command = args.getString(ACTION_KEY)
        LogFacade.verbose(logTag + "Reading values. Command=" + command)
        if (CONFIG_COMMAND == command) {
            // The config reaches JavaScript as a JSON string nested under the value key, not as a
            // JSON object.
            configJSON = gson.toJson(appReviewManager.config)
        } else {
            succeeded = false
            message = READ_FAILURE_MSG
        }
        result.put(COMMAND_KEY, command)
        result.put(PAYLOAD_KEY, configJSON)
        result.put(STATUS_KEY, succeeded)
        result.put(MSG_KEY, message)
        sendResult(callbackContext, result)
    }

    private fun handleWrite(callbackContext: CallbackContext, args: JSONObject) {
        succeeded = true
        message = WRITE_SUCCESS_MSG
        command = args.getString(ACTION_KEY)
        // getString throws JSONException when the value key is absent, and this method does not
        // catch it.
        val json = args.getString(VALUE_KEY)
        LogFacade.verbose(logTag + "Writing values. Command=" + command)
        when (command) {
            // Gson parses the value text into AppEventsConfig, and that object becomes the new
            // config.
            CONFIG_COMMAND -> appReviewManager.updateConfig(gson.fromJson(json, AppEventsConfig::class.java))
            EVENT_COMMAND -> {
                // The value is itself JSON text. Its name field becomes the event id, for example
                // {"name":"punch"} records "punch". optString returns an empty string when name is
                // absent.
                val eventId = JSONObject(json).optString("name")
                appReviewManager.recordEvent(eventId)
            }
            else -> {
                succeeded = false
                message = WRITE_FAILURE_MSG
            }
        }
        // Unlike a read reply, a write reply has no value field.
        val result = JSONObject()
        result.put(COMMAND_KEY, command)
        result.put(STATUS_KEY, succeeded)
        result.put(MSG_KEY, message)
        sendResult(callbackContext, result)
    }

    private fun sendResult(callbackContext: CallbackContext?, result: JSONObject) {
        // The status is OK even when the command failed, so JavaScript must check the status field
        // in the result.
        callbackContext?.sendPluginResult(PluginResult(PluginResult.Status.OK, result))
    }

    /**
     * Any type other than READ is checked against the writable list. isValidCommand has already
     * limited the type to READ or WRITE.
     */
    private fun isAllowed(type: String, key: String) = if (type == READ_TYPE)
        READABLE_KEYS.contains(key)
    else
        WRITABLE_KEYS.contains(key)

    /**
     * Returns false, and does not throw, when type or action is missing, when type is not READ or
     * WRITE, or when the action is not allowed for that type. For example, READ with
     * APP_REVIEW_EVENT fails because the event key is only writable.
     */
    private fun isValidCommand(args: JSONObject): Boolean {
        val type: String
        try {
            type = args.getString(TYPE_KEY)
        } catch (e: JSONException) {
            LogFacade.error(logTag + "No command type")
            return false
        }

        if (type != READ_TYPE && type != WRITE_TYPE) {
            return false
        }

        val action: String
        try {
            action = args.getString(ACTION_KEY)
        } catch (e: JSONException) {
            LogFacade.error(logTag + "No command action")
            return false
        }

        return isAllowed(type, action)
    }

    /**
     * Returns true for performCommand even when the command is rejected, since the rejection goes
     * back as a reply. Any other action returns false and sends no reply.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        succeeded = true
        message = ""
        command = ""

        initKeyLists()
        val validAction = action == "performCommand"
        if (validAction) {
            val commandArgs = args.getString(0)
            val data = JSONObject(commandArgs)
            if (isValidCommand(data)) {
                when (data.getString(TYPE_KEY)) {
                    READ_TYPE -> handleRead(callbackContext, data)
                    WRITE_TYPE -> handleWrite(callbackContext, data)
                }
            } else {
                // A rejected command gets a reply with only status and msg, and no command field.
                val result = JSONObject()
                succeeded = false
                message = WRONG_ARGUMENTS_MSG
                result.put(STATUS_KEY, succeeded)
                result.put(MSG_KEY, message)
                sendResult(callbackContext, result)
            }
        }

        return validAction
    }

    /**
     * Open so a subclass can supply a different Activity.
     */
    open fun getActivity(): Activity = cordova.activity


    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        super.initialize(cordova, webView)
        val activity = getActivity()
        // The review manager is created from the application context, not directly from the
        // activity.
        val reviewManager: ReviewManager = ReviewManagerFactory.create(getActivity().applicationContext)
        val sessionDataManager = SessionDataManager.getInstance()
        val appEventsRepository = EventsRepositoryImpl(sessionDataManager, gson)
        // Connects the review manager and an events repository built on the SessionDataManager
        // instance to the rules manager.
        this.appReviewManager = ReviewRuleManager(activity, reviewManager, appEventsRepository)
    }
}
