/*
 * Holds one action of a notification event: a name, a display name and two links. toJson writes
 * all four fields under the same keys that SaveEventConfigTask reads.
 */
package com.pelviza.dimensions.enterprise.notification.event.model;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

public class EventAction {
    private static final String logTag = "EventAction::";
    private String displayName;
    private String name;
    private String url;
    private String wfdNavigationUrl;

    /**
     * Fields left null are dropped from the output by org.json, and a put failure yields an empty
     * object instead of a partial one.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", this.name);
            json.put("displayName", this.displayName);
            json.put("url", this.url);
            json.put("wfdNavigationUrl", this.wfdNavigationUrl);
        } catch (JSONException ex) {
            LogFacade.errorWithException(logTag + ex.getMessage(), ex);
            json = new JSONObject();
        }

        return json;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getWfdNavigationUrl() { return wfdNavigationUrl; }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * SaveEventConfigTask fills this with optString, which gives an empty string rather than null
     * when the key is missing.
     */
    public void setWfdNavigationUrl(@NonNull String wfdNavigationUrl) {
        this.wfdNavigationUrl = wfdNavigationUrl;
    }
}
