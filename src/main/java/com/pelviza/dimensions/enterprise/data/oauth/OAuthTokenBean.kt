package com.pelviza.dimensions.enterprise.data.oauth

data class OAuthTokenBean @JvmOverloads constructor(
    val accessToken: String? = null,
    val expiresInSeconds: Int = 0,
    val refreshToken: String? = "",
    val oidcFlag: Boolean = false,
    val expirationDateInSeconds: Long = 0
) {
    /**
     * Also fixed at construction. The default expirationDateInSeconds of 0 compares as 0 ms, so
     * isExpired is true.
     */
    val isComplete: Boolean =
        !accessToken.isNullOrEmpty() && !refreshToken.isNullOrEmpty()

    // Evaluated once, when the bean is created
    val isExpired: Boolean =
        System.currentTimeMillis() > expirationDateInSeconds * 1000
}
