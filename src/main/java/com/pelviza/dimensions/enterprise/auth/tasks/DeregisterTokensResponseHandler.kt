/*
 * Receives the outcome of the token revoke request and clears the local OAuth data: first the
 * tokens for the realm and person, then the realm credentials. Only onSuccess and onError delete
 * anything. onRetry and onCancel do nothing, so a retry or cancel callback leaves the local data
 * in place.
 */
package com.pelviza.dimensions.enterprise.auth.tasks

import android.content.Context
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.net.ResponseHandler

/**
 * A response handler to process the response of an oauth token revocation
 * request. The local OAuth tokens and credentials are removed whatever the outcome.
 *
 * @param realm the realm.
 * @param personNum an associated person number.
 */
open class DeregisterTokensResponseHandler(
    private var realm: String,
    private var personNum: String
) : ResponseHandler<String> {

    companion object {
        private const val LOG_PREFIX = "DeregisterTokensHTTPResponseHandler::"
    }

    /**
     * Handles case with revocation request failure.
     */
    override fun onError(id: Long, response: String?, code: Int, context: Context?, extra: String?) {
        // A failed revoke still deletes the local data, so the tokens leave the device whatever
        // the server's state.
        LogFacade.error("${LOG_PREFIX}Request failed: {id:$id, code:$code, response:$response}")
        deleteLocalCredentials()
    }

    /**
     * Handles case with revocation request success.
     */
    override fun onSuccess(id: Long, response: String?, code: Int, context: Context?, extra: String?) {
        // A successful revoke is logged at warn level, like the deletion that follows.
        LogFacade.warn("${LOG_PREFIX}Request was successful: {id:$id, code:$code, response:$response}")
        deleteLocalCredentials()
    }

    override fun onRetry(id: Long, response: String?, code: Int, context: Context?, extra: String?) { /* Not required */ }

    override fun onCancel(id: Long, response: String?, code: Int, context: Context?, extra: String?) { /* Not required */ }

    private fun deleteLocalCredentials() {
        LogFacade.warn("${LOG_PREFIX}Deleting Oauth credentials and tokens")
        LogFacade.verbose("${LOG_PREFIX}Deleting Oauth tokens for realm=$realm, and personNum=$personNum")
        // Deletes the person's tokens before clearing the whole realm, in the same order as the
        // task.
        getDatabase().deleteOAuthTokens(realm, personNum)
        LogFacade.verbose("${LOG_PREFIX}Deleting Oauth credentials for realm=$realm")
        getDatabase().clearRealm(realm)
    }

    /**
     * Open, so a subclass can supply a SessionDataManager other than the singleton.
     */
    open fun getDatabase(): SessionDataManager {
        return SessionDataManager.getInstance()
    }
}
