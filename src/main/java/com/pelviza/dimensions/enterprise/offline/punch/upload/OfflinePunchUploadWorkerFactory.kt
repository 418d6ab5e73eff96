/*
 * Supplies WorkManager with OfflinePunchUploadWorker instances that carry the injected session
 * store, notification helper, offline punch service and network factory. For any other worker
 * class it returns null, which leaves WorkManager to create that worker through its default
 * reflective path.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.pelviza.dimensions.enterprise.notification.LocalNotificationUtils
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.network.NetworkFactory
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService

class OfflinePunchUploadWorkerFactory(
    private val dbMgr: SessionDataManager,
    private val notificationUtils: LocalNotificationUtils,
    private val offlinePunchService: OfflinePunchService,
    private val sessionFactory: NetworkFactory,
) : WorkerFactory() {

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        LogFacade.warn("${logPrefix}Creating worker for $workerClassName")
        // Matches on the fully qualified class name, which WorkManager records for requests built
        // with OneTimeWorkRequestBuilder<OfflinePunchUploadWorker>.
        return if (workerClassName == OfflinePunchUploadWorker::class.java.name) {
            OfflinePunchUploadWorker(
                appContext,
                workerParameters,
                dbMgr,
                offlinePunchService,
                notificationUtils,
                sessionFactory
            )
        } else {
            // Returning null defers creation of unknown workers to WorkManager's default behavior.
            null
        }
    }

    companion object {
        private const val logPrefix = "OfflinePunchUploadWorkerFactory::"
    }
}
