/*
 * Runnable that lowers its thread to background priority, then has an OidcManager run OIDC login
 * for serverId, passing the factory and handler through.
 */
package com.pelviza.dimensions.enterprise.auth

import android.os.Process
import com.pelviza.dimensions.enterprise.network.NetworkFactory

open class OidcLoginTask(
    private val serverId: String?,
    private val sessionFactory: NetworkFactory,
    private val completionHandler: AuthCompletionHandler?
) : Runnable {

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        loginMgrCreate().authenticate(serverId, sessionFactory, completionHandler)
    }

    /**
     * Open factory method; a subclass can supply another OidcManager, and each run makes a new
     * one.
     */
    open fun loginMgrCreate(): OidcManager {
        return OidcManager()
    }
}
