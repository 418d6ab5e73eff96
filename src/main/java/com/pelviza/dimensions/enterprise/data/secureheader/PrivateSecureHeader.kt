/*
 * Stores its secure header in SessionDataManager under the PRIVATE_SECURE_APP_HEADER key, kept
 * apart from values under other header names.
 */
package com.pelviza.dimensions.enterprise.data.secureheader

import com.pelviza.dimensions.enterprise.data.SessionDataManager

internal class PrivateSecureHeader(dbMgr: SessionDataManager) :
    BaseSecureHeader(dbMgr) {
    companion object {
        const val HEADER_NAME: String = "PRIVATE_SECURE_APP_HEADER"
    }

    override fun headerName(): String {
        return HEADER_NAME
    }

}
