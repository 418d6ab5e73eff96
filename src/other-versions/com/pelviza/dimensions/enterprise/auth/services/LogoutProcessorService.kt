/*
 * Runs a background logout job. It reads the stored session and looks up a realm and user account
 * for that session's server URL. If both exist, it deregisters the device with WFD using the
 * realm's OAuth credentials and the user's tokens. It then sends a logout request whether or not
 * deregistration ran. The database manager and WFD client come from open members, so subclasses
 * can replace them.
 */
package com.pelviza.dimensions.enterprise.auth.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.pelviza.dimensions.enterprise.auth.LogoutRequest
import com.pelviza.dimensions.enterprise.db.DBMgr
import com.pelviza.dimensions.enterprise.db.model.Session
import com.pelviza.dimensions.enterprise.auth.client.WfdClient
import com.pelviza.dimensions.enterprise.logging.Log

/**
 * Attempts to logout the user.
 */
open class LogoutProcessorService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val session = getSession()

        // A null session, from missing fields or a read error, skips deregistration but not the
        // logout below.
        if (session != null) {
            val realm = dBMgr.getRealm(session.serverUrl)
            val userAccount = dBMgr.getUserAccount(session.serverUrl)

            // Deregister the device with WFD before logging out of the session.
            if (userAccount != null && realm != null && realm.isNotEmpty()){
                Log.info("${TAG}Retrieving Oauth credentials and tokens to deregister them with WFD")

                val creds = dBMgr.getOAuthCredsByRealm(realm)
                val tokens = dBMgr.getOAuthTokens(realm, userAccount.username)

                createWfdClient().deregister(realm,
                        userAccount?.username,
                        creds,
                        tokens)

            } else {
                Log.info("${TAG}Could not find a realm or user for serverURL=${session.serverUrl}")
            }
        }

        Log.info("${TAG}Attempting to log out of the current session...")
        // Each call builds a new client, so deregister and logout use separate instances.
        createWfdClient().logout(LogoutRequest())

    }

    /**
     * Nothing is stored, so every access goes back through getInstance.
     */
    open val dBMgr: DBMgr
        get() = DBMgr.getInstance()

    /**
     * Returns the stored session if it has an account id, server URL and token, else null.
     */
    private fun getSession(): Session? {
        var session: Session? = null
        try {
            val localSession = dBMgr.session
            // A session missing any of these three fields is treated the same as a read failure,
            // and null is returned.
            if (localSession.accountId != null && localSession.serverUrl != null &&
                    localSession.token != null) {
                session = localSession
            }
        } catch (e: Exception) {
            Log.error(TAG + "Error getting session", e)
        }

        return session
    }

    open fun createWfdClient(): WfdClient {
        return WfdClient()
    }

    companion object {
        private const val TAG = "LogoutProcessorService::"
        /**
         * enqueueWork ties this job id to this service class.
         */
        private const val JOB_ID = 2000

        fun enqueue(context: Context, work: Intent) {
            enqueueWork(context, LogoutProcessorService::class.java, JOB_ID, work)
        }
    }
}
