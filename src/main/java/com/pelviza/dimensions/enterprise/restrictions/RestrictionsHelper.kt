/*
 * Reads the managed configuration supplied through RestrictionsManager and turns it into a
 * string-to-string table. readRestrictions runs the steps in order. It fetches the restriction
 * bundle and builds a key-to-type map from the restrictions declared in the manifest. It keeps
 * only bundle keys found in that map and turns each value into text by its declared type, then
 * strips surrounding % markers from key names. Every step except readRestrictions is open, so
 * subclasses can replace it.
 */
package com.pelviza.dimensions.enterprise.restrictions

import android.content.Context
import android.content.RestrictionEntry
import android.content.RestrictionsManager
import android.os.Bundle
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import java.util.Hashtable

open class RestrictionsHelper{

    open fun stripKeyMasks(table : Hashtable<String,String> ):Hashtable<String,String>{

        val filteredRestrictions = Hashtable<String,String>()
        for((restrictionKey, restrictionValue) in table){
            var key = restrictionKey
            // Only keys that both start and end with % are changed, and then every % in the key is
            // removed: "%tenantUrl%" becomes "tenantUrl" and "%a%b%" becomes "ab". If a masked key
            // and an unmasked key reduce to the same name, whichever is iterated later wins.
            if(key.startsWith(ConfigConstants.Keys.maskMarker) && key.endsWith(ConfigConstants.Keys.maskMarker)){
                key = key.replace(Regex(ConfigConstants.Keys.maskMarker), "") //Remove the %
                filteredRestrictions[key] = restrictionValue
            }else filteredRestrictions[key] = restrictionValue
        }
        return filteredRestrictions
    }

    open fun getAppRestrictions(context: Context): Bundle? {
        // The cast to a nullable type gives null when no service is returned, and the method then
        // returns null.
        val restrictionsManager = context
                .getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager?
        return restrictionsManager?.applicationRestrictions
    }

    open fun extractSupportedRestrictions(appRestrictions: Bundle?,
                                     listOfSupportedKeys: Hashtable<String, Int>): Hashtable<String, String> {
        val receivedRestrictions = Hashtable<String, String>()
        if (appRestrictions == null) {
            return receivedRestrictions
        }
        val keys = appRestrictions.keySet() ?: return receivedRestrictions

        for (key in keys) {
            // Bundle keys not declared in the manifest are logged and dropped, so only
            // manifest-declared keys reach the result.
            if (listOfSupportedKeys.containsKey(key)) {
                val type = listOfSupportedKeys[key]
                var value = run{
                    // Any declared type other than string, boolean or integer stores an empty
                    // string.
                    when (type) {
                        RestrictionEntry.TYPE_STRING -> getStringValue(appRestrictions, key)
                        RestrictionEntry.TYPE_BOOLEAN -> getBooleanValue(appRestrictions, key)
                        RestrictionEntry.TYPE_INTEGER -> getIntValue(appRestrictions, key)
                        else -> ""
                    }
                }
                receivedRestrictions[key] = value
            } else {
                LogFacade.debug("Restrictions Received is not supported by app for key : $key")
            }
        }
        return receivedRestrictions
    }

    private fun getBooleanValue(appRestrictions: Bundle?,key: String):String{
        var value = "false"
        // A Boolean is printed as it is. A String counts as true only for exactly "true" or "t",
        // and an Int only when it equals 1. Anything else, including a missing key or "TRUE",
        // gives "false".
        if (appRestrictions?.get(key) != null && appRestrictions[key] is Boolean) {
            value = appRestrictions[key].toString()
        } else if ((appRestrictions?.get(key) != null && appRestrictions[key] is String)
                || appRestrictions?.get(key) != null && appRestrictions[key] is Int) {
            value = if ("true" == appRestrictions[key] ||
                    "t" == appRestrictions[key] || 1 == appRestrictions[key]) "true" else "false"
        }
        return value

    }

    private fun getIntValue(appRestrictions:Bundle?,key:String):String{
        var value = "0"
        // An Int is printed directly and a String is parsed, so "007" gives "7". An unparsable
        // string such as " 42" or "abc", a missing key, or any other type leaves "0".
        if (appRestrictions?.get(key) != null && appRestrictions[key] is Int) {
            value = appRestrictions[key].toString()
        } else if (appRestrictions?.get(key) != null && appRestrictions[key] is String) {
            try {
                value = Integer.parseInt(appRestrictions[key].toString()).toString()
            } catch (ignored: NumberFormatException) {
            }

        }

        return value
    }
    private fun getStringValue(appRestrictions:Bundle?,key:String):String{
        var value = ""
        // Only String values are kept; a missing key or any other type gives an empty string.
        if (appRestrictions?.get(key) != null && appRestrictions[key] is String) {
            value = appRestrictions[key].toString()
        }

        return value
    }

    open fun getManifestRestrictionTypes(context: Context): Hashtable<String, Int> {
        // Unlike getAppRestrictions, this casts to a non-null type, so a null service throws here.
        val restrictionsManager = context
                .getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        val listOfSupportedRestrictions = restrictionsManager.getManifestRestrictions(context.packageName)
        val restrictionMapping = Hashtable<String, Int>()
        for (entry in listOfSupportedRestrictions) {
            // Entries with no key or of TYPE_NULL are skipped, so bundle values under such keys
            // are later dropped as unsupported.
            if (entry.key != null && entry.type != RestrictionEntry.TYPE_NULL) {

                restrictionMapping[entry.key] = entry.type
            }
        }
        return restrictionMapping
    }

    fun readRestrictions(context:Context):Hashtable<String,String>{
        val appRestrictions = getAppRestrictions(context)
        LogFacade.debug("appRestrictions Received: $appRestrictions")
        val listOfSupportedKeys = getManifestRestrictionTypes(context)
        val restrictions = extractSupportedRestrictions(appRestrictions, listOfSupportedKeys)
        return stripKeyMasks(restrictions)
    }

}
