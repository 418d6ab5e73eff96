/*
 * Logs the attempt, then hands serverId and the completion handler to the factory's authentication
 * manager for OIDC login; either may be null and is passed on unchecked.
 */
package com.pelviza.dimensions.enterprise.auth

import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.network.NetworkFactory

open class OidcManager {

    open fun authenticate(
        serverId: String?,
        sessionFactory: NetworkFactory,
        completionHandler: AuthCompletionHandler?
    ) {
        // Uses warn level with the TAG prefix, like the other auth classes here.
        LogFacade.warn( "${TAG}Attempting to authenticate using OIDC for the desired server")
        sessionFactory.getAuthenticationMgr().authenticateOidc(serverId, completionHandler)
    }

    companion object {
        private const val TAG = "OIDCMgr::"
    }
}
