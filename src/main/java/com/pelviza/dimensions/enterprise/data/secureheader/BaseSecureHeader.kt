/*
 * Persists a secure header string in TokenStorage under a key each subclass supplies through
 * headerName(), so every subclass shares the same delete, put and get path.
 */
package com.pelviza.dimensions.enterprise.data.secureheader

import com.pelviza.dimensions.enterprise.data.TokenStorage

internal abstract class BaseSecureHeader(val dbMgr: TokenStorage) :
    SecureHeaderStore {

    /**
     * Defines name of the secure header.
     */
    abstract fun headerName(): String

    override fun clearHeader() {
        dbMgr.deleteToken(headerName())
    }

    override fun storeHeader(secureHeader: String) {
        dbMgr.putToken(headerName(), secureHeader)
    }

    override fun readHeader(): String {
        return dbMgr.getToken(headerName())
    }


}
