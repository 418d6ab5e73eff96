/*
 * Runs a device authentication screen for JavaScript and reports how it ended. execute stores the
 * caller's callback and picks a title. For "anyAuth" or "bioAuth" it launches
 * DeviceAuthenticationActivity through Cordova with REQUEST_CODE and the matching AuthMode. Any
 * other action fails at once. Later, onActivityResult turns the result code and the activity's
 * message extra into a status/msg JSON reply for the stored callback.
 */
package com.pelviza.dimensions.enterprise.plugins

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.deviceauthentication.DeviceAuthenticationActivity
import com.pelviza.dimensions.enterprise.deviceauthentication.LocalAuth as LocalAuthentication
import com.pelviza.dimensions.enterprise.security.ResourceLookup
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class LocalAuth : DimensionsBasePlugin() {

    /**
     * Holds only the latest caller. A second execute before the activity returns first has Cordova
     * answer the pending caller as cancelled, then replaces it.
     */
    private var callbackContext: CallbackContext? = null

    companion object {
        private const val SDK_VERSION_KEY = "SDK_VERSION"
        private const val LOG_TAG_PREFIX = "LocalAuthPlugin::"

        /**
         * onActivityResult uses this code to tell its own results apart from others.
         */
        const val REQUEST_CODE = 8675309

        /**
         * These keys are public and mutable, and buildResult reads them on every call, so other
         * code can rename the reply fields.
         */
        var messageKey: String = "msg"
        var statusKey: String = "status"

        @JvmStatic
        private fun launchAuthActivity(activity: AppCompatActivity, authenticationType: LocalAuthentication.AuthMode, title: String, auth: LocalAuth) {
            val intent = Intent(activity, DeviceAuthenticationActivity::class.java)
            intent.putExtra("LocalAuthenticationType", authenticationType)
            // Sends the auth mode, the device SDK level and the title to the activity as extras.
            intent.putExtra(SDK_VERSION_KEY, Build.VERSION.SDK_INT)
            intent.putExtra("AUTH_TITLE", title)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // Registers this plugin as the receiver of the result for REQUEST_CODE.
            auth.cordova.startActivityForResult(auth, intent, REQUEST_CODE)
        }
    }

    /**
     * Open so a subclass can substitute its own lookup.
     */
    open fun createResourceLookup(): ResourceLookup {
        return ResourceLookup()
    }

    private fun buildResult(success: Boolean, message: String): JSONObject {
        val result = JSONObject()

        // A JSONException from put is caught and ignored, so the returned object may be partly
        // filled.
        try {
            result.put(statusKey, success)
            result.put(messageKey, message)
        } catch (e: JSONException) {
        }

        logDebug("onActivityResult returning JSON Object $result")
        return result
    }

    private fun logDebug(message: String) {
        // Debug messages are logged at warn level.
        LogFacade.warn("$LOG_TAG_PREFIX$message")
    }

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // Cordova cancels a pending activity result (onActivityResult with RESULT_CANCELED), which
        // answers the previous caller before its callback is replaced.
        cordova.setActivityResultCallback(null)
        this.callbackContext = callbackContext
        logDebug("Plugin called with action: $action")

        var result = false
        val resourceLookup = createResourceLookup()
        val activity = cordova.activity
        val title = resourceLookup.getStringOrDefault(activity, "auth_required")

        // A non-empty args overrides the resource title. For example, ["Confirm"] gives "Confirm",
        // and [] gives the "auth_required" string.
        val extractTitle = (args.length() > 0)
        val authTitle = if (extractTitle) args.getString(0) else title

        if ("anyAuth" == action) {
            startAuth(authTitle, LocalAuthentication.AuthMode.ANY)
            result = true
        } else if ("bioAuth" == action) {
            startAuth(authTitle, LocalAuthentication.AuthMode.BIO)
            result = true
        }

        if (!result) {
            // An unknown action gets an error reply with status false and an empty msg, and
            // execute returns false.
            callbackContext.error(buildResult(false, ""))
        }
        return result
    }

    open fun startAuth(title: String, authenticationType: LocalAuthentication.AuthMode) {
        val activity = cordova.activity
        // The launch runs on Cordova's thread pool rather than on the calling thread.
        cordova.getThreadPool().execute(Runnable {
            launchAuthActivity(activity, authenticationType, title, this)
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        logDebug("onActivityResult called with reqestCode=$requestCode, resultCode=$resultCode")

        // Results for any other request code are ignored.
        if (requestCode != LocalAuth.REQUEST_CODE) return

        // An empty message is used when there is no intent or no message extra.
        val msgFromAuth = intent?.getStringExtra("result.msg.key") ?: ""

        when(resultCode) {
            Activity.RESULT_OK -> {
                val result = buildResult(true, msgFromAuth)
                callbackContext!!.success(result)
            }

            Activity.RESULT_CANCELED -> {
                val result = buildResult(false, msgFromAuth)
                callbackContext!!.error(result)
            }

            else -> {
                val result = buildResult(false, "")
                callbackContext!!.error(result)
            }
        }
    }
}
