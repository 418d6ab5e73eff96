/*
 * Uploads the punches stored offline for one user on one server, as a WorkManager coroutine job.
 * doWork reads the server URL and user name from the input data and resolves the server, user and
 * tenant. It then authenticates and hands over to syncPunches, which fetches offline punch
 * information, loads the stored punches, rewrites their times into a JSON import body and posts
 * it. Each callback-based network call is bridged into a suspend function with suspendCoroutine.
 * The final outcome decides both the WorkManager result and the local notification, and stored
 * punches are deleted only after a full or partial upload success.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.data.oauth.PunchList
import com.pelviza.dimensions.enterprise.data.oauth.SessionInfo
import com.pelviza.dimensions.enterprise.data.oauth.UserInfo
import com.pelviza.dimensions.enterprise.network.NetworkFactory
import com.pelviza.dimensions.enterprise.notification.LocalNotificationUtils
import com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks.AuthCallback
import com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks.AuthCallback.AuthResult
import com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks.FetchInfoCallback
import com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks.FetchInfoCallback.FetchInfoResult
import com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks.UploadCallback
import com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks.UploadCallback.UploadResult
import com.pelviza.dimensions.enterprise.offline.punch.upload.sync.PunchSyncContext
import com.pelviza.dimensions.enterprise.security.ResourceLookup
import com.pelviza.dimensions.enterprise.security.WFDUtils
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes extra constructor dependencies beyond Context and WorkerParameters, so WorkManager's
 * default factory cannot build it and a custom WorkerFactory must create it.
 */
open class OfflinePunchUploadWorker(
    context: Context,
    params: WorkerParameters,
    private val dbMgr: SessionDataManager,
    private val offlinePunchService: OfflinePunchService,
    private val notificationUtils: LocalNotificationUtils,
    private val sessionFactory: NetworkFactory
) : CoroutineWorker(context, params) {

    /**
     * The whole job runs on Dispatchers.IO, so the blocking database lookups and the
     * callback-based calls below stay off the default dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        getAppSettings().init(applicationContext)
        LogFacade.warn(logPrefix + "Starting offline punch upload")
        // Starts as UnrecoverableFailure with no user, so any early return from the block below
        // ends without retry and uses the generic failure message.
        var result: UploadOutcome = UploadOutcome.UnrecoverableFailure()
        // The labelled run lets each missing lookup leave with return@upload while still reaching
        // the retry cap and outcome handling below.
        run upload@{
            val serverUrl = inputData.getString(SERVER_URL_KEY) ?: return@upload
            val serverInfo = dbMgr.getServerForUrl(serverUrl) ?: return@upload
            val sdh = dbMgr.getServerDatabase(serverInfo)
            val userInfo = inputData.getString(USERNAME_KEY)?.let { sdh.getUserByName(it) } ?: return@upload
            val tenantId = dbMgr.findRealmForUrl(serverInfo.serverUrl) ?: return@upload
            // A failed authentication is treated as recoverable, so the job is retried rather than
            // dropped.
            val authResult = authenticate(tenantId, userInfo.personNum)
            result = when (authResult) {
                is AuthResult.AuthFailure -> UploadOutcome.RecoverableFailure(userInfo)
                is AuthResult.AuthSuccess -> {
                    // The finally block releases the session even if syncPunches throws; the
                    // exception still propagates out of doWork.
                    try {
                        syncPunches(tenantId, serverInfo, userInfo)
                    } finally {
                        // release the authenticated session once the sync is done
                        authResult.session.release()
                    }
                }
            }
        }
        // runAttemptCount is 0 on the first run. With a cap of 10, the eleventh run that ends
        // recoverable is turned into UnrecoverableFailure for the same user, giving Result.failure
        // and a failure notification naming that user.
        if (result is UploadOutcome.RecoverableFailure &&
            this@OfflinePunchUploadWorker.runAttemptCount >= MAX_RUN_ATTEMPTS
        ) {
            result = UploadOutcome.UnrecoverableFailure(
                (result as UploadOutcome.RecoverableFailure).user
            )
        }
        // Runs after the retry cap check, so the notification matches the outcome that is finally
        // returned.
        handleOutcome(result)
        LogFacade.warn(
            logPrefix + "Finishing offline punch upload with result: $result, runAttemptCount: $runAttemptCount"
        )
        // PartialSuccess maps to success because its punches were already deleted, so a rerun
        // would have nothing to send.
        return@withContext when (result) {
            is UploadOutcome.Success -> Result.success()
            is UploadOutcome.PartialSuccess -> Result.success()
            is UploadOutcome.RecoverableFailure -> Result.retry()
            is UploadOutcome.UnrecoverableFailure -> Result.failure()
        }
    }

    private suspend fun syncPunches(
        tenantId: String,
        sessionInfo: SessionInfo,
        userInfo: UserInfo
    ): UploadOutcome {
        // Punch information is fetched first because its sync context supplies the server time
        // used to select punches and the offsets used to rewrite their times.
        val fetchInfoResult = fetchPunchInfo(tenantId)
        when (fetchInfoResult) {
            is FetchInfoResult.RetryableFetchError -> return UploadOutcome.RecoverableFailure(userInfo)
            is FetchInfoResult.FetchInfoSuccess -> {
                val punchSyncContext = fetchInfoResult.syncContext
                // Passes the server time from the sync context, not the device clock, to the punch
                // lookup.
                val offlinePunches = fetchOfflinePunches(punchSyncContext, sessionInfo, userInfo)
                val uploadResult = submitPunches(offlinePunches, punchSyncContext, tenantId)
                return when (uploadResult) {
                    is UploadResult.UploadSuccess -> {
                        deleteOfflinePunches(sessionInfo, userInfo)
                        UploadOutcome.Success(userInfo)
                    }
                    is UploadResult.UploadPartialSuccess -> {
                        // Partial success also deletes the stored punches, so punches the server
                        // did not accept are not sent again.
                        deleteOfflinePunches(sessionInfo, userInfo)
                        UploadOutcome.PartialSuccess(userInfo)
                    }
                    is UploadResult.UploadFailure -> {
                        // On upload failure nothing is deleted, so the same punches are sent on
                        // the next attempt.
                        UploadOutcome.RecoverableFailure(userInfo)
                    }
                }
            }
        }
    }

    private suspend fun submitPunches(
        offlinePunches: PunchList,
        syncContext: PunchSyncContext,
        tenantId: String
    ): UploadResult {
        // An empty list counts as UploadSuccess without any network call. syncPunches then still
        // runs the delete and shows the success notification.
        return if (offlinePunches.getPunches().isEmpty()) {
            UploadResult.UploadSuccess
        } else {
            val punchJson = buildPunchJson(offlinePunches, syncContext)
            uploadPunches(punchJson, tenantId)
        }
    }

    private fun fetchOfflinePunches(
        punchSyncContext: PunchSyncContext,
        session: SessionInfo,
        userInfo: UserInfo
    ): PunchList {
        LogFacade.warn(logPrefix + "Getting offline punches")
        return offlinePunchService.getVerifiedOfflinePunches(punchSyncContext.serverTime, session, userInfo)
    }

    private fun deleteOfflinePunches(
        sessionInfo: SessionInfo,
        selectedUser: UserInfo
    ) {
        LogFacade.warn(logPrefix + "Deleting offline punches")
        offlinePunchService.removePunchesFor(sessionInfo, selectedUser)
    }

    /**
     * The user is null only for an UnrecoverableFailure from an early return in doWork, and that
     * case always gets the generic message.
     */
    private fun buildFailureMessage(user: UserInfo?): String {
        return if (user != null && hasMultipleUsers()) {
            createStringResources().getStringOrDefault(
                applicationContext,
                "offline_punch_upload_failure_multi_user", "", user.personName
            )
        } else {
            createStringResources().getStringOrDefault(applicationContext, "offline_punch_upload_failure")
        }
    }

    /**
     * Maps an outcome to a notification message and a failure flag, then posts it under one shared
     * title.
     */
    private fun handleOutcome(outcome: UploadOutcome) {
        // only show notification in success, failure, partial success cases
        val message: String
        val isFailure: Boolean
        when (outcome) {
            is UploadOutcome.Success -> {
                message = buildSuccessMessage(outcome.user)
                isFailure = false
            }
            is UploadOutcome.PartialSuccess -> {
                message = buildPartialSuccessMessage(outcome.user)
                isFailure = false
            }
            is UploadOutcome.RecoverableFailure -> {
                // don't show a notification in a recoverable failure case
                return
            }
            is UploadOutcome.UnrecoverableFailure -> {
                message = buildFailureMessage(outcome.user)
                isFailure = true
            }
        }
        // The same title resource is used for success, partial success and failure.
        val title = createStringResources().getStringOrDefault(
            applicationContext, "offline_punch"
        )
        // The isFailure flag is passed through so the notification can tell failure apart from
        // success.
        notificationUtils.showLocalNotification(applicationContext, title, message, isFailure)
    }

    private fun buildSuccessMessage(user: UserInfo): String {
        return if (hasMultipleUsers()) {
            createStringResources().getStringOrDefault(
                applicationContext, "offline_punch_upload_success_multi_user", "", user.personName
            )
        } else {
            createStringResources().getStringOrDefault(applicationContext, "offline_punch_upload_success")
        }
    }

    private fun buildPartialSuccessMessage(user: UserInfo): String {
        return if (hasMultipleUsers()) {
            createStringResources().getStringOrDefault(
                applicationContext, "offline_punch_upload_partial_success_multi_user", "", user.personName
            )
        } else {
            createStringResources().getStringOrDefault(applicationContext, "offline_punch_upload_partial_success")
        }
    }

    // more than one user logged in within the last 30 days
    private fun hasMultipleUsers(): Boolean {
        // Queries every stored user name on each call, and each message builder calls this once.
        val users = dbMgr.getUsersByDataType(null, SessionDataManager.DATA_TYPE_ALL_USERNAMES)
        // The cutoff is now minus 30 days in milliseconds, and a login exactly at the cutoff is
        // not counted. Example: two users who logged in 2 and 10 days ago give a count of 2, so
        // the person-name message is used.
        return users.count { it.getLastLogin() > Date().time - TimeUnit.DAYS.toMillis(30) } > 1
    }

    /**
     * Open so a subclass can supply a different string lookup.
     */
    protected open fun createStringResources(): ResourceLookup {
        return ResourceLookup()
    }

    open fun getAppSettings(): WFDUtils {
        return WFDUtils.getInstance()
    }

    /**
     * Suspends until FetchInfoCallback resumes the continuation. The same UTC formatter used for
     * the upload body is handed to the callback.
     */
    private suspend fun fetchPunchInfo(tenantId: String): FetchInfoResult {
        return suspendCoroutine { cont ->
            LogFacade.warn(logPrefix + "Fetching punch info")
            // The tenant id and the comma-separated FACP_NAMES list are sent as query parameters
            // of this request.
            sessionFactory.createWebResource(
                applicationContext,
                "/mobileapp/offlinepunchinformation?tenantId=$tenantId" +
                        "&facpNames=$FACP_NAMES",
                tenantId
            ).get(FetchInfoCallback(UTC_DATE_FORMAT, cont), null)
        }
    }

    private suspend fun uploadPunches(json: JSONObject, tenantId: String): UploadResult {
        return suspendCoroutine { cont ->
            LogFacade.warn(logPrefix + "Uploading offline punches")
            // Posts the built body as a JSON string, and UploadCallback resumes the coroutine with
            // the result.
            sessionFactory.createWebResource(applicationContext, "/wfc/restcall/v1/timekeeping/punches/import", tenantId)
                .postJson(UploadCallback(cont), null, json.toString())
        }
    }

    private suspend fun authenticate(tenantId: String, personNum: String): AuthResult {
        return suspendCoroutine { cont ->
            LogFacade.warn(logPrefix + "Do authentication")
            // Starts authentication for the person number within the tenant, and AuthCallback
            // resumes the coroutine with the result.
            sessionFactory.getAuthThreadStarter().startAuthentication(
                tenantId,
                personNum,
                AuthCallback(cont),
                true,
                true,
                true
            )
        }
    }

    /**
     * Every outcome except UnrecoverableFailure carries the user, so notification messages can
     * name them when several users are present.
     */
    private sealed class UploadOutcome {
        data class Success(val user: UserInfo) : UploadOutcome()
        data class PartialSuccess(val user: UserInfo) : UploadOutcome()
        data class RecoverableFailure(val user: UserInfo) : UploadOutcome()
        data class UnrecoverableFailure(val user: UserInfo? = null) : UploadOutcome()

        /**
         * Keeps the log line to the outcome name, without the user's fields. Final, so the data
         * classes use it instead of generating their own.
         */
        final override fun toString(): String {
            return when (this) {
                is Success -> "Success"
                is PartialSuccess -> "PartialSuccess"
                is RecoverableFailure -> "RecoverableFailure"
                is UnrecoverableFailure -> "UnrecoverableFailure"
            }
        }
    }

    /**
     * Builds the import body, rewriting each punch's stored time into the offset-adjusted
     * timestamp the server expects.
     */
    private fun buildPunchJson(offlinePunches: PunchList, punchSyncContext: PunchSyncContext): JSONObject {
        LogFacade.warn(logPrefix + "Transforming offline punches to JSON")
        val json = JSONObject()
        json.put("useTransactionAssistant", "true")
        json.put("functionArea", "OFFLINE_DATA")
        json.put("managerRole", "false")
        val punchArray = JSONArray()
        for (offlinePunch in offlinePunches.getPunches()) {
            val punchTimeMS = offlinePunch.getPunchTimeMS()
            // pick the offset that applies at the punch time, falling back to the default offset
            val includedTimeChange =
                punchSyncContext.timeChanges.firstOrNull { it.periodEnd.time >= punchTimeMS }
            val offset = includedTimeChange?.let { timeChange ->
                if (timeChange.transitionDate.time >= punchTimeMS) {
                    timeChange.offsetBefore
                } else {
                    timeChange.offsetAfter
                }
            } ?: punchSyncContext.defaultOffset
            // The offset is added to the UTC milliseconds and the result is formatted in UTC,
            // which yields a zone-less local wall time. Example: 12:00:00 UTC with an offset of
            // -18,000,000 ms becomes 07:00:00.
            val punchTimeStamp = Date(punchTimeMS + offset)
            val formattedTimeStamp = UTC_DATE_FORMAT.format(punchTimeStamp)
            LogFacade.warn(logPrefix + "Punch time before: ${UTC_DATE_FORMAT.format(Date(punchTimeMS))}, after: $formattedTimeStamp")
            // Starts from the stored punch body and overwrites punchDtm. unverifiedPunchTime is
            // the inverse of the punch's isVerified flag.
            val punchBodyJson = JSONObject(offlinePunch.getPunchBody())
            punchBodyJson.put("punchDtm", formattedTimeStamp)
            punchBodyJson.put("unverifiedPunchTime", offlinePunch.isVerified().not())
            punchArray.put(punchBodyJson)
        }
        json.put("punches", punchArray)
        return json
    }

    companion object {
        private const val logPrefix = "OfflinePunchUploadWorker::"
        const val SERVER_URL_KEY = "SERVER_URL"
        const val USERNAME_KEY = "USERNAME"
        /**
         * Used with runAttemptCount in doWork to stop retrying.
         */
        private const val MAX_RUN_ATTEMPTS = 10
        private const val FACP_NAMES = "EMPLOYEE_OFFLINE_MOBILE_PUNCH,TS_CANCEL_MEAL_DEDUCTS,EMPLOYEE_LOCATION_RECORD_DATA"
        private const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
        /**
         * Fixed to UTC and the US locale, so the formatted digits and time do not depend on device
         * settings.
         */
        private val UTC_DATE_FORMAT: DateFormat = SimpleDateFormat(DATE_PATTERN, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
