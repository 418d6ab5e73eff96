/*
 * Revokes a user's OAuth refresh token on the server and makes sure the local tokens and realm
 * credentials are removed in every path that run takes. run checks the credential and token beans,
 * builds a revoke request through the network factory and posts it with a
 * DeregisterTokensResponseHandler, which deletes the local data once the server answers. If the
 * beans are unusable, or building or posting the request throws, run deletes the local data
 * itself. getDatabase and createRevokeRequest are open, so a subclass can supply a different data
 * manager and request.
 */
package com.pelviza.dimensions.enterprise.auth.tasks

import android.os.Process
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean
import com.pelviza.dimensions.enterprise.net.RelativeUrlException
import com.pelviza.dimensions.enterprise.net.StringRequest
import com.pelviza.dimensions.enterprise.network.NetworkFactory
import com.pelviza.dimensions.enterprise.security.WFDUtils

/**
 * A task to revoke the access and refresh tokens on the server and delete the local OAuth credentials and tokens.
 */
open class DeregisterAccessRefreshTokenTask(
    private val realm: String,
    private val personNum: String,
    private val oAuthCredentialBean: OAuthCredentialBean,
    private val oAuthTokenBean: OAuthTokenBean,
    private val sessionFactory: NetworkFactory
) : Runnable {

    companion object {
        /**
         * Prefix on every log line from this task, so its messages can be filtered together.
         */
        private const val LOG_PREFIX = "DeregisterAccessRefreshTokenTask::"
    }

    override fun run() {
        // Runs the rest of the work at background thread priority on whichever thread executes
        // this Runnable.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

        // An invalid credential or an incomplete token skips the network call and goes straight to
        // local deletion.
        if (oAuthCredentialBean.isValid && oAuthTokenBean.isComplete) {
            try {
                LogFacade.verbose("${LOG_PREFIX}Revoking the access and refresh tokens.")
                // A null request makes the !! throw a NullPointerException, which the generic
                // catch below turns into local deletion. When the post succeeds, deletion is left
                // to the handler's onSuccess or onError. The refresh token, not the access token,
                // is the value sent as token.
                createRevokeRequest()!!.post(
                    DeregisterTokensResponseHandler(realm, personNum),
                    hashMapOf("appKey" to oAuthCredentialBean.appKey),
                    hashMapOf(
                        "client_id" to oAuthCredentialBean.clientId,
                        "client_secret" to oAuthCredentialBean.clientSecret,
                        "token" to oAuthTokenBean.refreshToken
                    )
                )
            } catch (ex: RelativeUrlException) {
                LogFacade.errorWithException("${LOG_PREFIX}Failed to request WFD server.", ex)
                // Local data is cleared even when the request could not be built, so the device
                // does not keep the tokens.
                deleteLocalCredentials()
            } catch (ex: Exception) {
                LogFacade.errorWithException("${LOG_PREFIX}Unexpected exception: ", ex)
                deleteLocalCredentials()
            }
        } else {
            LogFacade.warn("${LOG_PREFIX}OAuth not allowed for current user.")
            deleteLocalCredentials()
        }
    }

    /**
     * Deletes the person's tokens in the realm first, then clears the realm's stored credentials.
     * DeregisterTokensResponseHandler repeats the same two steps.
     */
    private fun deleteLocalCredentials() {
        LogFacade.warn("${LOG_PREFIX}Deleting Oauth credentials and tokens")
        LogFacade.verbose("${LOG_PREFIX}Deleting Oauth tokens for realm=$realm, and personNum=$personNum")
        getDatabase().deleteOAuthTokens(realm, personNum)
        LogFacade.verbose("${LOG_PREFIX}Deleting Oauth credentials for realm=$realm")
        getDatabase().clearRealm(realm)
    }

    open fun getDatabase(): SessionDataManager {
        return SessionDataManager.getInstance()
    }

    /**
     * Creates the request to revoke the access and refresh tokens.
     *
     * @return string request to revoke the access and refresh tokens.
     */
    @Throws(RelativeUrlException::class)
    protected open fun createRevokeRequest(): StringRequest? {
        // The path is relative, and the factory resolves it for the realm. It may throw
        // RelativeUrlException, which run catches.
        return sessionFactory.createWebResource(
            WFDUtils.getInstance().getAppContext(),
            "/api/authentication/token/revoke",
            realm
        )
    }
}
