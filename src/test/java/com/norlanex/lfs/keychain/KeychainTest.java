/*
 * Checks that the keychain stores strings under keys with the app running. Reads fall back to the
 * given default, a remove drops only its own key, and a clear drops every key.
 */
package com.norlanex.lfs.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norlanex.lfs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the keychain keeps strings under their keys. */
@RunWith(RobolectricTestRunner.class)
public class KeychainTest {
    @Test
    public void writeReadRemoveAndClear() throws Exception {
        AppHost.start();
        // A key never written returns the default passed in.
        assertEquals("none", Keychain.read("token", "none"));
        assertTrue(Keychain.write("token", "abc"));
        assertTrue(Keychain.write("user", "42"));
        assertEquals("abc", Keychain.read("token", "none"));

        // The removal reports success, and afterwards the key reads as the default again.
        assertTrue(Keychain.remove("token"));
        assertEquals("none", Keychain.read("token", "none"));
        // Other keys are left alone by a remove.
        assertEquals("42", Keychain.read("user", "none"));

        // After clear, every key reads as its default.
        Keychain.clear();
        assertEquals("none", Keychain.read("user", "none"));
    }
}
