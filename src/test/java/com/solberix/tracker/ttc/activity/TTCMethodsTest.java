package com.solberix.tracker.ttc.activity;

import android.content.Intent;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.engines.TTCManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TTC methods come from res/raw/ttc_methods, whose texts TTCManager looks up by name.
 */
@RunWith(RobolectricTestRunner.class)
public class TTCMethodsTest {

    /**
     * One key per method. Their count must equal the number of entries in the method information,
     * so a method added on one side only fails the test.
     */
    private static final String[] METHODS = {TTCManager.BB_KEY, TTCManager.OK_KEY, TTCManager.CM_KEY,
            TTCManager.CO_KEY, TTCManager.FM_KEY, TTCManager.FE_KEY, TTCManager.OW_KEY, TTCManager.AI_KEY,
            TTCManager.II_KEY, TTCManager.VF_KEY};

    @Before
    public void freshInstall() throws Exception {
        // Clearing the database helper makes each test start as a fresh install.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
    }

    @Test
    public void theMethodsScreenListsTheDefaultMethodsAndOpensTheirDetails() {
        // starting TTC turns on BBT, OPK, cervical mucus and cervical observations
        TTCManager.startTTC();
        assertEquals("BBT, OPK, Cervix", TTCManager.getEnabledTTCMethodInitial());

        ActivityTTCMethod methods = Robolectric.buildActivity(ActivityTTCMethod.class).setup().get();
        assertEquals("On", ((TextView) methods.findViewById(R.id.textview_bb_temperature_value)).getText().toString());
        assertEquals("On", ((TextView) methods.findViewById(R.id.textview_cerv_observations_value)).getText().toString());
        assertEquals("Off", ((TextView) methods.findViewById(R.id.textview_ferning_value)).getText().toString());
        assertEquals("Off", ((TextView) methods.findViewById(R.id.textview_in_vitro_value)).getText().toString());

        // The OPK details screen gets its title, heading and description by the key the tapped row
        // passes in.
        methods.onClickOvulationKit(null);
        Intent details = shadowOf(methods).getNextStartedActivity();
        ActivityTTCMethodDetails screen = Robolectric.buildActivity(ActivityTTCMethodDetails.class, details).setup().get();
        assertEquals("OPK", ((TextView) screen.findViewById(R.id.textview_title)).getText().toString());
        assertEquals(screen.getString(R.string.ttc_method_title_opk),
                ((TextView) screen.findViewById(R.id.textview_method_title)).getText().toString());
        assertEquals(screen.getString(R.string.ttc_method_desc_opk),
                ((TextView) screen.findViewById(R.id.textview_method_description)).getText().toString());
    }

    @Test
    public void everyMethodHasItsTextsChoicesAndAnAlertOfItsOwn() {
        ApplicationPeriodTrackerLite app = ApplicationPeriodTrackerLite.getInstance();
        assertEquals(METHODS.length, TTCManager.getTtcMethodInformation().length());
        Set<Integer> alertIds = new HashSet<>();
        for (String method : METHODS) {
            assertFalse(method, TTCManager.getTTCMethodTitle(method).isEmpty());
            assertFalse(method, TTCManager.getTTCMethodDescription(method).isEmpty());
            assertFalse(method, TTCManager.getTTCMethodAlertText(method).isEmpty());
            assertFalse(method, TTCManager.getTTCMethodAlertDescription(method).isEmpty());
            int id = TTCManager.getTTCMethodAlertID(method);
            // alarms are requested with yyyymmdd + id, next to the fertility and pregnancy alarms
            assertTrue(method, alertIds.add(id / 10000000));
            // An alarm's request code is yyyymmdd + id, so id + 21001231 must still fit in an int.
            // For example, 30000000 + 21001231 = 51001231, which is at most 2147483647.
            assertTrue(method, (long) id + 21001231 <= Integer.MAX_VALUE);
            // Keeping each id more than 21001231 away from the fertility and pregnancy alarm ids
            // means no date added to either side can give the same request code.
            assertTrue(method, Math.abs(id - TTCManager.TTC_FERTILITY_ALARM_ID) > 21001231
                    && Math.abs(id - TTCManager.TTC_PREGNANCY_ALARM_ID) > 21001231);
        }

        // a day note keeps the index of the choice (a pregnancy test uses the OPK choices)
        assertEquals(app.getString(R.string.activity_others_fertility_egg_white), TTCManager.getTTCMethodChoice(TTCManager.CM_KEY, 5));
        assertEquals(app.getString(R.string.ttc_choice_positive), TTCManager.getTTCMethodChoice(TTCManager.OK_KEY, 2));
        assertEquals(app.getString(R.string.ttc_choice_peak), TTCManager.getTTCMethodChoice(TTCManager.FM_KEY, 3));

        // the insemination alerts carry the titles the alarms treat as one-time alerts
        for (String method : new String[]{TTCManager.AI_KEY, TTCManager.II_KEY, TTCManager.VF_KEY}) {
            // These three are turned on only so that their alerts appear in the list below.
            ApplicationPeriodTrackerLite.setTTCMethodStatus(method, true, false);
        }
        Set<String> titles = new HashSet<>();
        ArrayList<Map<String, String>> alerts = TTCManager.getAlertStringsForEnabledTTC();
        for (Map<String, String> alert : alerts) {
            titles.add(alert.get("ttc_alert"));
        }
        assertTrue(titles.contains(app.getString(R.string.ttc_alert_artificial_insemination)));
        assertTrue(titles.contains(app.getString(R.string.ttc_alert_intrauterine_insemination)));
        assertTrue(titles.contains(app.getString(R.string.ttc_alert_in_vitro_fertilization)));
    }
}
