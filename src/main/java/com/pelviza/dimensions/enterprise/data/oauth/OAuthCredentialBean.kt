/*
 * Holds OAuth client credentials; isValid is true only when clientId is non-null and all three
 * strings are non-empty.
 */
package com.pelviza.dimensions.enterprise.data.oauth

data class OAuthCredentialBean @JvmOverloads constructor(
        val clientId: String? = null,
        val clientSecret: String = "",
        val appKey: String = ""
) {
    // Stored when the bean is created
    val isValid: Boolean =
        clientId?.isNotEmpty() == true && clientSecret.isNotEmpty() && appKey.isNotEmpty()
}
