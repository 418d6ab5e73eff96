package com.pelviza.dimensions.enterprise.data.secureheader

/**
 * Persists one header text. Each implementation decides where it is kept and under which key.
 */
interface SecureHeaderStore {
    /**
     * Clears secure header from the implemented persistent storage.
     */
    fun clearHeader()

    /**
     * Stores secure header into the implemented persistent storage.
     * @param[secureHeader] secure header text.
     */
    fun storeHeader(secureHeader: String)

    /**
     * Reads secure header from the implemented persistent storage.
     */
    fun readHeader(): String
}
