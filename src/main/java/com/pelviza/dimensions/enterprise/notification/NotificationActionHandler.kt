/*
 * Provides a base handler for notification actions; by default it does nothing but log.
 */
package com.pelviza.dimensions.enterprise.notification

import android.content.Context
import android.os.Bundle
import com.pelviza.dimensions.enterprise.callbacks.LogFacade

open class NotificationActionHandler {


    /**
     * Both arguments are ignored and may be null; a subclass can override this to act on the
     * bundle.
     */
    open fun handleAction(context: Context?, data: Bundle?) {
        LogFacade.verbose("${LOG_PREFIX}Will not handle a notification action")
    }

    private companion object {
        @Deprecated("")
        /* NOTIFICATION */
        private const val LOG_PREFIX = "NotificationActionMgr::"

    }


}
