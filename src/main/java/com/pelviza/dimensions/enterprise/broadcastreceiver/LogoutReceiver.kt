/*
 * Listens for one configured broadcast action and, when it arrives, enqueues the logout worker as
 * unique work that waits for a connected network. Repeated broadcasts while that work is still
 * pending or running are dropped by the KEEP policy, so only one logout runs at a time.
 */
package com.pelviza.dimensions.enterprise.broadcastreceiver

import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.pelviza.dimensions.enterprise.auth.workers.LogoutProcessorWorker
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.security.WFDUtils

/**
 * Logout Receiver Class
 */

open class LogoutReceiver(private val broadcastAction: String = "") : BaseReceiver() {

    override fun handleReceive(context: Context, intent: Intent) {
        LogFacade.warn(TAG + "Intent action valid, enqueueing logout work")
        val work = buildWorkRequest()
        // KEEP leaves any unfinished work already named WORK_NAME in place and discards this new
        // request.
        workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, work)
    }

    /**
     * An empty configured action never matches, so a receiver built with the default argument
     * handles nothing.
     */
    override fun shouldHandle(intent: Intent) = broadcastAction.isNotEmpty() && broadcastAction == intent.action

    protected open fun buildWorkRequest(): OneTimeWorkRequest {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        return OneTimeWorkRequest.Builder(LogoutProcessorWorker::class.java)
            .addTag(LOGOUT_TAG)
            .setConstraints(constraints)
            .build()
    }

    fun isDifferentAction(newIntentAction: String) = broadcastAction != newIntentAction

    companion object {
        private const val TAG = "LogoutReceiver::"
        private const val LOGOUT_TAG = "LOGOUT_OF_SESSION"
        const val WORK_NAME = "EMMLogoutWork"
    }

    open val workManager: WorkManager
        get() = WorkManager.getInstance(WFDUtils.getInstance().appContext)
}
