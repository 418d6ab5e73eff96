/*
 * Runs a logout as background WorkManager work on the IO dispatcher. It first loads the stored
 * session. When a realm and user can be found for the session's URL, it hands that realm's OAuth
 * credentials and tokens to the auth thread starter for deregistration. It then suspends until the
 * logout completion handler resumes it. The logout outcome decides the work result, and the
 * post-logout action runs only on success. Dependencies are open properties re-read on every
 * access, so subclasses can swap them.
 */
package com.pelviza.dimensions.enterprise.auth.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelviza.dimensions.enterprise.auth.LogoutCompletionHandler
import com.pelviza.dimensions.enterprise.auth.LogoutCompletionHandler.LogoutResult
import com.pelviza.dimensions.enterprise.auth.threads.AuthThreadStarter
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.data.oauth.ServerInfo
import com.pelviza.dimensions.enterprise.network.NetworkFactory
import com.pelviza.dimensions.enterprise.security.WFDUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

/**
 * Worker that deregisters the session's OAuth credentials and tokens with WFD and logs out of the current session.
 */

open class LogoutProcessorWorker(appContext: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(appContext, workerParameters) {

    companion object {
        private const val TAG = "LogoutProcessorWorker::"
    }

    /**
     * Each access calls getInstance again rather than caching, and because these properties are
     * open they can be overridden to supply other instances.
     */
    open val dataManager: SessionDataManager
        get() = SessionDataManager.getInstance()
    open val sessionFactory: NetworkFactory
        get() = NetworkFactory.getInstance()
    open val authThreadStarter: AuthThreadStarter
        get() = sessionFactory.getAuthThreadStarter()

    /**
     * Load user's session. Returns [ServerInfo] if success; Null otherwise.
     */
    private fun getSession(): ServerInfo? {
        // Returns null both when any of user name, URL or person number is null and when reading
        // the stored session throws, so callers cannot tell these cases apart except through the
        // error log.
        var session: ServerInfo? = null
        try {
            val storedSession: ServerInfo = dataManager.session
            if (storedSession.userName != null && storedSession.url != null && storedSession.personNum != null) {
                session = storedSession
            }
        } catch (e: Exception) {
            LogFacade.errorWithException(TAG + "Error getting session", e)
        }

        return session
    }

    /**
     * use case for logging out of the current session
     */
    protected suspend fun logoutSession(): LogoutResult {
        // The coroutine stays suspended until LogoutCompletionHandler resumes the continuation it
        // receives; if it is never resumed, doWork never finishes.
        return suspendCoroutine { continuation ->
            LogFacade.warn(TAG + "Attempting to log out of the current session...")
            authThreadStarter.startLogout(
                LogoutCompletionHandler(sessionFactory, dataManager, continuation)
            )
        }
    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            // Initialised before any other step so the WFD-related calls later in this work run
            // after init has been given the application context.
            WFDUtils.getInstance().init(applicationContext)

            // Kick off WFD out-processing
            val session = getSession()
            // Deregistration is skipped when no complete session is stored, but the logout below
            // still runs.
            if (session != null) {
                val sRealm =
                    dataManager.findRealmForUrl(session.url)
                val sUserInfo = dataManager.getUserForServerUrl(session.url)
                // An empty realm string is treated the same as a missing one.
                if (sUserInfo != null && sRealm != null && sRealm.isNotEmpty()) {
                    LogFacade.warn(TAG + "Retrieving Oauth credentials and tokens to deregister them with WFD")
                    val oauthCreds = dataManager.getRealmCredentials(sRealm)
                    val tokens = dataManager.getOAuthTokens(
                        sRealm,
                        sUserInfo.personNum
                    )
                    authThreadStarter.startDeregisterAccessRefresh(sRealm, sUserInfo.personNum, oauthCreds, tokens)
                } else {
                    LogFacade.warn(TAG + "Could not find a realm or user for serverURL=" + session.url)
                }
            }

            // Reached whether or not deregistration was attempted above.
            when (val result = logoutSession()) {
                is LogoutResult.Success -> {
                    // The post-logout action runs only for a successful logout, before the work reports
                    // success.
                    result.postOAuthActionHandler.execute()
                    Result.success()
                }
                is LogoutResult.Failure -> Result.failure()
            }
        }
    }
}
