/*
 * Bridges the authentication's callbacks to a suspended coroutine: each outcome resumes the
 * continuation with an AuthResult. A success carries the session whose release lets the
 * post-authentication action run.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks

import com.pelviza.dimensions.enterprise.auth.AuthCompletionHandler
import com.pelviza.dimensions.enterprise.auth.PostOAuthActionHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the upload with the outcome of the authentication.
 */
class AuthCallback(private val continuation: Continuation<AuthResult>) : AuthCompletionHandler {

    sealed class AuthResult {
        object AuthFailure : AuthResult()
        class AuthSuccess(val session: AuthSession) : AuthResult()
    }

    /**
     * The authenticated session. The authentication waits until it is released, then goes on
     * (with the logout it was asked for).
     */
    class AuthSession(private val postOAuthActionHandler: PostOAuthActionHandler) {
        fun release() = postOAuthActionHandler.execute()
    }

    /**
     * The handler is wrapped, not run; in this class, execute happens only when the receiver of
     * AuthSuccess calls session.release().
     */
    override fun onSuccess(postOAuthActionHandler: PostOAuthActionHandler) =
        continuation.resume(AuthResult.AuthSuccess(AuthSession(postOAuthActionHandler)))

    override fun onFailure() = continuation.resume(AuthResult.AuthFailure)
}
