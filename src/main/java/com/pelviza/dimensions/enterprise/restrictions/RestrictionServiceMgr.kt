/*
 * Compares a newly read restriction table with the one stored as JSON under the config storage key
 * and, if they differ, acts on the new one. applyConfiguration drives the flow: hasConfigChanged
 * loads and parses the stored text through toConfigTable and jsonToTable. On a change,
 * saveConfiguration writes or removes the stored entry, stored OAuth tokens and credentials are
 * deleted, and MainActivity is started with an emm deep link. Database and context come from open
 * getters, so subclasses can supply their own.
 */
package com.pelviza.dimensions.enterprise.restrictions

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelviza.dimensions.enterprise.MainActivity
import com.pelviza.dimensions.enterprise.R
import com.pelviza.dimensions.enterprise.WFDimensions
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import org.json.JSONException
import org.json.JSONObject
import java.util.Hashtable

open class RestrictionServiceMgr{

    companion object {
        const val emmUriHost = "emm"
    }

    private fun clearOldSessionData() {
        getDatabase().deleteAllUserOAuthTokens()
        getDatabase().deleteAllOAuthCredentials()
    }

    private fun clearConfiguration() {
        getDatabase().deleteCredential(ConfigConstants.Keys.configStorageKey)
    }

    /**
     * Hashtable equality ignores entry order, so the same pairs pushed in a new order count as
     * unchanged. Stored text that is not valid JSON makes JSONObject throw JSONException.
     */
    open fun hasConfigChanged(configurationTable:Hashtable<String,String>):Boolean{
        var isConfigChanged = false
        val savedConfigText = getDatabase().getCredential(ConfigConstants.Keys.configStorageKey)
        if (savedConfigText.isNotEmpty()) { // Check the saved configuration data and compare
            val oldConfigData = JSONObject(savedConfigText)
            val oldConfigurationTable = toConfigTable(oldConfigData)
            // For example, stored {"tenantUrl":"a"} against a new table with tenantUrl=b gives
            // true, and an empty new table against any non-empty stored one also gives true.
            isConfigChanged = (configurationTable != oldConfigurationTable)
        } else {
            //If there is no older Configuration available and the restrictions configured, then we need apply them
            val isConfigExists = configurationTable.size > 0
            if (isConfigExists) {
                isConfigChanged = true
            }
        }
        return isConfigChanged
    }

      open fun getContext(): Context {
          return WFDimensions.getInstance()!!
      }

      open fun getDatabase():SessionDataManager{
          return SessionDataManager.getInstance()
      }

    fun applyConfiguration(configurationTable:Hashtable<String,String>){
        val isNewConfigPushed = hasConfigChanged(configurationTable)
        logMessage("Is new configuration pushed ? $isNewConfigPushed")

        // The table is saved before session data is cleared, so a later call with the same table
        // reports no change. An empty table that replaces a stored one removes the stored entry
        // instead of saving it.
        if(isNewConfigPushed){//Update configuration
            saveConfiguration(configurationTable)
            clearOldSessionData()
            launchMainActivity(getContext());
        }else
            logMessage("new configuration same as old so no need to update")
    }

    @Throws(JSONException::class)
    open fun toConfigTable(json: JSONObject): Hashtable<String,String> {
        var configTable = Hashtable<String,String>()
            // `!==` checks identity against the JSONObject.NULL sentinel, and any other object is
            // converted; the sentinel gives an empty table.
            if(json !== JSONObject.NULL){
               configTable = jsonToTable(json)
            }
        return configTable
    }

    fun logMessage(msg:String){
        LogFacade.debug("RestrictionServiceMgr:::$msg")
    }

    open fun saveConfiguration(configurationTable:Hashtable<String,String>){
        // An empty table deletes the stored entry rather than writing an empty JSON object.
        if (configurationTable.size > 0) {
            logMessage("Restriction saving to database for = ${configurationTable}")
            var configJson = JSONObject(configurationTable)
            getDatabase().putCredential(ConfigConstants.Keys.configStorageKey, configJson.toString())
        }else{
            logMessage("Restriction removing from database for ${ConfigConstants.Keys.configStorageKey}")
            clearConfiguration()
        }
    }

    @Throws(JSONException::class)
    open fun jsonToTable(`object`: JSONObject):Hashtable<String,String> {
        val configTable = Hashtable<String,String>()
        val iterator = `object`.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = `object`[key]
            // Each value is cast to String, so a non-string JSON value such as a number throws
            // ClassCastException. saveConfiguration only writes String values, so its own output
            // converts back cleanly.
            configTable[key] = value as String
        }
        return configTable
    }


    open fun launchMainActivity(context:Context) {
        val applicationScheme = context.resources.getString(R.string.app_scheme);
        val i = Intent(context, MainActivity::class.java)
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        i.action = Intent.ACTION_VIEW
        i.data = Uri.parse(applicationScheme+ "://" + emmUriHost)
        context.startActivity(i)
    }



}
