/*
 * Derives an AES-128 key from a passcode with PBKDF2 and uses it for AES-GCM encryption of
 * strings, which are exchanged as Base64 text. The one-argument constructor starts a new key: it
 * draws a random 32-byte salt and a 24-byte IV buffer, then saves the passcode, salt and buffer to
 * SessionDataManager. The no-argument constructor reads those three back to rebuild the same key
 * and buffer, and clearStoredKeys erases them. encrypt always uses the stored buffer, decrypt
 * takes a buffer from its caller, and both take the 12-byte nonce from offset 3 of that buffer.
 */
package com.pelviza.dimensions.enterprise.callbacks;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.pelviza.dimensions.enterprise.data.SessionDataManager;

import org.apache.commons.codec.binary.Base64;

/**
 * Handles encryption for the local trace file.  The key is derived from a passcode with PBKDF2.
 * The passcode, salt and IV buffer are kept in the local data store so that the key can be
 * derived again later.
 */
public class Encryptor {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "AES";
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";

    private static final int PBKDF2_ITERATIONS = 1000;
    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA1";

    private static final int KEY_LENGTH_BITS = 128;
    private static final int IV_LENGTH = 12;
    /**
     * The buffer is twice the nonce length, but only bytes 3 to 14 serve as the GCM nonce, so any
     * buffer passed to decrypt must hold at least 15 bytes.
     */
    private static final int RANDOM_IV_LENGTH = IV_LENGTH * 2;
    private static final int GCM_TAG_BITS = KEY_LENGTH_BITS;
    /**
     * 128 / 4 gives a 32-byte salt.
     */
    private static final int SALT_LENGTH  = KEY_LENGTH_BITS / 4;

    protected static final String ERROR_RETRIEVING_SALT_MESSAGE = "Failed to retrieve salt and pass code from the local database.";
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private SecretKey secretKey;
    private byte[] iv;
    private byte[] salt;

    /**
     * Initializes the secret key and iv to be used for encryption and
     * decryption.  Pull from the database to create the key.
     */
    public Encryptor() throws Exception {
        String passCode = getDataStore().getLogTracePassCode();
        String saltStr = getDataStore().getLogTraceSalt();
        String ivBuffStr = getDataStore().getLogTraceIvBuffer();

        // An empty value in any of the three means nothing was saved, so the key cannot be
        // rebuilt.
        if (passCode.isEmpty() || saltStr.isEmpty() || ivBuffStr.isEmpty()){
            throw new RuntimeException(ERROR_RETRIEVING_SALT_MESSAGE);
        }

        // deriveKey copies this decoded salt into the salt field, so getSalt returns the stored
        // salt.
        byte[] salt = decodeBase64(saltStr);
        secretKey = deriveKey(passCode, salt);
        iv = decodeBase64(ivBuffStr);
    }

    /**
     * Derives the key from the given salt.  No IV buffer is set and nothing is saved.
     */
    public Encryptor(String userProvidedString, final byte[] priorSalt) throws Exception {
        // The iv field stays null here, so decrypt, which takes its IV buffer as an argument, is
        // the operation this instance has everything for.
        secretKey = deriveKey(userProvidedString, priorSalt);
    }

    public byte[] getSalt() {
        return salt;
    }

    /**
     * Returns the decoded version of the base64 encoded string
     */
    public static byte[] decodeBase64(String baseString) throws Exception {
        return Base64.decodeBase64(baseString.getBytes(UTF8));
    }

    /**
     * Generates a random IV buffer for this encryptor.
     */
    private byte[] generateIv() throws NoSuchAlgorithmException {
        final SecureRandom randomSecureRandom = SecureRandom.getInstance(RANDOM_ALGORITHM);
        final byte[] iv = new byte[RANDOM_IV_LENGTH];
        randomSecureRandom.nextBytes(iv);
        return iv;
    }

    /**
     * Derives a secret key out of the given user provided string.
     */
    private SecretKey deriveKey(String userProvidedString, byte[] priorSalt) throws Exception {
        // A null salt means a new key with 32 fresh random bytes. A given salt is cloned, so later
        // changes to the caller's array cannot alter the key or what getSalt returns.
        if (priorSalt == null) {
            salt = generateRandomBytes(SALT_LENGTH, RANDOM_ALGORITHM);
        } else {
            salt = priorSalt.clone();
        }

        final char[] chars = userProvidedString.toCharArray();
        final PBEKeySpec spec = new PBEKeySpec(chars, salt, PBKDF2_ITERATIONS,
                KEY_LENGTH_BITS);
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KDF_ALGORITHM);
        final SecretKey key = keyFactory.generateSecret(spec);
        // The PBKDF2 output is rewrapped under the name AES because the GCM cipher needs an AES
        // key; the 16 key bytes are unchanged.
        return new SecretKeySpec(key.getEncoded(), KEY_ALGORITHM);
    }

    /**
     * Generates provided number of random bytes.
     */
    private byte[] generateRandomBytes(final int numBytes, String algorithm)
            throws NoSuchAlgorithmException {
        final SecureRandom randomSecureRandom = SecureRandom.getInstance(algorithm);
        final byte[] bytes = new byte[numBytes];
        randomSecureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * Returns a base 64 version of the byte array
     */
    public static String encodeBase64(byte[] bytes){
        return new String(Base64.encodeBase64(bytes));
    }

    /**
     * Clears out the saved keys from the local data store.
     */
    public void clearStoredKeys() {
        getDataStore().clearLogTracePassCode();
        getDataStore().clearLogTraceSalt();
        getDataStore().clearLogTraceIvBuffer();
    }

    /**
     * Decrypts the base64 encoded string.
     */
    public String decrypt(String data, byte[] iv) throws Exception {
        // base64 decode
        final byte[] base64decodedEncryptedBytes = Base64.decodeBase64(data.getBytes(UTF8));
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // With offset 3 and length 12, bytes 3 through 14 of the buffer form the nonce; the
        // 128-bit tag is checked in doFinal, which throws if the data, key or nonce does not
        // match.
        final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv, 3, IV_LENGTH);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
        final byte[] decryptedBytes = cipher.doFinal(base64decodedEncryptedBytes);
        return new String(decryptedBytes);
    }

    /**
     * Encrypts the string and returns it base64 encoded.
     */
    public String encrypt(String data) throws Exception {
        final byte[] messageBytes = data.getBytes(UTF8);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Takes the same nonce window as decrypt, but from this instance's buffer, so text
        // encrypted here decrypts with the buffer returned by getIv.
        final GCMParameterSpec spec= new GCMParameterSpec(GCM_TAG_BITS,
                iv, 3, IV_LENGTH);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
        // doFinal appends the 16-byte tag, so the ciphertext is 16 bytes longer than the UTF-8
        // input before Base64 encoding.
        final byte[] encryptedBytes = cipher.doFinal(messageBytes);
        // base64 encode as strings
        final byte[] base64EncodedEncryptedData = Base64.encodeBase64(encryptedBytes);
        return new String(base64EncodedEncryptedData);
    }

    /**
     * Constructor
     *
     * @param userProvidedString - User provided string to derive the secret key from. This should preferably be of
     *                           high entropy.
     */
    public Encryptor(String userProvidedString) throws Exception{
        // Derives the key, there is no need to  use this object reference from the caller.
        // It is still held privately within this class and used for encryption/decryption.
        salt = null;

        // deriveKey fills the salt field before saveKeys encodes it, so this order of calls is
        // required.
        secretKey = deriveKey(userProvidedString, salt);
        iv = generateIv();
        // Save everything to the database for next time
        saveKeys(userProvidedString);
    }

    /**
     * Retrieve the data store
     *
     * @return data store
     */
    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    /**
     * Stores the passcode as given and the salt and IV buffer as Base64, the form the no-argument
     * constructor decodes.
     */
    protected void saveKeys(String userProvidedString){
        getDataStore().setLogTracePassCode(userProvidedString);
        getDataStore().setLogTraceSalt(encodeBase64(salt));
        getDataStore().setLogTraceIvBuffer(encodeBase64(iv));
    }

    public byte[] getIv() {
        return iv;
    }

}
