/*
 * Holds one configured notification event and serializes it back to JSON, with toString delegating
 * to toJson so that logging prints the JSON form. Fields are filled by setters during parsing and
 * can stay null.
 */
package com.pelviza.dimensions.enterprise.notification.event.model;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
 
    private static final String logTag = "Event::";
    /**
     * Null until setActions is called; events parsed by SaveEventConfigTask always get a list,
     * possibly an empty one.
     */
    private List<EventAction> actions;
    private String categoryDisplayName;
    private String categoryName;
    private String event;
    private String mobileGroup;
    private String role;

    public List<EventAction> getActions() {
        return this.actions;
    }

    public String getCategoryDisplayName() {
        return categoryDisplayName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getEvent() {
        return event;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so unset string fields are absent from the
            // output, while an empty string from parsing is kept as "".
            json.put("mobileGroup", this.mobileGroup);
            json.put("event", this.event);
            json.put("role", this.role);

            // The category object appears only when both parts are set, so a half-filled category
            // is left out entirely.
            if (categoryName != null && categoryDisplayName != null) {
                JSONObject category = new JSONObject();
                category.put("name", this.categoryName);
                category.put("displayName", this.categoryDisplayName);

                json.put("category", category);
            }

            // The actions key is always written, as [] when the list is null or empty.
            JSONArray actionsArray = new JSONArray();
            if (actions != null) {
                for (EventAction action: actions) {
                    actionsArray.put(action.toJson());
                }
            }
            json.put("actions", actionsArray);
        } catch (JSONException ex) {
            LogFacade.errorWithException(logTag + ex.getMessage(), ex);
            // On any put failure the partial object is discarded and an empty {} is returned, so
            // callers never get a half-built result.
            json = new JSONObject();
        }

        return json;
    }

    public String getMobileGroup() {
        return mobileGroup;
    }

    public String getRole() {
        return role;
    }

    /**
     * Returns true only for a non-null list with at least one action.
     */
    public boolean hasActions() {
        return actions != null && !actions.isEmpty();
    }

    public void setActions(List<EventAction> actions) {
        this.actions = actions;
    }

    public void setCategoryDisplayName(String name) {
        this.categoryDisplayName = name;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setMobileGroup(String mobileGroup) {
        this.mobileGroup = mobileGroup;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
