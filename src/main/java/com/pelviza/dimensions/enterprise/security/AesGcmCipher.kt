/*
 * Encrypts and decrypts UTF-8 text with AES in GCM mode, carries the ciphertext as Base64, and
 * derives fixed-length key and IV bytes from a seed string. Every encrypt or decrypt call builds a
 * fresh Cipher through createCipher, which first checks that the key is 32 bytes and the IV is 12
 * bytes. A wrong size therefore throws IllegalArgumentException before any crypto runs. Encryption
 * goes from message to UTF-8 bytes to ciphertext to Base64, and decryption runs the same path in
 * reverse.
 */
package com.pelviza.dimensions.enterprise.security

import android.util.Base64
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

open class AesGcmCipher {
    /**
     * Method that creates and initializes a [Cipher] instance that will
     * use AES/GCM mode with no padding
     * @param mode The mode to use (encrypt or decrypt)
     * @param keyValue A 32 byte key
     * @param ivValue A 12 byte initialization vector
     */
    private fun createCipher(mode: Int, keyValue: ByteArray, ivValue: ByteArray): Cipher {
        // Only a 32-byte key passes, so AES always runs with a 256-bit key; 16- or 24-byte keys,
        // which AES itself accepts, are rejected.
        if (keyValue.size != 32) {
            throw IllegalArgumentException(invalidKeyMessage)
        }

        if (ivValue.size != 12) {
            throw IllegalArgumentException(invalidIvMessage)
        }

        val secretKey = SecretKeySpec(keyValue, "AES")
        // 128 is the GCM tag length in bits: encryption appends a 16-byte tag and decryption
        // verifies it.
        val gcmSpec = GCMParameterSpec(128, ivValue)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        cipher.init(mode, secretKey, gcmSpec)

        return cipher
    }

    /**
     * Method used to decode a Base64 encoded message
     * @param encodedMessage A base64 encoded message in string form
     * @return Returns the decoded message as a byte array
     */
    protected open fun decodeBase64(encodedMessage: String): ByteArray? {
        // DEFAULT expects the standard Base64 alphabet; malformed input makes Base64.decode throw
        // IllegalArgumentException.
        return Base64.decode(encodedMessage.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
    }

    /**
     * Method that Base64 encodes a message without line wrapping
     * @param message A byte array containing message to be encoded
     * @return Returns the encoded message
     */
    protected open fun encodeBase64(message: ByteArray): ByteArray {
        // NO_WRAP inserts no line breaks, so encryptToString yields a single-line string.
        return Base64.encode(message, Base64.NO_WRAP)
    }

    /**
     * Method that will expand initialValue so that the result contains
     * the byteSize number of bytes. The string will be initialized with initialValue
     * and then padded (if needed) with copies of initialValue, followed by the index
     * within initialValue of each character code from 0 up to the remainder. The
     * UTF-8 bytes of that string are then truncated to byteSize
     * @param initialValue String to expand. This will serve as the initial value
     * @param byteSize The number of bytes that the result should contain
     * @return A byte array containing byteSize number of bytes
     */
    fun expandToByteSize(initialValue: String, byteSize: Int): ByteArray {
        if (initialValue.isEmpty()) {
            throw IllegalArgumentException(emptyInitialValueMessage)
        }

        if (byteSize <= 0) {
            throw IllegalArgumentException(invalidByteSizeMessage)
        }

        // The builder starts with one copy, so when expansion runs it ends with multiples + 1
        // copies, which is always more than byteSize characters.
        val expanded = StringBuilder(initialValue)

        if (initialValue.length < byteSize) {
            // Example: "1700000000" (10 chars) with byteSize 32 gives remainder 2 and multiples 3.
            // The builder then holds four copies (40 chars), and the first 32 bytes are three
            // copies plus "17".
            val remainder = byteSize % initialValue.length
            val multiples = byteSize / initialValue.length

            for (i in 0 until multiples) {
                expanded.append(initialValue)
            }

            for (i in 0 until remainder) {
                expanded.append(initialValue.indexOf(i.toChar()))
            }
        }

        val result = ByteArray(byteSize)
        val resultString = expanded.toString().toByteArray(StandardCharsets.UTF_8)

        // Copying byteSize bytes never overruns. Without expansion the string has at least
        // byteSize characters, each of at least one UTF-8 byte, and with expansion it has more.
        System.arraycopy(resultString, 0, result, 0, byteSize)

        return result
    }

    /**
     * Method that decrypts a message
     * @param encodedMessage A base64 encoded message in string form
     * @param keyValue A 32 byte key
     * @param ivValue A 12 byte initialization vector
     * @return The decrypted message as a byte array
     */
    fun decryptToBytes(encodedMessage: String, keyValue: ByteArray, ivValue: ByteArray): ByteArray {
        val decoded = decodeBase64(encodedMessage)
        val cipher = createCipher(Cipher.DECRYPT_MODE, keyValue, ivValue)

        // doFinal verifies the GCM tag; a wrong key or IV, or altered ciphertext, throws
        // AEADBadTagException instead of returning data.
        return cipher.doFinal(decoded)
    }

    /**
     * Method that decrypts a message. This just wraps
     * decryptToBytes and converts the byte array to a Java string
     * @param encodedMessage A base64 encoded message in string form
     * @param keyValue A 32 byte key
     * @param ivValue A 12 byte initialization vector
     * @return The decrypted message as a Java string
     */
    fun decryptToString(encodedMessage: String, keyValue: ByteArray, ivValue: ByteArray): String {
        val decrypted = decryptToBytes(encodedMessage, keyValue, ivValue)

        return String(decrypted, StandardCharsets.UTF_8)
    }

    /**
     * Method that encrypts a message and performs a Base64 encoding on the results
     * @param message The message to encrypt
     * @param keyValue A 32 byte key
     * @param ivValue A 12 byte initialization vector
     * @return Returns the encrypted and encoded message
     */
    fun encryptToBase64(message: String, keyValue: ByteArray, ivValue: ByteArray): ByteArray {
        val cipher = createCipher(Cipher.ENCRYPT_MODE, keyValue, ivValue)
        // The result is the ciphertext followed by the 16-byte tag, so it is 16 bytes longer than
        // the UTF-8 message.
        val encrypted = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))

        return encodeBase64(encrypted)
    }

    /**
     * Method that encrypts a message and converts the results to a string
     * @param message The message to encrypt
     * @param keyValue A 32 byte key
     * @param ivValue A 12 byte initialization vector
     * @return Returns the encrypted and encoded message as a string
     */
    fun encryptToString(message: String, keyValue: ByteArray, ivValue: ByteArray): String {
        // Base64 output is ASCII, so reading it as UTF-8 loses nothing; decryptToString accepts
        // this string back with the same key and IV.
        return String(encryptToBase64(message, keyValue, ivValue), StandardCharsets.UTF_8)
    }

    companion object AesGcmCipherCompanion {
        const val emptyInitialValueMessage = "initialValue cannot be a String of length 0"
        const val invalidByteSizeMessage = "byteSize cannot be less than or equal to 0"
        const val invalidKeyMessage = "The key must be 32 bytes in length"
        const val invalidIvMessage = "The IV must be 12 bytes in length"
    }
}
