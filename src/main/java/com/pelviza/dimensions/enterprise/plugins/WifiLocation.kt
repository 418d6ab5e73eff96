/*
 * Answers a Cordova "performCommand" call whose JSON argument asks to READ the WIFI_LOC action
 * with the SSID and BSSID of the connected Wi-Fi network plus a status code. execute validates the
 * command, handleReadCommand dispatches it, and processWifiRequest queues the callback, first
 * asking for location permission when neither coarse nor fine location is granted. Once permission
 * is settled, sendConnectedWifiResult reads WifiManager's connection info, normalizeWifiInfo turns
 * the BSSID into a status map, and every queued callback is drained with the same result, while
 * onRequestPermissionResult either resumes or denies the queue. The success, message and command
 * fields are reset by each execute call and copied into every result built afterwards.
 */
package com.pelviza.dimensions.enterprise.plugins

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.AutomationHelper
import java.util.concurrent.ConcurrentLinkedQueue
import org.apache.cordova.CallbackContext
import org.apache.cordova.PermissionHelper
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every answer goes out as a PluginResult with OK status; failure is signalled inside the JSON
 * through the "status" and "msg" keys and, for Wi-Fi reads, through the status string inside
 * "value".
 */
open class WifiLocation : DimensionsBasePlugin() {

    private val LOG_PREFIX = "WifiLocation::"

    /**
     * Per-call result state: execute resets these fields, handleReadCommand sets them, and
     * sendConnectedWifiResult and sendStatusResult read them when building a result, so a queued
     * callback gets whatever the latest call left here.
     */
    private var success: Boolean = true
    private var message: String = ""
    private var command: String = ""

    // Resolved on each access so the current activity instance is always used
    open val activity: Activity
        get() = cordova.activity

    // Callbacks waiting for the wifi result, e.g. while the permission prompt is shown
    private val pendingCallbacks = ConcurrentLinkedQueue<CallbackContext>()

    companion object {
        const val WIFI_LOC_ACTION = "WIFI_LOC"
        const val READ_SUCCESS_MSG = "read successful"
        protected const val READ_FAILED_MSG = "read failed"
        const val WRONG_ARGUMENTS_MSG = "Wrong command arguments"
        const val COMMAND_READ = "READ"
        const val COMMAND_TYPE = "type"
        const val COMMAND_ACTION = "action"
        protected const val VALUE_KEY = "value"
        const val SSID_KEY = "ssid"
        const val BSSID_KEY = "bssid"
        const val STATUS_KEY = "status"
        protected const val COMMAND_KEY = "command"
        protected const val RESULT_VALUE_KEY = "value"
        protected const val RESULT_STATUS_KEY = "status"
        protected const val MESSAGE_KEY = "msg"
        protected const val EMPTY_STRING = ""
        const val STATUS_OK = "ok"
        const val STATUS_NO_LOCATION = "wifi-err-no-location"
        const val STATUS_LOCATION_DENIED = "wifi-err-location-denied"
        const val STATUS_NO_NETWORK = "wifi-err-no-network"
        const val STATUS_NORMALIZE_ERROR = "wifi-err-normalize"
        const val STATUS_OTHER_ERROR = "wifi-err-other"
        const val PERMISSION_REQUEST_CODE = 0

        // Filled by ensureCommandRegistered with WIFI_LOC only, so that is the one READ action
        // isValidCommand accepts; being in the companion, the list is shared by all instances.
        private val SUPPORTED_COMMANDS: MutableList<String> = mutableListOf()
    }

    /**
     * A device without the Wi-Fi feature is answered at once with STATUS_OTHER_ERROR and its
     * callback is never queued.
     */
    private fun processWifiRequest(context: CallbackContext) {
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            LogFacade.warn("${LOG_PREFIX}No WIFI feature")
            sendStatusResult(context, STATUS_OTHER_ERROR)

            return
        }

        // Queued before the permission check so onRequestPermissionResult can still reach the
        // callback after the prompt closes; several calls made while waiting all queue and are
        // answered together.
        pendingCallbacks.add(context)

        if (!hasLocationPermission()) {
            LogFacade.warn("${LOG_PREFIX}No permission, asking for permission")
            requestLocationPermission()

            return
        }

        LogFacade.warn("${LOG_PREFIX}Has permission, asking for wifi info")

        sendConnectedWifiResult()
    }

    private fun sendConnectedWifiResult() {
        val result = JSONObject()

        try {
            val wifiManager = getWifiManager()
            val networkData = normalizeWifiInfo(wifiManager?.connectionInfo)
            val value = JSONObject()

            // Outside release builds, an automation "SET_WIFI" command replaces the SSID and
            // BSSID, while the status computed from the real connection is kept.
            if (!getDataStore().isReleaseBuild() && getDataStore().isCommandSet("SET_WIFI")) {
                val ssid = getDataStore().getSsid()
                val bssid = getDataStore().getBssid()

                LogFacade.warn("${LOG_PREFIX}Automation value set for Wifi. Using SSID:$ssid, BSSID:$bssid")

                networkData[SSID_KEY] = ssid
                networkData[BSSID_KEY] = bssid
            }

            value.put(SSID_KEY, networkData[SSID_KEY])
            value.put(BSSID_KEY, networkData[BSSID_KEY])
            value.put(STATUS_KEY, networkData[STATUS_KEY])
            result.put(COMMAND_KEY, command)
            // The value object is stored as a serialized JSON string, not as a nested object.
            result.put(RESULT_VALUE_KEY, value.toString())
            result.put(RESULT_STATUS_KEY, success)
            result.put(MESSAGE_KEY, message)

            // One result object answers every queued callback in arrival order.
            while (pendingCallbacks.isNotEmpty()) {
                sendResult(pendingCallbacks.poll(), result)
            }
        } catch (exception: Exception) {
            LogFacade.errorWithException("${LOG_PREFIX}Currently connected WIFI details error", exception)

            while (pendingCallbacks.isNotEmpty()) {
                sendStatusResult(pendingCallbacks.poll(), STATUS_OTHER_ERROR)
            }
        }
    }

    private fun ensureCommandRegistered() {
        if (SUPPORTED_COMMANDS.isEmpty()) {
            SUPPORTED_COMMANDS.add(WIFI_LOC_ACTION)
        }
    }

    // Normalizes the BSSID to lowercase colon-separated form and maps the result to a status
    private fun normalizeWifiInfo(wifiInfo: WifiInfo?): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        val bssid = wifiInfo?.bssid
        val ssid = wifiInfo?.ssid

        LogFacade.warn("${LOG_PREFIX}Retrieved network info: SSID=$ssid, BSSID=$bssid")

        // Missing connection info or an empty BSSID gives STATUS_NO_NETWORK with both names blank.
        if (bssid.isNullOrEmpty()) {
            LogFacade.warn("${LOG_PREFIX}BSSID is null/empty, returning No Network status")
            hashMap[BSSID_KEY] = ""
            hashMap[SSID_KEY] = ""
            hashMap[STATUS_KEY] = STATUS_NO_NETWORK

            return hashMap
        }

        var processedBssid: String
        processedBssid = bssid
        // Only one separator style is converted: when dashes are present, any dots stay and end up
        // inside a segment, which then fails the two-character check below.
        if (processedBssid.contains("-")) {
            processedBssid= processedBssid.replace('-', ':')
        } else if (processedBssid.contains(".")) {
            processedBssid = processedBssid.replace('.', ':')
        }

        // For example "AA-BB-CC-D-E-FF" splits into AA, BB, CC, D, E and FF; any count other than
        // six segments gives STATUS_NORMALIZE_ERROR.
        val bssidBytes = processedBssid.split(":".toRegex()).toTypedArray()

        if (bssidBytes.size != 6) {
            LogFacade.warn("${LOG_PREFIX}BSSID is not composed of 6 bytes, returning Normalization Issue status")

            hashMap[BSSID_KEY] = ""
            hashMap[SSID_KEY] = ""
            hashMap[STATUS_KEY] = STATUS_NORMALIZE_ERROR

            return hashMap
        }

        val bssidBuilder = StringBuilder()

        for (bssidByte in bssidBytes) {
            var mutableBssidByte = bssidByte

            // Each segment is left-padded to two characters, an empty one becoming "00" and "D"
            // becoming "0D"; a segment longer than two characters aborts with
            // STATUS_NORMALIZE_ERROR.
            if (mutableBssidByte.isEmpty()) {
                mutableBssidByte = "00$mutableBssidByte"
            } else if (mutableBssidByte.length == 1) {
                mutableBssidByte = "0$mutableBssidByte"
            } else if (mutableBssidByte.length > 2) {
                LogFacade.warn("${LOG_PREFIX}One of the BSSID byte segments is more than a byte, returning Normalization Issue status")

                hashMap[BSSID_KEY] = ""
                hashMap[SSID_KEY] = ""
                hashMap[STATUS_KEY] = STATUS_NORMALIZE_ERROR

                return hashMap
            }

            bssidBuilder.append(mutableBssidByte).append(':')
        }

        val bssidString = bssidBuilder.toString()
        // Drops the trailing colon and lowercases, so the example above yields
        // "aa:bb:cc:0d:0e:ff".
        val mutableBssid = bssidString.substring(0, bssidString.length - 1)
        val correctedBssid = mutableBssid.lowercase()

        // Per its log, the code treats this fixed BSSID as location being off or not permitted and
        // returns STATUS_NO_LOCATION.
        if ("02:00:00:00:00:00".equals(correctedBssid, ignoreCase = true)) {
            LogFacade.warn("${LOG_PREFIX}BSSID matches value for when no permission is given or location services is off, returning Location Off status")

            hashMap[BSSID_KEY] = ""
            hashMap[SSID_KEY] = ""
            hashMap[STATUS_KEY] = STATUS_NO_LOCATION

            return hashMap
        }

        var ssidString = ssid ?: ""

        // removeSurrounding strips one pair of double quotes only when both ends have one, so
        // "\"Office\"" becomes Office; a null SSID was already turned into an empty string.
        ssidString = ssidString.removeSurrounding("\"")

        LogFacade.warn("${LOG_PREFIX}Results look good, returning OK status")

        hashMap[BSSID_KEY] = correctedBssid
        hashMap[SSID_KEY] = ssidString
        hashMap[STATUS_KEY] = STATUS_OK

        return hashMap
    }

    /**
     * success and message are set before dispatch, so a WIFI_LOC result reports success true and
     * "read successful" even when its status is an error such as STATUS_NO_NETWORK; any other
     * action gets success false, "read failed" and an empty value.
     */
    private fun handleReadCommand(context: CallbackContext, command: JSONObject) {
        val result = JSONObject()
        success = true
        message = READ_SUCCESS_MSG
        // getString throws when the action key is missing; on the path through execute,
        // isValidCommand has already checked it.
        this.command = command.getString(COMMAND_ACTION)

        LogFacade.verbose("${LOG_PREFIX}Reading values. Command=${this.command}")

        if (this.command == WIFI_LOC_ACTION) {
            processWifiRequest(context)
            return
        }

        success = false
        message = READ_FAILED_MSG 

        result.put(COMMAND_KEY, this.command)
        result.put(RESULT_VALUE_KEY, EMPTY_STRING)
        result.put(RESULT_STATUS_KEY, success)
        result.put(MESSAGE_KEY, message)

        sendResult(context, result)
    }

    /**
     * A null callback, which poll returns once the queue is empty, is skipped without sending
     * anything.
     */
    private fun sendResult(callbackContext: CallbackContext?, result: JSONObject) {
        if (null != callbackContext) {
            val pluginResult = PluginResult(PluginResult.Status.OK, result)
            callbackContext.sendPluginResult(pluginResult)
        }
    }

    private fun isSupportedCommand(type: String, action: String): Boolean {
        if(type == COMMAND_READ) {
            return SUPPORTED_COMMANDS.contains(action)
        }

        return false
    }

    /**
     * A missing type, or a missing action for a READ type, is logged and gives false; types other
     * than READ give false without reading the action.
     */
    private fun isValidCommand(command: JSONObject): Boolean {
        val type: String
        try {
            type = command.getString(COMMAND_TYPE)
        } catch (e: JSONException) {
            LogFacade.error("${LOG_PREFIX}No command type")
            return false
        }

        var valid = false

        if (type == COMMAND_READ) {
            try {
                val action = command.getString(COMMAND_ACTION)

                valid = isSupportedCommand(type, action)
            } catch (e: JSONException) {
                LogFacade.error("${LOG_PREFIX}No command action")
                return false
            }
        }

        return valid
    }

    open fun getDataStore(): AutomationHelper {
        return AutomationHelper.getInstance()
    }

    open fun getWifiManager(): WifiManager? {
        return activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    }

    /**
     * Either coarse or fine location counts as granted.
     */
    open fun hasLocationPermission(): Boolean {
        return PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            || PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Returns true for "performCommand" even when the command is rejected, because the rejection
     * reaches JavaScript through the callback; other action names return false to Cordova. A first
     * argument that is missing or not JSON object text throws out of execute.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext) : Boolean {
        success = true
        message = EMPTY_STRING
        command = EMPTY_STRING

        ensureCommandRegistered()

        LogFacade.verbose("${LOG_PREFIX}Execute action: $action, args: $args")

        return when (action) {
            "performCommand" -> {
                val argsStr = args.getString(0)
                val command = JSONObject(argsStr)
                val isValidCommand = isValidCommand(command)

                if(isValidCommand) {
                    // isValidCommand passes only READ commands, so this check holds whenever it is
                    // reached.
                    if (COMMAND_READ == command.getString(COMMAND_TYPE)) {
                        handleReadCommand(callbackContext, command)
                    }
                } else {
                    // The rejection carries only the status false and the msg "Wrong command
                    // arguments", with no command or value keys.
                    val result = JSONObject()
                    success = false
                    message = WRONG_ARGUMENTS_MSG

                    result.put(RESULT_STATUS_KEY, false)
                    result.put(MESSAGE_KEY, message)

                    sendResult(callbackContext, result)
                }

                true
            }
            else -> false
        }
    }

    /**
     * Asks for both permissions in one prompt under request code 0, the code
     * onRequestPermissionResult resumes on.
     */
    open fun requestLocationPermission() {
        PermissionHelper.requestPermissions(this, PERMISSION_REQUEST_CODE, arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    /**
     * Sends blank SSID and BSSID with the given status; if building the JSON fails, it falls back
     * to callbackContext.error with the status in the text.
     */
    open fun sendStatusResult(callbackContext: CallbackContext?, wifiStatus: String) {
        try {
            val result = JSONObject()
            val value = JSONObject()

            value.put(SSID_KEY, EMPTY_STRING)
            value.put(BSSID_KEY, EMPTY_STRING)
            value.put(STATUS_KEY, wifiStatus)
            result.put(COMMAND_KEY, command)
            result.put(RESULT_VALUE_KEY, value.toString())
            result.put(RESULT_STATUS_KEY, success)
            result.put(MESSAGE_KEY, message)

            sendResult(callbackContext, result)
        } catch (exception: JSONException) {
            LogFacade.errorWithException("${LOG_PREFIX}Error compiling result callback for no WIFI value", exception)
            callbackContext?.error("Issue sending results. Status was $wifiStatus")
        }
    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LogFacade.verbose("${LOG_PREFIX}Permission result, request code: $requestCode, is permissions empty: ${permissions.size == 0}, is grantResults empty: ${grantResults.size == 0}")

        // Empty permission or result arrays answer a request made while the prompt was still open.
        // The callbacks stay queued for the prompt's own result.
        if(permissions.isEmpty() || grantResults.isEmpty()) {
            LogFacade.warn("${LOG_PREFIX}No permissions or results came back, waiting for the open prompt")

            return
        }

        // A single denied entry, even when the other location permission was granted, answers
        // every queued callback with STATUS_LOCATION_DENIED.
        for(result in grantResults){
            if (result == PackageManager.PERMISSION_DENIED) {
                while (pendingCallbacks.isNotEmpty()) {
                    LogFacade.warn("${LOG_PREFIX}No permission, sending error")
                    sendStatusResult(pendingCallbacks.poll(), STATUS_LOCATION_DENIED)
                }

                return
            }
        }

        // Only request code 0 resumes the read; a result for any other code leaves the callbacks
        // queued.
        when(requestCode) {
            PERMISSION_REQUEST_CODE -> {
                LogFacade.warn("${LOG_PREFIX}Has permission, asking for wifi info")
                sendConnectedWifiResult()
            }
        }
    }
}
