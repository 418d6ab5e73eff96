/*
 * Counts app events and asks the Play in-app review API for a review once an event reaches its
 * configured count, while the config's review limit has not been reached. Counts and the review
 * tally are kept in the events repository. A request first fetches ReviewInfo, then launches the
 * flow on the activity if it is still alive.
 */
package com.pelviza.dimensions.enterprise.review

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.tasks.Task
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.config.EventsRepository
import com.pelviza.dimensions.enterprise.appevents.AppEventsConfig
import java.lang.ref.WeakReference

open class ReviewRuleManager(activity: Activity, private val reviewManager: ReviewManager,
                        private val appReviewDataStore: EventsRepository) : ReviewRules {

    /**
     * Held weakly so the manager does not keep a finished activity alive; the launch is skipped if
     * it has been collected.
     */
    private val activityRef: WeakReference<Activity> = WeakReference(activity)
    /**
     * Cached config used by recordEvent, refreshed only when config is read or updateConfig is
     * called.
     */
    private var currentConfig = appReviewDataStore.eventsConfig

    override val config: AppEventsConfig
        get() {currentConfig = appReviewDataStore.eventsConfig
            return currentConfig
        }

    private fun requestReview() {
        LogFacade.warn("ReviewRuleManager: show review called")
        // Request an in-app review.
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener(this::onReviewFlowReady)

    }

    private fun onReviewFlowReady(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            // We got the ReviewInfo object
            val reviewInfo = task.result
            activityRef.get()?.let { activity -> reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(this::onReviewFlowLaunched) }
        }
        else {
            // There was some problem, log the error.
            LogFacade.error("ReviewRuleManager::AppReview request flow failed")
        }
    }

    private fun onReviewFlowLaunched(result: Task<Void>) {
        if (result.isSuccessful) {
            LogFacade.warn("ReviewRuleManager: AppReview request flow completed with success")
        }
        else {
            LogFacade.warn("ReviewRuleManager: AppReview request flow completed with fail")
        }
    }

    override fun recordEvent(eventId: String) {
        if (!ReviewRules.ReviewSwitch.enabled) {
            return
        }
        var metrics = appReviewDataStore.metrics
        var count: Int = metrics.events[eventId] ?: 0
        count++
        val threshold = currentConfig.rules.firstOrNull { rule -> rule.eventId == eventId }?.count ?: 0

        metrics.events[eventId] = count

        if (count >= threshold && currentConfig.maxReviews > metrics.reviewsCount) {
            // The copy resets all event counts to an empty map, so counting restarts after each
            // request, and raises the tally that maxReviews caps.
            metrics = metrics.copy(reviewsCount = metrics.reviewsCount + 1, lastRequestDate = System.currentTimeMillis(), events = mutableMapOf())
            requestReview()
        }
        appReviewDataStore.metrics = metrics
    }

    override fun updateConfig(config: AppEventsConfig) {
        if (!ReviewRules.ReviewSwitch.enabled) {
            return
        }
        currentConfig = config
        appReviewDataStore.eventsConfig = config
    }

    private companion object {
        const val TAG = "ReviewRuleManager"
    }
}
