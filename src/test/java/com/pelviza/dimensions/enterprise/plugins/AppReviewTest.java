/*
 * Drives the AppReview plugin's WRITE and READ commands from a running MainActivity and checks the
 * event metrics the plugin keeps as JSON under the app_events_metrics_key token. A config sets how
 * many of each event lead to a review request and the most requests allowed. Each APP_REVIEW_EVENT
 * adds to its event's counter until a rule is met, which raises reviewsCount, stamps
 * lastRequestDate and clears the counters.
 */
package com.pelviza.dimensions.enterprise.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The review rules kept by the AppReview plugin and the in-app review they launch. */
@RunWith(RobolectricTestRunner.class)
public class AppReviewTest {

    /**
     * Parses the metrics token afresh on each call, so every assertion sees the state the last
     * event left.
     */
    private static JSONObject metrics() throws Exception {
        return new JSONObject(SessionDataManager.getInstance().getToken("app_events_metrics_key"));
    }

    @Test
    public void eventsCountTowardsAReviewUpToMaxReviews() throws Exception {
        MainActivity activity = PluginTestSupport.startMain();
        String config = "{\"maxReviews\":1,\"rules\":[{\"event\":\"PUNCH\",\"count\":2}]}";
        assertTrue(PluginTestSupport.perform(activity, "AppReview", "WRITE", "APP_REVIEW_CONFIG", config).json().getBoolean("status"));
        assertEquals(new JSONObject(config).toString(), new JSONObject(PluginTestSupport.perform(
                activity, "AppReview", "READ", "APP_REVIEW_CONFIG", "").json().getString("value")).toString());

        String punch = "{\"name\":\"PUNCH\"}";
        PluginTestSupport.perform(activity, "AppReview", "WRITE", "APP_REVIEW_EVENT", punch);
        assertEquals(1, metrics().getJSONObject("events").getInt("PUNCH"));
        assertEquals(0, metrics().getInt("reviewsCount"));

        PluginTestSupport.perform(activity, "AppReview", "WRITE", "APP_REVIEW_EVENT", punch);
        // The second PUNCH meets the rule's count of 2, so one request is recorded and the
        // counters are reset.
        assertEquals(1, metrics().getInt("reviewsCount"));
        assertTrue(metrics().getLong("lastRequestDate") > 0);
        assertEquals(0, metrics().getJSONObject("events").length());

        PluginTestSupport.perform(activity, "AppReview", "WRITE", "APP_REVIEW_EVENT", punch);
        PluginTestSupport.perform(activity, "AppReview", "WRITE", "APP_REVIEW_EVENT", punch);
        // With maxReviews 1 already reached, further events only count up: PUNCH reaches 2 but no
        // second request follows.
        assertEquals(1, metrics().getInt("reviewsCount"));
        assertEquals(2, metrics().getJSONObject("events").getInt("PUNCH"));

        // A config whose maxReviews is not a number throws, and the earlier config stays stored.
        assertThrows(RuntimeException.class, () -> PluginTestSupport.perform(
                activity, "AppReview", "WRITE", "APP_REVIEW_CONFIG", "{\"maxReviews\":\"many\"}"));
        assertEquals(new JSONObject(config).toString(), new JSONObject(PluginTestSupport.perform(
                activity, "AppReview", "READ", "APP_REVIEW_CONFIG", "").json().getString("value")).toString());
    }
}
