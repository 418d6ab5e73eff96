package com.pelviza.dimensions.enterprise.plugins;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DimensionsOfflinePunchPlugin extends DimensionsBasePlugin
{
    /**
     * Static, so the counter is shared by every instance and every action.
     */
    static int callCount = 1;

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException
   {
        boolean plugged = false;
        
        if(action.equals("submitPunch"))
        {
            String transfer = args.getString(0);
            boolean cancelDeduct = args.getBoolean(1);
            LogFacade.warn("About to submit a punch: [transfer=" + transfer + ", cancelDeduct=" + cancelDeduct + "]");
            plugged = true;
        }
        else if (action.equals("uploadPunches"))
        {
            String username = args.getString(0);
            LogFacade.warn("About to upload offline punches for user: " + LogFacade.maskSecret(username));
            plugged = true;
        }
        else if (action.equals("getPunches"))
        {
            LogFacade.warn("About to get offline punches.");
            plugged = true;
        }
        
        // An unrecognized action gets no reply here: false makes Cordova report it as invalid.
        if(!plugged)
            return false;

        JSONObject retval = new JSONObject();
        retval.put("result", "true");
        // Post-increment, so the first reply carries count 1, the next 2, and so on. It advances
        // on every recognized call.
        retval.put("count", callCount++);
        retval.put("msg", "Dude, sup?");

        callbackContext.success(retval);
        
        return plugged;
    }
}
