/*
 * Command-line demo that round-trips the first argument through AES, using the second argument as
 * the password, and prints a generated password. It then round-trips the same message through RSA
 * with a fresh 2048-bit key pair. RSA keys reach the utility as XML strings built by
 * toRsaKeyValueXml, which RsaCryptoUtilTest also reuses. Empty results print as empty strings,
 * except key-pair generation, which throws.
 */
package com.calderel.library.open.api.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.codec.binary.Base64;

/** Example: java CryptoExample MESSAGE PASSWORD. */
public final class CryptoExample {

    public static void main(final String[] args) {
        // Fewer than two arguments make these lookups throw ArrayIndexOutOfBoundsException.
        final String message = args[0];
        final String password = args[1];

        final String aesCipherText = AesCryptoUtil.encryptWithAes(message, password).orElse("");
        System.out.println("AES ciphertext: " + aesCipherText);
        System.out.println("AES decrypted: " + AesCryptoUtil.decryptWithAes(aesCipherText, password).orElse(""));
        System.out.println("Generated password: " + AesCryptoUtil.generatePassword("client42").orElse(""));

        final KeyPair keyPair = RsaCryptoUtil.getKeyPair(2048).orElseThrow(IllegalStateException::new);
        // Encryption gets only the public elements, while decryption gets the XML that also
        // carries the private ones.
        final String rsaCipherText = RsaCryptoUtil.encryptWithRsa(message, toRsaKeyValueXml(keyPair, false)).orElse("");
        System.out.println("RSA decrypted: " + RsaCryptoUtil.decryptWithRsa(rsaCipherText, toRsaKeyValueXml(keyPair, true)).orElse(""));
    }

    /** The pair's public key as {@code <RSAKeyValue>} XML, with the private elements too when asked. */
    static String toRsaKeyValueXml(final KeyPair keyPair, final boolean withPrivateKey) {
        // The cast needs a pair from an RSA generator; any other key type raises
        // ClassCastException.
        final RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        final StringBuilder xml = new StringBuilder("<RSAKeyValue>");
        appendElement(xml, "Modulus", publicKey.getModulus());
        appendElement(xml, "Exponent", publicKey.getPublicExponent());
        if (withPrivateKey) {
            // The private elements are read from the CRT form of the key, so the cast needs an
            // RSAPrivateCrtKey.
            final RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) keyPair.getPrivate();
            appendElement(xml, "P", privateKey.getPrimeP());
            appendElement(xml, "Q", privateKey.getPrimeQ());
            appendElement(xml, "DP", privateKey.getPrimeExponentP());
            appendElement(xml, "DQ", privateKey.getPrimeExponentQ());
            appendElement(xml, "InverseQ", privateKey.getCrtCoefficient());
            appendElement(xml, "D", privateKey.getPrivateExponent());
        }
        return xml.append("</RSAKeyValue>").toString();
    }

    private static void appendElement(final StringBuilder xml, final String name, final BigInteger value) {
        // toByteArray is signed big-endian, so a value whose top bit is set gains a leading zero
        // byte. For example, a 2048-bit modulus encodes as 257 bytes, and an exponent of 65537
        // becomes the three bytes 01 00 01.
        xml.append('<').append(name).append('>').append(Base64.encodeBase64String(value.toByteArray())).append("</").append(name).append('>');
    }

    /**
     * The private constructor stops instantiation, so only the static methods are used.
     */
    private CryptoExample() {
    }
}
