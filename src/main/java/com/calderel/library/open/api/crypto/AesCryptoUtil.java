/*
 * Encrypts and decrypts strings with AES in CBC mode, and builds random passwords for that use.
 * Both cipher methods derive the same 256-bit key from the password and a fixed salt through
 * generateSecretKey, then take the IV from that key through generateInitializationVector.
 * Decryption therefore needs only the password, and encrypting the same message with the same
 * password gives the same Base64 output each time. Blank input and any checked crypto exception
 * both give an empty Optional, and the exception is only logged.
 */
package com.calderel.library.open.api.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AesCryptoUtil {
    /**
     * Any change to this algorithm, the iteration count, the key size or the salt changes every
     * derived key, so text encrypted before the change can no longer be decrypted.
     */
    private static final String DEFAULT_SECRET_KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final Logger LOGGER = LogManager.getLogger(AesCryptoUtil.class);
    private static final String AN_ERROR_OCCURED = "An error occured: {}";
    private static final String DEFAULT_CIPHER_TYPE = "AES/CBC/PKCS5Padding";
    private static final String DEFAULT_ENCRYPTION_ALGORITHM = "AES";
    private static final int DEFAULT_HASH_ITERATION = 1000;
    /**
     * Sixteen bytes is the AES block size, which CBC needs for its IV; generatePassword also uses
     * this count for its random suffix.
     */
    private static final int DEFAULT_INITIALIZATION_VECTOR_SIZE = 16;
    private static final int DEFAULT_SECRET_KEY_SIZE = 256;
    private static final String DEFAULT_SALT = "randomsalt";

    /**
     * Reverses encryptWithAes: the message must be its Base64 output made with the same password.
     * A wrong password usually fails the padding check with BadPaddingException, which is caught
     * and gives an empty result.
     */
    public static Optional<String> decryptWithAes(final String message, final String password) {
        LOGGER.debug("Executing decryptWithAes");
        // A message or password made only of whitespace counts as blank here.
        if (password == null || password.trim().isEmpty() || message == null || message.trim().isEmpty()) {
            return Optional.empty();
        }

        String decryptedMessage = null;

        try {
            byte[] decryptedMessageBytes = null;
            final SecretKeySpec secretKeySpec = generateSecretKey(password, DEFAULT_SALT);
            final IvParameterSpec ivParameterSpec = generateInitializationVector(secretKeySpec);

            final Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_TYPE);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            // Decoded ciphertext whose length is not a multiple of 16 bytes throws
            // IllegalBlockSizeException, which is caught below.
            decryptedMessageBytes = cipher.doFinal(Base64.decodeBase64(message));
            decryptedMessage = new String(decryptedMessageBytes, StandardCharsets.UTF_8);
        } catch (BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException
                | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException e) {
            LOGGER.error(AN_ERROR_OCCURED, e);
        }

        // The value is null, so the result is empty, when any listed exception was caught.
        return Optional.ofNullable(decryptedMessage);
    }

    /**
     * The UTF-8 bytes are padded up to the next multiple of 16. A 5-byte message becomes 16 bytes,
     * or 24 Base64 characters. A 16-byte message gets a whole extra padding block: 32 bytes, or 44
     * characters.
     */
    public static Optional<String> encryptWithAes(final String message, final String password) {
        LOGGER.debug("Executing encryptWithAes");
        if (password == null || password.trim().isEmpty() || message == null || message.trim().isEmpty()) {
            return Optional.empty();
        }

        String encryptedMessage = null;

        try {
            byte[] encryptedMessageBytes = null;
            final SecretKeySpec secretKeySpec = generateSecretKey(password, DEFAULT_SALT);
            // Key and IV must be derived exactly as in decryptWithAes, or the two methods stop
            // matching.
            final IvParameterSpec ivParameterSpec = generateInitializationVector(secretKeySpec);

            final Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            encryptedMessageBytes = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            encryptedMessage = Base64.encodeBase64String(encryptedMessageBytes);
        } catch (BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException
                | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException e) {
            LOGGER.error(AN_ERROR_OCCURED, e);
        }

        return Optional.ofNullable(encryptedMessage);
    }

    // The IV is taken from the first 16 bytes of the derived key
    private static IvParameterSpec generateInitializationVector(final SecretKeySpec secretKeySpec) {
        LOGGER.debug("Executing generateInitializationVector");
        // The derived key is 32 bytes, so copyOf truncates it to the IV length.
        final byte[] initializationVector = Arrays.copyOf(secretKeySpec.getEncoded(), DEFAULT_INITIALIZATION_VECTOR_SIZE);
        return new IvParameterSpec(initializationVector);
    }

    /**
     * Returns clientKey, a hyphen, and 16 fresh random bytes in Base64. For clientKey "abc" that
     * is "abc-" plus 24 characters, the last two being "=" padding. Nothing is stored, so the
     * caller must keep the result to decrypt later.
     */
    public static Optional<String> generatePassword(final String clientKey) {
        LOGGER.debug("Executing generatePassword");
        if (clientKey == null || clientKey.trim().isEmpty()) {
            return Optional.empty();
        }

        final byte[] passwordSuffixBytes = new byte[DEFAULT_INITIALIZATION_VECTOR_SIZE];
        final SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(passwordSuffixBytes);

        return Optional.ofNullable(clientKey + "-" + Base64.encodeBase64String(passwordSuffixBytes));
    }

    private static SecretKeySpec generateSecretKey(final String password, final String salt) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        LOGGER.debug("Executing generateSecretKey");

        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(DEFAULT_SECRET_KEY_ALGORITHM);
        // PBKDF2 runs 1000 rounds and outputs 256 bits, which is 32 bytes, so the cipher works as
        // AES-256.
        final KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), DEFAULT_HASH_ITERATION, DEFAULT_SECRET_KEY_SIZE);

        return new SecretKeySpec(secretKeyFactory.generateSecret(keySpec).getEncoded(), DEFAULT_ENCRYPTION_ALGORITHM);
    }

    private AesCryptoUtil() {
        // Throwing here, not just hiding the constructor, also stops creation through reflection.
        throw new IllegalStateException("AesCryptoUtil is a Utility class");
    }
}
