/*
 * Builds an encrypted device header from the auth token cookie and keeps the latest one in
 * SecureHeaderStore. generateSecureHeader reads the AUTHN_TOKEN cookie through getAuthToken and
 * splits it as a JWT. It then takes the payload's iat and exp claims and uses AesGcmCipher to
 * expand them into a 32-byte key and a 12-byte IV. With these it encrypts a fixed-format string
 * holding the app instance GUID, the device flag and the OS. On success it stores and returns the
 * Base64 ciphertext; every failure path clears the stored header and returns an empty string.
 */
package com.pelviza.dimensions.enterprise.security

import android.util.Base64
import com.pelviza.dimensions.enterprise.callbacks.Logger
import com.pelviza.dimensions.enterprise.cookie.CookieStore
import com.pelviza.dimensions.enterprise.data.secureheader.SecureHeaderStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.NoSuchElementException

open class SecureHeaderGenerator(private val dataStore: SecureHeaderStore, private val cookieStore: CookieStore, private val logger: Logger, private val logTag: String) {
    /**
     * Open, so a subclass can substitute its own cipher; only expandToByteSize and encryptToString
     * are used.
     */
    open val cipher = AesGcmCipher()

    /**
     * Method used to decode a Base64 encoded message (the URL-safe alphabet of a JWT)
     * @param encodedMessage A base64 encoded message in string form
     * @return Returns the decoded message as a byte array
     */
    open fun decodeBase64(encodedMessage: String): ByteArray? {
        // URL_SAFE matches the "-" and "_" alphabet of JWT segments; invalid input throws
        // IllegalArgumentException, which generateSecureHeader catches.
        return Base64.decode(encodedMessage.toByteArray(StandardCharsets.UTF_8), Base64.URL_SAFE)
    }
    /**
     * Method that clears the stored secure header
     */
    open fun clear() {
        dataStore.clearHeader()
    }

    /**
     * Method that grabs the cookie that corresponds to the AUTHN JWT TOKEN cookie
     * @param serverUrl The server URL of the tenant
     * @return The AUTHN JWT TOKEN in string form
     */
    protected open fun getAuthToken(serverUrl: String): String
    {
        var results = ""

        try {
            // toHttpUrl throws IllegalArgumentException for a string that is not an http or https
            // URL, handled below.
            val url = serverUrl.toHttpUrl()
            val cookies = cookieStore.loadForRequest(url)

            logger.info(logTag,"${logPrefix}Number of cookies for $serverUrl: ${cookies.size}")

            // Matches the name case-insensitively and takes the first match; first throws
            // NoSuchElementException when nothing matches, leaving the result empty.
            val authCookie = cookies.first { "AUTHN_TOKEN".equals(it.name, ignoreCase = true) }

            results = authCookie.value
        } catch (e: IllegalArgumentException) {
            logger.errorWithException(logTag, "${logPrefix}Can't parse url", e)
        } catch (e: NoSuchElementException) {
            logger.info(logTag, "${logPrefix}AUTHN_TOKEN not found, returning empty string")
        }

        return results
    }

    /**
     * Method that returns the current value of the secure header
     */
    open fun getStoredHeader(): String {
        return dataStore.readHeader()
    }

    /**
     * Method used to generate the new secure header. This involves grabbing the IAT value and regenerating the encrypted secure header
     * @param serverUrl The server URL for the tenant
     * @param appInstanceGuid The app instance GUID
     * @param isOrgDevice Flag that is true if the device is an organizational device. Otherwise, false
     * @return A string containing the generated secure header
     */
    open fun generateSecureHeader(serverUrl: String, appInstanceGuid: String?, isOrgDevice: Boolean): String {
        val start = System.currentTimeMillis()

        // basic sanity checks
        return if (serverUrl.isNotEmpty() && !appInstanceGuid.isNullOrEmpty()) {
            try {
                // A missing token gives "", which splits into one part and so reaches the failure
                // branch below.
                val split = getAuthToken(serverUrl).split(".")

                logger.info(logTag,"${logPrefix}There are ${split.size} parts to decode.")

                if (split.size >= 2) {
                    // The JWT header is decoded only for logging; it plays no part in the key or
                    // IV.
                    val header = decodeBase64(split[0])?.let { String(it, StandardCharsets.UTF_8) }
                    logger.info(logTag,"${logPrefix}JWT header: ${logger.maskSecret(header)}")

                    val payload = decodeBase64(split[1])?.let { String(it, StandardCharsets.UTF_8) }

                    logger.info(logTag,"${logPrefix}JWT payload: ${logger.maskSecret(payload)}")

                    val json: JSONObject? = payload?.let { JSONObject(it) }

                    // Get the IAT value from the payload. It's used to derive the key
                    val iatValue: Long? = json?.getLong("iat")

                    logger.warn(logTag, "${logPrefix}IAT value: ${logger.maskSecret(iatValue.toString())}")

                    // Get the exp value from the payload. It's used to derive the IV
                    val expValue: Long? = json?.getLong("exp")

                    logger.warn(logTag, "${logPrefix}EXP value: ${logger.maskSecret(expValue.toString())}")

                    if (iatValue != null && expValue != null) {
                        val headerToEncrypt = "AppInstanceGuid:${appInstanceGuid}::IsOrganizationalDevice:${isOrgDevice}::DeviceOS:android"

                        logger.info(logTag, "${logPrefix}Base header: ${logger.maskSecret(headerToEncrypt)}")

                        // Example: iat 1700000000 gives a key of that digit string three times
                        // plus "17" (32 bytes); exp 1700003600 gives an IV of "1700003600" plus
                        // "17" (12 bytes).
                        val encryptedHeader = cipher.encryptToString(
                            headerToEncrypt,
                            cipher.expandToByteSize(iatValue.toString(), 32),
                            cipher.expandToByteSize(expValue.toString(), 12)
                        )

                        logger.info(logTag, "${logPrefix}Encrypted header: ${logger.maskSecret(encryptedHeader)}")

                        // Stored only after encryption succeeds, so getStoredHeader returns the
                        // last successful result unless a later failure cleared it.
                        dataStore.storeHeader(encryptedHeader)

                        logger.info(logTag,"${logPrefix}Getting the header and IAT value took ${System.currentTimeMillis() - start} milliseconds")

                        encryptedHeader
                    } else {
                        logger.warn(logTag, "${logPrefix}Unable to retrieve iat or exp values")

                        dataStore.clearHeader()

                        ""
                    }
                } else {
                    logger.warn(logTag, "${logPrefix}Unable to generate secure header")
                    dataStore.clearHeader()

                    ""
                }
            } catch (ia: java.lang.IllegalArgumentException) {
                // Can come from Base64 decoding, expandToByteSize or the cipher's key and IV size
                // checks; URL parse errors are already caught inside getAuthToken.
                logger.errorWithException(logTag, "${logPrefix}Exception with server URL parsing, normalizing the byte array size, or encryption key or IV size", ia)

                dataStore.clearHeader()

                ""
            } catch (je: JSONException) {
                logger.errorWithException(logTag,"${logPrefix}Exception parsing iat and/or exp value", je)

                dataStore.clearHeader()

                ""
            } catch (e: java.lang.Exception) {
                // Any other exception also clears the header, so no stale value survives a failed
                // run.
                logger.errorWithException(logTag, "${logPrefix}General exception making the secure header", e)

                dataStore.clearHeader()

                ""
            }
        } else {
            logger.warn(logTag, "${logPrefix}Unable to generate secure header")
            dataStore.clearHeader()

            ""
        }
    }

    companion object SecureHeaderGeneratorCompanion {
        const val logPrefix = "SecureHeader::"
    }
}
