/*
 * Bridges the callback-style AuthCompletionHandler to a coroutine: the auth layer calls onSuccess
 * or onFailure, and each resumes the supplied Continuation with a LogoutResult. On success it
 * first clears the stored session, one named token and the factory's secure header. Failure
 * arrives as a successful Result holding Failure, not as an exception.
 */
package com.pelviza.dimensions.enterprise.auth

import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.network.NetworkFactory
import kotlin.coroutines.Continuation

open class LogoutCompletionHandler constructor(
    private val sessionFactory: NetworkFactory,
    private val dbMgr: SessionDataManager,
    private val continuation: Continuation<LogoutCompletionHandler.LogoutResult>
) : AuthCompletionHandler {

    sealed class LogoutResult {
        class Success(val postOAuthActionHandler: PostOAuthActionHandler) : LogoutResult()

        object Failure : LogoutResult()
    }

    override fun onSuccess(
        postOAuthActionHandler: PostOAuthActionHandler
    ) {
        log("Logout succeeded, performing post logout actions...")

        // Cleanup runs before resuming, so the awaiting coroutine sees the session already
        // cleared.
        this.dbMgr.clearSession()
        this.dbMgr.deleteToken("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER")
        sessionFactory.createSecureHeader().clear()

        // A continuation is resumed once, so each handler instance serves a single logout.
        continuation.resumeWith(Result.success(LogoutResult.Success(postOAuthActionHandler)))
    }

    override fun onFailure() {
        log("Logout failed...")
        continuation.resumeWith(Result.success(LogoutResult.Failure))
    }

    /**
     * Open so a subclass can redirect logging; by default, messages go to LogFacade.warn with
     * LOG_TAG prefixed.
     */
    open fun log(logMessage: String) {
        LogFacade.warn("$LOG_TAG$logMessage")
    }

    companion object {
        private const val LOG_TAG = "LogoutCompletionHandler::"
    }
}
