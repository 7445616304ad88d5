/*
 * Checks AesCryptoUtil through its Optional results. A message encrypted with a password decrypts
 * only with that same password. Blank or null inputs give an empty result. Generated passwords
 * join the client key and a random suffix.
 */
package com.calderel.library.open.api.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

class AesCryptoUtilTest {

    @Test
    void messageDecryptsOnlyWithItsPassword() {
        // get() throws if encryption came back empty, which fails the test before any assertion
        // runs.
        final String cipherText = AesCryptoUtil.encryptWithAes("top secret", "password1").get();

        assertNotEquals("top secret", cipherText);
        assertEquals(Optional.of("top secret"), AesCryptoUtil.decryptWithAes(cipherText, "password1"));
        // A wrong password must give an empty result rather than garbled text or an exception.
        assertFalse(AesCryptoUtil.decryptWithAes(cipherText, "password2").isPresent());
    }

    @Test
    void blankMessageOrPasswordGivesEmpty() {
        // A message of only a space counts as blank, and so does a null password on the next line.
        assertFalse(AesCryptoUtil.encryptWithAes(" ", "password1").isPresent());
        assertFalse(AesCryptoUtil.encryptWithAes("top secret", null).isPresent());
        assertFalse(AesCryptoUtil.decryptWithAes("", "password1").isPresent());
        assertFalse(AesCryptoUtil.decryptWithAes("abcd", " ").isPresent());
    }

    @Test
    void generatedPasswordIsClientKeyAndRandomSuffix() {
        final String password = AesCryptoUtil.generatePassword("client42").get();

        assertTrue(password.startsWith("client42-"));
        // Strips the "client42-" prefix and Base64-decodes the rest, which must be exactly 16
        // bytes.
        assertEquals(16, Base64.decodeBase64(password.substring("client42-".length())).length);
        // Two calls for the same client key must differ, so the suffix changes on every call.
        assertNotEquals(password, AesCryptoUtil.generatePassword("client42").get());
        assertFalse(AesCryptoUtil.generatePassword(" ").isPresent());
    }
}
