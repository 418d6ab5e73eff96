package com.pelviza.dimensions.enterprise.data

/**
 * Interface for accessing the session tokens securely.
 */
interface TokenStorage {

    /**
     * Stores session credential in a secure storage area.
     *
     * @param key the credential key.
     * @param value the credential value.
     */
    open fun putCredential(key: String?, value: String?)

    /**
     * Returns the credential as String from secure storage.
     *
     * @param key the url path.
     * @return string which represents the credential value.
     */
    open fun getCredential(key: String?): String

    /**
     * Deletes the credential in the secure storage area.
     *
     * @param key the url path.
     */
    open fun deleteCredential(key: String?)

    /**
     * Stores session token in a secure storage area.
     *
     * @param key the url path.
     * @param value the token value.
     */
    open fun putToken(key: String?, value: String?)

    /**
     * Returns token as String from secure storage.
     *
     * @param key the url path.
     * @return string which represents the token value.
     */
    open fun getToken(key: String?): String

    /**
     * Deletes the token in the secure storage area.
     *
     * @param key the url path.
     */
    open fun deleteToken(key: String?)
}
