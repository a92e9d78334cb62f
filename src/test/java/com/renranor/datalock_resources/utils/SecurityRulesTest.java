/*
 * Checks AppConstants' string encryption for stored tokens and its password rule. Encrypting is
 * expected to hide the text, to give a different result on each call and to round-trip. Damaged,
 * shortened or empty input must throw IllegalBlockSizeException. Passwords must be 7 to 64
 * printable ASCII characters with no spaces.
 */
package com.renranor.datalock_resources.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.IllegalBlockSizeException;

/** The stored tokens' encryption and the drive password rule. */
@RunWith(RobolectricTestRunner.class)
public class SecurityRulesTest {

    /**
     * Passes only if decryptString throws IllegalBlockSizeException; a return fails the test, and
     * any other exception propagates and fails it too.
     */
    private static void assertRefused(String stored) {
        try {
            AppConstants.decryptString(stored);
            fail("decrypted " + stored);
        } catch (IllegalBlockSizeException expected) {
        }
    }

    @Test
    public void tokenSurvivesEncryptionAndADamagedOneIsRefused() throws Exception {
        String token = "eyJhbGciOi.access-token.2026";
        String stored = AppConstants.encryptString(token);
        assertFalse(stored.contains("access-token"));
        // Two encryptions of the same token differ, so each call adds its own randomness.
        assertNotEquals(stored, AppConstants.encryptString(token));
        assertEquals(token, AppConstants.decryptString(stored));

        char[] damaged = stored.toCharArray();
        // Replaces the middle character with 'A', or with 'B' if it already is 'A', so the string
        // always changes.
        damaged[damaged.length / 2] = damaged[damaged.length / 2] == 'A' ? 'B' : 'A';
        assertRefused(new String(damaged));
        assertRefused(stored.substring(0, stored.length() - 4));
        assertRefused("");
    }

    @Test
    public void passwordRuleAsTheScreensState() {
        assertFalse(AppConstants.isPasswordValid("abc123"));          // under 7
        assertTrue(AppConstants.isPasswordValid("abc1234"));
        assertTrue(AppConstants.isPasswordValid("P@ss-w0rd!"));
        // 64 digits pass and the 65-digit string below fails, so the upper bound is 64.
        assertTrue(AppConstants.isPasswordValid("1234567890123456789012345678901234567890123456789012345678901234")); // 64 digits (keypad)
        assertFalse(AppConstants.isPasswordValid("12345678901234567890123456789012345678901234567890123456789012345"));
        assertFalse(AppConstants.isPasswordValid("abc 1234"));         // no spaces
        assertFalse(AppConstants.isPasswordValid("pässword1"));        // ASCII only
    }
}
