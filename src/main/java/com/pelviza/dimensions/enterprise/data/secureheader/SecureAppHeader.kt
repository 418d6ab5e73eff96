/*
 * Stores its secure header in SessionDataManager under the SECURE_APP_HEADER key, using the shared
 * clear, store and read methods.
 */
package com.pelviza.dimensions.enterprise.data.secureheader

import com.pelviza.dimensions.enterprise.data.SessionDataManager

internal class SecureAppHeader(dbMgr: SessionDataManager) :
    BaseSecureHeader(dbMgr) {
    companion object {
        const val HEADER_NAME: String = "SECURE_APP_HEADER"
    }

    override fun headerName(): String {
        return HEADER_NAME
    }

}
