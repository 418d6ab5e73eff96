/*
 * Provides a default push event configuration that retrieves and saves nothing and only logs a
 * verbose message; both methods are open so a subclass can supply real behavior.
 */
package com.pelviza.dimensions.enterprise.notification.event.config.runner

import com.pelviza.dimensions.enterprise.callbacks.LogFacade

open class PushEventConfiguration {

    open fun retrieveConfiguration(csrfToken: String) = LogFacade.verbose(
        "${logPrefix}Will not retrieve event configuration for push notifications")

    @Suppress("UNUSED_PARAMETER")
    open fun saveConfiguration(configuration: String?) = LogFacade.verbose(
        "${logPrefix}Will not save event configuration for push notifications")

    private companion object {
        private const val logPrefix = "PushEventConfiguration::"
    }
}
