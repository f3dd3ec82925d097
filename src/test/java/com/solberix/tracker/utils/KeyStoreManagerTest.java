package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.engines.UserAccountEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The saved account password is kept encrypted with the app's own key.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {

    @Test
    public void theSavedPasswordIsStoredEncryptedAndReadBackPlain() throws Exception {
        // Marks the migration done, so the password is saved in its encrypted form.
        ApplicationPeriodTrackerLite.setHasMigratedPassword(true);
        assertTrue(UserAccountEngine.saveUserPassword("s3cret & more"));

        String stored = ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("password_user_new");
        // The stored text must not hold the plain password.
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret & more", UserAccountEngine.getUserPassword());

        // The key outlives the manager: a new one (as after a restart) still reads the password.
        StaticState.clear(KeyStoreManager.class, "instance");
        assertEquals("s3cret & more", UserAccountEngine.getUserPassword());
    }

    @Test
    public void eachEncryptionDiffersAndForeignTextDecryptsToNothing() {
        KeyStoreManager manager = KeyStoreManager.getInstance();
        String first = manager.getEncryptPassword("pw");
        String second = manager.getEncryptPassword("pw");
        // Two encryptions of the same text must differ, yet each still decrypts.
        assertNotEquals(first, second);
        assertEquals("pw", manager.getDecryptPassword(second));

        // A password saved before the migration is plain text, not ours to decrypt.
        assertEquals("", manager.getDecryptPassword("pw"));
        // Changed ciphertext fails the GCM check instead of giving wrong text.
        char flipped = first.charAt(first.length() - 3) == 'A' ? 'B' : 'A';
        // Swaps A for B (or anything else for A), so one character always changes; the last two
        // characters stay as they were.
        String tampered = first.substring(0, first.length() - 3) + flipped + first.substring(first.length() - 2);
        assertEquals("", manager.getDecryptPassword(tampered));
    }
}
