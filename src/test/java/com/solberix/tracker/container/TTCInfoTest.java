package com.solberix.tracker.container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TTCInfoTest {

    @Test
    public void serverTtcInfoIsReadAndMalformedInputKeepsTheLastValues() {
        // The instance is shared, so each setParams call below starts from the values the previous
        // call left.
        TTCInfo info = TTCInfo.getInstance();
        info.setParams("{\"ttc_premium_status\":1,\"has_enabled_ttc\":true,\"ttc_premium_expires_at\":\"2027-01-01\"}");
        assertTrue(info.isSubscribed());
        assertTrue(info.hasEnabledTTC());
        assertEquals("2027-01-01", info.getExpirationDate());

        // Text that is not JSON changes nothing: the values read from the first reply are still
        // there.
        info.setParams("{not json");
        assertTrue(info.hasEnabledTTC());

        // A reply without has_enabled_ttc turns it off, and status 2 does not count as subscribed.
        info.setParams("{\"ttc_premium_status\":2}");
        assertFalse(info.isSubscribed());
        assertFalse(info.hasEnabledTTC());
    }
}
