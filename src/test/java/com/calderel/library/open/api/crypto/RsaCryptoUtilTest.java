/*
 * Checks RsaCryptoUtil. Generated key pairs must have the requested size. Text encrypted with a
 * public-key XML decrypts only with the matching private-key XML, and blank or missing input gives
 * an empty result. The XML comes from CryptoExample.toRsaKeyValueXml, so these tests rely on that
 * format.
 */
package com.calderel.library.open.api.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class RsaCryptoUtilTest {

    @Test
    void keyPairHasRequestedSize() {
        final KeyPair keyPair = RsaCryptoUtil.getKeyPair(1024).get();

        assertEquals("RSA", keyPair.getPublic().getAlgorithm());
        // The modulus bit length must equal the requested 1024.
        assertEquals(1024, ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength());
        // A size of 0 must give an empty result rather than throw.
        assertFalse(RsaCryptoUtil.getKeyPair(0).isPresent());
    }

    @Test
    void messageEncryptedWithPublicXmlDecryptsOnlyWithItsPrivateXml() {
        final KeyPair keyPair = RsaCryptoUtil.getKeyPair(1024).get();
        // The second, independent pair supplies a private key that is well formed but does not
        // match.
        final KeyPair otherKeyPair = RsaCryptoUtil.getKeyPair(1024).get();
        final String cipherText = RsaCryptoUtil.encryptWithRsa("top secret", CryptoExample.toRsaKeyValueXml(keyPair, false)).get();

        assertEquals(Optional.of("top secret"), RsaCryptoUtil.decryptWithRsa(cipherText, CryptoExample.toRsaKeyValueXml(keyPair, true)));
        // Decrypting with the non-matching private key must give an empty result, not wrong
        // plaintext.
        assertFalse(RsaCryptoUtil.decryptWithRsa(cipherText, CryptoExample.toRsaKeyValueXml(otherKeyPair, true)).isPresent());
    }

    @Test
    void blankMessageOrKeyGivesEmpty() {
        final String publicKeyXml = CryptoExample.toRsaKeyValueXml(RsaCryptoUtil.getKeyPair(1024).get(), false);

        assertFalse(RsaCryptoUtil.encryptWithRsa(" ", publicKeyXml).isPresent());
        // An empty key string, and a null key on the next line, must both give an empty result.
        assertFalse(RsaCryptoUtil.encryptWithRsa("top secret", "").isPresent());
        assertFalse(RsaCryptoUtil.decryptWithRsa("abcd", null).isPresent());
    }
}
