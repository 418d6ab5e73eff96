/*
 * Schedules and cancels WorkManager jobs that run OfflinePunchUploadWorker, one per server and
 * user pair. An auto-upload flag stored as a credential gates all scheduling. Turning the flag on
 * schedules jobs for every user that has offline punch data, and turning it off cancels every job
 * by tag. uploadPunches and cancelUpload act on the current session only and throw
 * IllegalStateException when that session lacks a url, user name or person number.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import java.util.concurrent.TimeUnit

class OfflinePunchUploadManager(
    private val workManager: WorkManager,
    private val dbMgr: SessionDataManager,
) : OfflinePunchUploadController {

    private data class SessionInfo(
        val url: String,
        val userName: String,
        val personNum: String
    ) {
        override fun toString() = "Session(url=$url, userName=$userName, personNum=$personNum)"
    }

    private inner class UploadWork(val session: SessionInfo) {

        /**
         * Keys the job by server and user. For url "srv" and user "ann" it is "srv_ann", so each
         * pair has at most one job pending under this name.
         */
        val uniqueWorkName: String = "${session.url}_${session.userName}"

        fun cancelWork() {
            LogFacade.warn("${logPrefix}Canceling offline punch upload work")
            // Cancels only this pair's job; other users' jobs under the shared tag keep running.
            workManager.cancelUniqueWork(uniqueWorkName)
        }

        fun enqueueWork() {
            LogFacade.warn("${logPrefix}Scheduling offline punch upload work")

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The worker receives only the url and user name; the person number is not passed on.
            val uploadWorkData = Data.Builder()
                .putString("SERVER_URL", session.url)
                .putString("USERNAME", session.userName)
                .build()

            // The shared tag lets cancelAutoUpload drop all jobs at once. The job waits 30
            // seconds, runs only with a network connection and, on retry, backs off exponentially
            // from 5 minutes.
            val work = OneTimeWorkRequestBuilder<OfflinePunchUploadWorker>()
                .addTag(uploadTag)
                .setInputData(uploadWorkData)
                .setConstraints(constraints)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    5, TimeUnit.MINUTES
                )
                .build()

            // REPLACE cancels any pending job for this pair, so a repeated call restarts the
            // 30-second delay instead of queueing a second upload.
            workManager.enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.REPLACE,
                work
            )
        }
    }

    private fun cancelAutoUpload() {
        LogFacade.warn("${logPrefix}Canceling auto upload for all users")
        workManager.cancelAllWorkByTag(uploadTag)
    }

    private fun cancelSessionWork(session: SessionInfo) = UploadWork(session).cancelWork()

    private fun scheduleSessionWork(session: SessionInfo) {
        // The flag is checked on every call, so uploadPunches does nothing while auto upload is
        // off.
        if (!isAutoUploadEnabled()) return

        val realm = dbMgr.findRealmForUrl(session.url)
        val tokens = dbMgr.getOAuthTokens(realm, session.personNum)

        val maskedUsername = LogFacade.maskSecret(session.userName)

        // Users without complete OAuth tokens are skipped, and their user name is masked in the
        // log.
        if (!tokens.isComplete) {
            LogFacade.verbose("${logPrefix}No OAuth Tokens for realm: $realm, username: $maskedUsername")
            return
        }
        UploadWork(session).enqueueWork()
    }

    private fun scheduleAutoUploadForAllUsers() {
        if (!isAutoUploadEnabled()) return
        LogFacade.warn("${logPrefix}Scheduling auto upload for all users with offline punches")

        // Goes through every stored server and the users returned for SessionDataManager.DATA_TYPE_OFFLINE_PUNCH there.
        dbMgr.getServers().forEach { server ->
            dbMgr.getUsersByDataType(
                server.serverUrl,
                SessionDataManager.DATA_TYPE_OFFLINE_PUNCH
            ).map { user ->
                SessionInfo(
                    server.serverUrl,
                    user.userName,
                    user.personNum
                )
            }.forEach {
                scheduleSessionWork(it)
            }
        }
    }

    override fun isAutoUploadEnabled(): Boolean {
        // An unset value counts as enabled
        val credentialValue = dbMgr.getCredential(autoUploadKey)
        // toBoolean is true only for "true", ignoring case. An empty value reads as enabled, and
        // any other stored text reads as disabled.
        return credentialValue.isEmpty() || credentialValue.toBoolean()
    }

    override fun setAutoUploadEnabled(enabled: Boolean) {
        LogFacade.warn("${logPrefix}Setting auto upload enabled: $enabled")
        // Only a change is written and acted on. Because an unset flag reads as true, calling this
        // with true on a fresh install stores nothing and schedules nothing.
        if (enabled != isAutoUploadEnabled()) {
            dbMgr.putCredential(autoUploadKey, enabled.toString())

            if (enabled) scheduleAutoUploadForAllUsers()
            else cancelAutoUpload()
        }
    }

    override fun uploadPunches() {
        // Throws IllegalStateException when the stored session is incomplete.
        val session = session()
        scheduleSessionWork(session)
    }

    override fun cancelUpload() {
        val session = session()
        cancelSessionWork(session)
    }

    private fun session(): SessionInfo {
        val session = dbMgr.getSession()
        return SessionInfo(
            session.url ?: throw buildException(),
            session.userName ?: throw buildException(),
            session.personNum ?: throw buildException()
        )
    }

    companion object {
        private const val logPrefix = "OfflinePunchUploadService::"
        private const val uploadTag = "UPLOAD_OFFLINE_PUNCHES"
        private const val autoUploadKey = "ALLOW_OFFLINE_PUNCH_AUTO_UPLOAD"

        private fun buildException(): Exception {
            return IllegalStateException("Session not found")
        }
    }
}
