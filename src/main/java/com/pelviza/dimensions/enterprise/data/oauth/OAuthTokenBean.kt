package com.pelviza.dimensions.enterprise.data.oauth

data class OAuthTokenBean @JvmOverloads constructor(
    val accessToken: String? = null,
    val expiresInSeconds: Int = 0,
    val refreshToken: String? = "",
    val oidcFlag: Boolean = false,
    val expirationDateInSeconds: Long = 0
) {
    /**
     * Fixed at construction. The default expirationDateInSeconds of 0 compares as 0 ms, so
     * isExpired is true.
     */
    val isComplete: Boolean =
        !accessToken.isNullOrEmpty() && !refreshToken.isNullOrEmpty()

    // Evaluated on each read
    val isExpired: Boolean
        get() = System.currentTimeMillis() > expirationDateInSeconds * 1000
}
