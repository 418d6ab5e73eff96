/*
 * Runnable that lowers its own thread to background priority, then asks the factory's
 * authentication manager to log out, reporting through the given completion handler.
 */
package com.pelviza.dimensions.enterprise.auth

import android.os.Process
import com.pelviza.dimensions.enterprise.network.NetworkFactory

open class LogoutTask(
    private val sessionFactory: NetworkFactory,
    private val completionHandler: AuthCompletionHandler
) : Runnable {

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        sessionFactory.getAuthenticationMgr().logout(completionHandler)
    }
}
