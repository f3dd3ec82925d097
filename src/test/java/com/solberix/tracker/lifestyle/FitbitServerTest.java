package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Fitbit import against the replacement server: the link made through the app's engine and the
 * consent page, then the import of the steps and the sleep (over two pages) that the person's Fitbit
 * records hold.
 */
@RunWith(RobolectricTestRunner.class)
public class FitbitServerTest extends OnReplacementServer {

    @Test
    public void importReadsStepsAndSleepOfTheLinkedAccount() throws Exception {
        String email = newEmail();
        signUpAndLogIn(email, "secret1");
        LocalDate today = LocalDate.now();
        // A single steps record, two days back.
        http("POST", "fitbit/logs", "email=" + email + "&type=steps&dateTime=" + today.minusDays(2) + "&value=4321");
        // 22 nights, each from 23:00 the day before to 06:00 with 420 minutes asleep; that is more
        // than the page of 20 the sleep list is asked for, so the import has to read a second
        // page.
        for (int night = 1; night <= 22; night++) {
            http("POST", "fitbit/logs", "email=" + email + "&type=sleep&dateOfSleep=" + today.minusDays(night)
                    + "&startTime=" + today.minusDays(night + 1) + "T23:00:00.000&endTime=" + today.minusDays(night)
                    + "T06:00:00.000&minutesAsleep=420");
        }

        // Steps, then sleep, turned on as the settings screen does it
        FitbitWebServiceEngine engine = FitbitWebServiceEngine.getInstance();
        // The collector adds to this list; clearing it each round lets size() == 1 wait for this
        // type's answer alone.
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        for (String type : new String[] {"step", "sleep"}) {
            replies.clear();
            engine.requestAuthorizeFitbit(collector(replies), "requestAuthorizeFitbit", type);
            waitFor(() -> replies.size() == 1);
            // The browser takes the screen (the app goes to the background) and gives the consent
            engine.processBeforeAppGoesBackground();
            String url = new JSONObject(body(replies.get(0))).getString("url");
            // Following the consent page answers with the app link, where status 1 means the link
            // was made.
            Uri back = Uri.parse(http("GET", url.substring(CommonUtils.getHostServer().length()), null)[3]);
            assertEquals("1", back.getQueryParameter("status"));
            // The link has to resolve to the other sources screen through the app's intent filter,
            // or the browser could not hand it back.
            ResolveInfo screen = ApplicationPeriodTrackerLite.getInstance().getPackageManager()
                    .resolveActivity(new Intent(Intent.ACTION_VIEW, back), 0);
            assertEquals(ActivityLifestyleOtherSources.class.getName(), screen.activityInfo.name);
            // The next login hands the app the token, and the engine imports the enabled types
            logIn(email, "secret1");
        }
        // Both types, in the order they were turned on.
        assertEquals("step,sleep", FitbitProfile.getInstance().getEnabledTypesString());
        // The import runs in the background; once each type's last read date is today, both types
        // have been read.
        waitFor(() -> today.toString().equals(ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_sleep_last_read_date"))
                && today.toString().equals(ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_steps_last_read_date")));

        Step steps = lifestyleOf(today.minusDays(2)).getStepNoteList().get(0);
        assertEquals(3, steps.getType());
        assertEquals(4321, steps.getCount());
        // The newest night and the oldest one; the oldest is on the second page.
        for (LocalDate night : new LocalDate[] {today.minusDays(1), today.minusDays(22)}) {
            Sleep sleep = lifestyleOf(night).getSleepNoteList().get(0);
            assertEquals(3, sleep.getType());
            // minutesAsleep is kept in seconds: 420 × 60 = 25200.
            assertEquals(420 * 60, sleep.getFbDuration());
        }

        // Turned off: the token is refused from then on
        String token = FitbitProfile.getInstance().getToken();
        replies.clear();
        engine.requestDisableFitbitAll(collector(replies), "requestDisableFitbitAll");
        waitFor(() -> replies.size() == 1);
        assertTrue(new JSONObject(body(replies.get(0))).getBoolean("disable"));
        // The same list request the import makes, with the old token, is now answered with 401.
        String[] refused = http("GET", "fitbit/1.2/user/-/sleep/list.json?afterDate=" + today + "&sort=asc&limit=20&offset=0", null,
                "Authorization", "Bearer " + token);
        assertEquals("401", refused[0]);
    }

    private static Lifestyle lifestyleOf(LocalDate day) {
        // The day key is year × 10000 + month × 100 + day, so month 12, day 31 adds 1231 to the
        // year's part.
        return Ptnotes2.getNotesForDay(day.getYear() * 10000 + day.getMonthValue() * 100 + day.getDayOfMonth()).getLifestyleNote();
    }
}
