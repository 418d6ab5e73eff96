/*
 * Turns the offline-punch information response into a PunchSyncContext for the suspended upload.
 * onSuccess parses the body and resumes with success or a retryable error. onError always resumes
 * with a retryable error. Each answer resumes the continuation once.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks

import android.content.Context
import com.pelviza.dimensions.enterprise.net.ResponseHandler
import com.pelviza.dimensions.enterprise.offline.punch.upload.sync.PunchSyncContext
import org.json.JSONObject
import java.text.DateFormat
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Reads the offline punch information: {"serverTime": seconds, "defaultOffset": ms,
 * "timeChanges": [{"periodEnd", "transitionDate" (dates in [dateFormat]), "offsetBefore",
 * "offsetAfter" (ms)}]}. Any other answer, or one that can't be read, can be retried.
 */
class FetchInfoCallback(
    private val dateFormat: DateFormat,
    private val continuation: Continuation<FetchInfoResult>
) : ResponseHandler<String> {

    sealed class FetchInfoResult {
        object RetryableFetchError : FetchInfoResult()
        class FetchInfoSuccess(val syncContext: PunchSyncContext) : FetchInfoResult()
    }

    override fun onSuccess(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) {
        val result = try {
            // A null body becomes an empty string, which JSONObject rejects, so it ends as a
            // retryable error.
            val json = JSONObject(data ?: "")
            val changes = json.optJSONArray("timeChanges")
            // An absent timeChanges array gives an empty list. For example, {"serverTime": 100,
            // "defaultOffset": 3600000} succeeds with no changes, while leaving out defaultOffset
            // makes getLong throw.
            val timeChanges = (0 until (changes?.length() ?: 0)).map {
                val change = changes!!.getJSONObject(it)
                // An unparseable date throws ParseException, and a null parse result fails the
                // non-null assertion; both end in the catch.
                PunchSyncContext.TimeChange(
                    dateFormat.parse(change.getString("periodEnd"))!!,
                    dateFormat.parse(change.getString("transitionDate"))!!,
                    change.getLong("offsetBefore"),
                    change.getLong("offsetAfter")
                )
            }
            FetchInfoResult.FetchInfoSuccess(
                PunchSyncContext(json.getLong("serverTime"), timeChanges, json.getLong("defaultOffset"))
            )
        } catch (e: Exception) {
            FetchInfoResult.RetryableFetchError
        }
        // Resuming sits outside the try, so a parse failure still resumes exactly once, with the
        // error.
        continuation.resume(result)
    }

    override fun onError(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) =
        continuation.resume(FetchInfoResult.RetryableFetchError)

    // The processors answer with onSuccess or onError only.
    override fun onCancel(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) {
    }

    override fun onRetry(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) {
    }
}
