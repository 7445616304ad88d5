/*
 * Encrypts and decrypts strings with RSA and PKCS#1 v1.5 padding, using keys given as XML text
 * whose elements (Modulus, Exponent, D, P and so on) hold Base64 big-endian numbers.
 * encryptWithRsa goes through getPublicKeyFromXmlString, and decryptWithRsa through
 * getPrivateKeyFromXmlString. Both parse the XML into a tag-to-text map with
 * convertXmlStringToHashMap, then build a JCA key from the decoded numbers. Ciphertext travels as
 * Base64, and blank input or a caught exception gives an empty Optional. getKeyPair stands apart,
 * generating a KeyPair object rather than XML text.
 */
package com.calderel.library.open.api.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RsaCryptoUtil {
    /**
     * These constants are both the XML tag names looked up and the keys of the parsed map, so
     * lookups must use the same spelling.
     */
    private static final String INVERSE_Q = "InverseQ";
    private static final String EXPONENT = "Exponent";
    private static final String MODULUS = "Modulus";
    private static final Logger LOGGER = LogManager.getLogger(RsaCryptoUtil.class);
    private static final String AN_ERROR_OCCURED = "An error occured: {}";
    /**
     * With this padding, each call encrypts at most the modulus length minus 11 bytes: 245 bytes
     * of UTF-8 for a 2048-bit key.
     */
    private static final String DEFAULT_CIPHER_TYPE = "RSA/ECB/PKCS1Padding";
    private static final String DEFAULT_ENCRYPTION_ALGORITHM = "RSA";

    /**
     * Collects the text of the first element with each of the eight known tags, searched anywhere
     * in the document. A tag that is absent is simply missing from the map, so a later get on it
     * returns null. Malformed XML throws SAXException to the caller.
     */
    private static HashMap<String, String> convertXmlStringToHashMap(final String keyText)
            throws ParserConfigurationException, SAXException, IOException {
        LOGGER.debug("Executing convertXmlStringToHashMap");

        final HashMap<String, String> keyHashMap = new HashMap<>();
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // An empty value allows no protocol for external DTD and schema access, so a document that
        // refers to one fails to parse instead of loading it.
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        final InputStream inputStream = new ByteArrayInputStream(keyText.getBytes(StandardCharsets.UTF_8));
        final Document xmlDocument = documentBuilder.parse(inputStream);
        xmlDocument.getDocumentElement().normalize();
        for (final String tagName : new String[] { MODULUS, EXPONENT, "P", "Q", "DP", "DQ", INVERSE_Q, "D" }) {
            // item(0) is null when the tag is absent; only the first match in document order is
            // kept, and later duplicates are ignored.
            final Node node = xmlDocument.getElementsByTagName(tagName).item(0);
            if (node != null) {
                keyHashMap.put(tagName, node.getTextContent());
            }
        }
        return keyHashMap;
    }

    /**
     * privateKeyText must be XML containing at least Modulus and D. A key that does not match the
     * one used to encrypt usually fails the padding check, and the caught exception gives an empty
     * result.
     */
    public static Optional<String> decryptWithRsa(final String message, final String privateKeyText) {
        LOGGER.debug("Executing decryptWithRsa");
        if (privateKeyText == null || privateKeyText.trim().isEmpty() || message == null || message.trim().isEmpty()) {
            return Optional.empty();
        }

        String decryptedMessage = null;

        try {
            byte[] decryptedMessageBytes = null;
            final Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_TYPE);
            // The key is parsed again from XML on every call; nothing is cached.
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKeyFromXmlString(privateKeyText));
            decryptedMessageBytes = cipher.doFinal(Base64.decodeBase64(message));
            decryptedMessage = new String(decryptedMessageBytes, StandardCharsets.UTF_8);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeySpecException | ParserConfigurationException | SAXException | IOException e) {
            LOGGER.error(AN_ERROR_OCCURED, e);
        }

        return Optional.ofNullable(decryptedMessage);
    }

    /**
     * PKCS#1 v1.5 padding adds random bytes, so encrypting the same message twice gives different
     * Base64 output, and both still decrypt.
     */
    public static Optional<String> encryptWithRsa(final String message, final String publicKeyText) {
        LOGGER.debug("Executing encryptWithRsa");
        if (publicKeyText == null || publicKeyText.trim().isEmpty() || message == null || message.trim().isEmpty()) {
            return Optional.empty();
        }

        String encryptedMessage = null;

        try {
            byte[] encryptedMessageBytes = null;
            final Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKeyFromXmlString(publicKeyText));
            // A message longer than the padding limit throws IllegalBlockSizeException, which is
            // caught, and the result is empty.
            encryptedMessageBytes = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            encryptedMessage = Base64.encodeBase64String(encryptedMessageBytes);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeySpecException | ParserConfigurationException | SAXException | IOException e) {
            LOGGER.error(AN_ERROR_OCCURED, e);
        }

        return Optional.ofNullable(encryptedMessage);
    }

    public static Optional<KeyPair> getKeyPair(final int keySize) {
        LOGGER.debug("Executing getKeyPair");
        // Zero and negative sizes return empty before the generator is created.
        if (keySize <= 0) {
            return Optional.empty();
        }

        KeyPairGenerator keyGen = null;

        try {
            keyGen = KeyPairGenerator.getInstance(DEFAULT_ENCRYPTION_ALGORITHM);
            // A positive size the provider rejects makes initialize throw
            // InvalidParameterException, an unchecked exception that is not caught here and
            // reaches the caller.
            keyGen.initialize(keySize);
            return Optional.ofNullable(keyGen.generateKeyPair());
        } catch (final NoSuchAlgorithmException e) {
            LOGGER.error(AN_ERROR_OCCURED, e);
        }

        return Optional.empty();
    }

    // Only the modulus and private exponent build the key; the CRT components are decoded but not used
    private static PrivateKey getPrivateKey(final HashMap<String, String> keyHashMap)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        LOGGER.debug("Executing getPrivateKey");
        // Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte like 0x80
        // counts as 128 rather than making the value negative.
        final BigInteger modulus = new BigInteger(1, Base64.decodeBase64(keyHashMap.get(MODULUS)));
        @SuppressWarnings("unused")
        final BigInteger exponent = new BigInteger(1, Base64.decodeBase64(keyHashMap.get(EXPONENT)));
        final BigInteger privateExponent = new BigInteger(1, Base64.decodeBase64(keyHashMap.get("D")));
        @SuppressWarnings("unused")
        final BigInteger p = new BigInteger(1, Base64.decodeBase64(keyHashMap.get("P")));
        @SuppressWarnings("unused")
        final BigInteger q = new BigInteger(1, Base64.decodeBase64(keyHashMap.get("Q")));
        @SuppressWarnings("unused")
        final BigInteger dp = new BigInteger(1, Base64.decodeBase64(keyHashMap.get("DP")));
        @SuppressWarnings("unused")
        final BigInteger dq = new BigInteger(1, Base64.decodeBase64(keyHashMap.get("DQ")));
        @SuppressWarnings("unused")
        final BigInteger inverseQ = new BigInteger(1, Base64.decodeBase64(keyHashMap.get(INVERSE_Q)));
        final KeyFactory keyFactory = KeyFactory.getInstance(DEFAULT_ENCRYPTION_ALGORITHM);
        // A spec of only n and d gives a non-CRT key, so decryption computes c^d mod n directly.
        final RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, privateExponent);
        return keyFactory.generatePrivate(rsaPrivateKeySpec);
    }

    private static PrivateKey getPrivateKeyFromXmlString(final String privateKeyText)
            throws NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, SAXException, IOException {
        LOGGER.debug("Executing getPrivateKeyFromXmlString");
        final HashMap<String, String> keyHashMap = convertXmlStringToHashMap(privateKeyText);
        return getPrivateKey(keyHashMap);
    }

    /**
     * Both strings are Base64 big-endian numbers; the three bytes 01 00 01, for example, give the
     * exponent 65537.
     */
    private static PublicKey getPublicKey(final String modulusString, final String publicExponentString)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        LOGGER.debug("Executing getPublicKey");
        final byte[] modulusBytes = Base64.decodeBase64(modulusString);
        final byte[] exponentBytes = Base64.decodeBase64(publicExponentString);
        final BigInteger modulus = new BigInteger(1, modulusBytes);
        final BigInteger publicExponent = new BigInteger(1, exponentBytes);
        final KeyFactory keyFactory = KeyFactory.getInstance(DEFAULT_ENCRYPTION_ALGORITHM);
        final RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
        return keyFactory.generatePublic(rsaPublicKeySpec);
    }

    /**
     * Only Modulus and Exponent are read, so private-key XML, which holds both, also works here
     * and yields its public half.
     */
    private static PublicKey getPublicKeyFromXmlString(final String publicKeyText)
            throws NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, SAXException, IOException {
        LOGGER.debug("Executing getPublicKeyFromXmlString");
        final HashMap<String, String> keyHashMap = convertXmlStringToHashMap(publicKeyText);
        return getPublicKey(keyHashMap.get(MODULUS), keyHashMap.get(EXPONENT));
    }

    private RsaCryptoUtil() {
        // Throwing here, not just hiding the constructor, also stops creation through reflection.
        throw new IllegalStateException("RsaCryptoUtil is a Utility class");
    }
}
