package com.pelviza.dimensions.enterprise.plugins

import android.content.Intent
import com.pelviza.dimensions.enterprise.mapping.presentation.MapsActivity
import com.pelviza.dimensions.enterprise.punches.PunchCache
import com.pelviza.dimensions.enterprise.timecard.User
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.json.JSONArray

/**
 *  WFD Punch Map plugin. Allows web/hybrid side to launch the native map screen for cached location data.
 *  It also supports saving chunks of punch data into the cache.
 */
class WFDPunchMap : CordovaPlugin() {

    private companion object {
        private const val LOG_TAG = "WFDPunchMap::"
        private const val LAUNCH_MAP_ACTION = "launchMap"
        private const val SAVE_DATA_CHUNK_ACTION = "saveDataChunk"
        private const val ACTION_PREFIX = "Action:"
        private const val ARGS_PREFIX = "Args:"

        /**
         * Argument positions. launchMap reads 0 (id) and 1 (a boolean flag). saveDataChunk reads 0
         * to 3 (id, record number, type, punch data).
         */
        private const val PRIMARY_ONE = 1
        private const val PRIMARY_ZERO = 0
        private const val SECONDARY_ONE = 1
        private const val TWO = 2
        private const val THREE = 3
    }

    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        super.initialize(cordova, webView)
    }

    /**
     * True when at least one in- or out-punch exists across all users. An empty array gives false.
     */
    private fun hasPendingData(users: Array<User>) : Boolean {
        var size = 0
        for(user in users) {
            size += user.inPunches.size
            size += user.outPunches.size
        }
        return size > 0
    }

    /**
     * Executes the request.
     *
     * This method is called from the WebView thread. To do a non-trivial amount of work, use:
     * cordova.getThreadPool().execute(runnable);
     *
     * To run on the UI thread, use:
     * cordova.getActivity().runOnUiThread(runnable);
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments, wrapped with some Cordova metadata in a JSONArray.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return                True if the action was valid, false otherwise.
     * @throws JSONException
     */
    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {

        val actionMessage = "$ACTION_PREFIX $action)"
        val argsMessage = "$ARGS_PREFIX $args)"

        var returnValue = false

        if (action == LAUNCH_MAP_ACTION) {
            // When args is null, both id and isNsRequired stay null and are passed on as null.
            val id = args?.get(PRIMARY_ZERO)?.toString()
            val isNsRequired = args?.getBoolean(PRIMARY_ONE)

            // The cache is updated and its flag set before MapsActivity starts. MapsActivity
            // receives the same id under "location_data_id".
            PunchCache.update(id)

            PunchCache.setFlag(isNsRequired)

            val intent = Intent(cordova.activity, MapsActivity::class.java)


            // pass the cached item id
            intent.putExtra("location_data_id", id)

            // Neither action uses callbackContext, so the JS side learns only whether the action
            // was accepted.
            cordova.activity.startActivity(intent)
            returnValue = true

        } else if (action == SAVE_DATA_CHUNK_ACTION) {
            val id = args?.get(PRIMARY_ZERO)?.toString()

            val recordNum = args?.get(PRIMARY_ONE)?.toString()

            val type = args?.get(TWO)?.toString()

            val punchDataJSONString = args?.get(THREE)?.toString()

            // A false result from putRecord makes Cordova report the call as an invalid action.
            returnValue = PunchCache.putRecord(id, recordNum, type, punchDataJSONString)
        }

        return returnValue
    }


}
