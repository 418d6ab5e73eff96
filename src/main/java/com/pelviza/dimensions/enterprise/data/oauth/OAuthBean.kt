/*
 * Pairs OAuth credentials with tokens, each defaulting to a default-constructed bean.
 */
package com.pelviza.dimensions.enterprise.data.oauth

data class OAuthBean @JvmOverloads constructor(
    val credentials: OAuthCredentialBean = OAuthCredentialBean(),
    val tokens: OAuthTokenBean = OAuthTokenBean()
)
