/*
 * Parses the configuration text sent back over the socket and stores each configured event in the
 * session data store, on a background thread. run expects a JSON array, takes its first object
 * element and reads that object's "eventConfig" array. saveEvents turns each entry into an Event
 * with its category and EventAction list and passes the events to the store one at a time. JSON
 * parse errors are logged rather than thrown.
 */
package com.pelviza.dimensions.enterprise.notification.event.config;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.notification.event.model.EventAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveEventConfigTask implements Runnable {

    private static final String logTag = "SaveEventConfigTask::";
    private String eventResponse;

    public SaveEventConfigTask(String eventResponse) {
        this.eventResponse = eventResponse;
    }

    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    /**
     * Each element leads to exactly one setNotificationEvent call, in array order; an element
     * whose required fields are missing is passed as null rather than skipped.
     */
    protected void saveEvents(JSONArray events) {
        LogFacade.warn(logTag + "Attempting to parse events...");
        for (int ii = 0; ii < events.length(); ii += 1) {
            Event event = new Event();

            try {
                JSONObject element = events.getJSONObject(ii);

                // mobileGroup is required and throws when absent, while event and role fall back
                // to an empty string through optString.
                event.setMobileGroup(element.getString("mobileGroup"));
                event.setEvent(element.optString("event"));
                event.setRole(element.optString("role"));

                JSONObject category = element.optJSONObject("category");
                // The category is optional, but once it is present both name and displayName are
                // required.
                if (category != null) {
                    event.setCategoryName(category.getString("name"));
                    event.setCategoryDisplayName(category.getString("displayName"));
                }
                JSONArray actionsArray = element.optJSONArray("actions");
                // An absent actions array still yields an empty list, so hasActions on the saved
                // event returns false rather than the list being null.
                List<EventAction> actions = new ArrayList<>();
                if (actionsArray != null) {
                    for (int jj = 0; jj < actionsArray.length(); jj += 1) {
                        JSONObject json = actionsArray.getJSONObject(jj);
                        EventAction action = new EventAction();
                        // name and displayName are required for each action; a missing one
                        // discards the whole event, not just that action.
                        action.setName(json.getString("name"));
                        action.setDisplayName(json.getString("displayName"));
                        action.setUrl(json.optString("url"));
                        action.setWfdNavigationUrl(json.optString("wfdNavigationUrl"));
                        actions.add(action);
                    }
                }
                event.setActions(actions);

            } catch (JSONException ex) {
                LogFacade.errorWithException(logTag + "Issue parsing event configuration data", ex);
                // Marks the element as failed, so the finally block logs nothing for it before
                // handing it to the store.
                event = null;
            } finally {
                if (event != null) {
                    LogFacade.verbose(logTag + "Saving event: " + event.toString());
                }
                getDataStore().setNotificationEvent(event);
            }
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (eventResponse != null && !eventResponse.isEmpty()) {
            try {
                JSONObject eventConfig = null;

                JSONArray wrapper = new JSONArray(eventResponse);
                // Stops at the first element that is a JSON object. For ["x",{"eventConfig":[]}],
                // index 0 gives null and index 1 is used. Later objects are never examined, even
                // when the first one lacks eventConfig.
                for (int ii = 0; ii < wrapper.length() && eventConfig == null; ii += 1) {
                    eventConfig = wrapper.optJSONObject(ii);
                }

                if (eventConfig != null && eventConfig.has("eventConfig")) {
                    JSONArray events = eventConfig.getJSONArray("eventConfig");
                    saveEvents(events);
                } else {
                    LogFacade.warn(logTag + "The event configuration was not retrieved.");
                }
            } catch (JSONException ex) {
                LogFacade.errorWithException(logTag + "Issue parsing event configuration data", ex);
            }
        }
        else {
            LogFacade.warn(logTag + "No event configuration data to parse");
        }
    }
}
