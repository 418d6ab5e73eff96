/*
 * Push sender registration that only logs: both methods write one verbose line, change no state,
 * and are open for a subclass to override.
 */
package com.pelviza.dimensions.enterprise.security

import com.pelviza.dimensions.enterprise.callbacks.LogFacade

open class PushNotificationUtils {
    open fun registerSenderId(senderID: String?)
    {
        // The sender ID, which may be null, goes through LogFacade.maskSecret before it is logged.
        LogFacade.verbose("${logTag}Will not register " + "senderID: " + LogFacade.maskSecret(senderID))
    }

   /**
     * Method that only logs that the sender ID will not be deregistered
     */
    open fun deregisterSenderId() {
        LogFacade.verbose("${logTag}Will not deregister senderID")
    }

    private companion object PushNotificationUtilsCompanion {
        private const val logTag = "PushNotificationUtils::"
    }
}
