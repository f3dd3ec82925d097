package com.solberix.tracker.engines;

import com.pusher.client.Pusher;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionState;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.partner.PartnerWebServiceManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Partner sharing against the replacement server, through the app's partner engine and requests: an
 * invitation, the shared data read by the partner, and a message pushed through the realtime server.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerServerTest extends OnReplacementServer {

    @Test
    public void invitedPartnerLogsInAcceptsAndReadsTheSharedData() throws Exception {
        String inviterEmail = newEmail();
        signUpAndLogIn(inviterEmail, "secret1");
        // A period that started ten days ago: the shared data reaches some months back
        Calendar start = CommonUtils.getTodayCalendar();
        start.add(Calendar.DATE, -10);
        int startDay = CalendarViewUtils.getYyyymmddFromCalendar(start);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, startDay));
        PartnerWebServiceEngine.getInstance().start();

        // Refused: an address that is no email, and one that has an account already
        assertEquals(-1001, invitationError("no-email"));
        assertEquals(-1002, invitationError(inviterEmail));

        // As the invitation screen does: invite, then share the data
        String partnerEmail = newEmail();
        // The shared types are sent as the app's own label for periods, as the invitation screen
        // sends them.
        String types = ApplicationPeriodTrackerLite.getInstance().getString(R.string.activity_calendar_period);
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        PartnerWebServiceManager.createInvitation("Bob", partnerEmail, "Alice", types, collector(replies));
        waitFor(() -> replies.size() == 1);
        assertEquals("201", replies.get(0).get("http_status"));
        // The engine takes the companion_info of the 201 reply; after it the app is in mode 1, the
        // inviter's.
        PartnerWebServiceEngine.getInstance().hasInvitedPartner(new JSONObject(body(replies.get(0))).optString("companion_info"), types);
        assertEquals(1, ApplicationPeriodTrackerLite.getAppMode());
        // The flag marks data to upload; the upload clears it when it is done, which is what the
        // wait below watches.
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
        PartnerWebServiceEngine.getInstance().uploadCompanionData();
        waitFor(() -> !ApplicationPeriodTrackerLite.getCompanionDataChangesDetectedForUpload());

        // The partner's device holds none of it; the password comes with the invitation mail
        ApplicationPeriodTrackerLite.cleanupApp();
        ApplicationPeriodTrackerLite.setAppMode(0);
        // The server's mail text for the address holds the generated password, read up to the
        // comma after it.
        Matcher password = Pattern.compile("password (\\S+),").matcher(http("GET", "companion_invitations/mail?email=" + partnerEmail, null)[1]);
        assertTrue(password.find());
        logIn(partnerEmail, password.group(1));
        // A partner account comes with companion status 1 and asks for a new password before
        // anything else.
        assertEquals(1, UserAccountEngine.userInfo.getCompanionStatus());
        assertTrue(UserAccountEngine.userInfo.getCompanionRequirePasswordChange());

        replies.clear();
        // The password is changed before the accept, so the accept's reply is the second one in
        // the list.
        UserAccountEngine.changePassword("secret2", collector(replies));
        waitFor(() -> replies.size() == 1);
        PartnerWebServiceManager.acceptInvitation(collector(replies));
        waitFor(() -> replies.size() == 2);
        assertEquals("200", replies.get(1).get("http_status"));
        // As the app does on the accept: the engine fetches the latest shared data and imports it
        PartnerWebServiceEngine.getInstance().hasAcceptedInvitationFromPartner(body(replies.get(1)));
        // The name of the latest shared data is set once the import has run; mode 2 is the
        // accepted partner's.
        waitFor(() -> ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0);
        assertEquals(2, ApplicationPeriodTrackerLite.getAppMode());
        List<Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartAsc();
        assertEquals(1, periods.size());
        // The one period arrives on the partner's device with the inviter's start day.
        assertEquals(startDay, periods.get(0).getYyyymmdd());
    }

    @Test
    public void messageOfTheInviterReachesThePartnersRealtimeClient() throws Exception {
        // The two accounts, linked from their own devices
        String inviterEmail = newEmail();
        String partnerEmail = newEmail();
        // Both sides are set up with plain requests, each keeping its own session cookie at index
        // 2 of the result.
        http("POST", "users.json", "user[email]=" + inviterEmail + "&user[password]=secret1&user[password_confirmation]=secret1");
        http("GET", "users/activate?email=" + inviterEmail, null);
        String[] inviter = http("POST", "sessions.json", "email=" + inviterEmail + "&password=secret1");
        http("POST", "api/v2/companion_invitations.json", "companion_invitation[partner_email]=" + partnerEmail
                + "&companion_invitation[partner_name]=Bob&companion_invitation[user_name]=Alice&companion_invitation[shared_data_types]=Period", "Cookie", inviter[2]);
        Matcher password = Pattern.compile("password (\\S+),").matcher(http("GET", "companion_invitations/mail?email=" + partnerEmail, null)[1]);
        assertTrue(password.find());
        String[] partner = http("POST", "sessions.json", "email=" + partnerEmail + "&password=" + password.group(1));
        // An empty form rather than null: the request is still sent as a POST with an empty body.
        http("POST", "api/v2/companion_invitations/accept.json", "", "Cookie", partner[2]);

        // The app, logged in as the partner, listens on the partner's channel as the message room does
        logIn(partnerEmail, password.group(1));
        // The accepted link is read from the account at login: the app comes up in mode 2 without
        // any accept step of its own.
        assertEquals(2, ApplicationPeriodTrackerLite.getAppMode());
        UserAccountEngine.connectToPusher();
        Pusher pusher = UserAccountEngine.getPusherInstance();
        waitFor(() -> pusher.getConnection().getState() == ConnectionState.CONNECTED);
        // The token is put on the channel authorizer after the connection and before the
        // subscriptions, so each channel sign-in carries it.
        UserAccountEngine.getAuthorizer().setHeaders(Collections.singletonMap("X-Gpbackup-Auth-Token", UserAccountEngine.userInfo.getToken()));
        // The listener is called on the realtime client's own thread, hence the synchronized
        // lists.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        List<String> refused = Collections.synchronizedList(new ArrayList<String>());
        PrivateChannelEventListener listener = new PrivateChannelEventListener() {
            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                refused.add(message);
            }

            @Override
            public void onSubscriptionSucceeded(String channel) {
            }

            @Override
            public void onEvent(String channel, String event, String data) {
                events.add(event + " " + data);
            }
        };
        // The partner's own channel is named by the partner's unique ID.
        PrivateChannel channel = pusher.subscribePrivate("private-channel-user-" + UserAccountEngine.userInfo.getUniqueID());
        channel.bind("companion-message-create", listener);
        // Another user's channel is not signed
        int inviterId = new JSONObject(inviter[1]).getJSONObject("response").getInt("id");
        // The same listener on the inviter's channel: its refused sign-in lands in `refused`.
        pusher.subscribePrivate("private-channel-user-" + inviterId, listener, "companion-message-create");
        // Waits for both: the own channel subscribed and the other one refused once.
        waitFor(() -> channel.isSubscribed() && refused.size() == 1);

        // The message is posted with the inviter's session, from outside the app.
        http("POST", "api/v2/companion_messages.json", "companion_message[content]=Hello+Bob", "Cookie", inviter[2]);
        waitFor(() -> events.size() == 1);
        assertTrue(events.get(0), events.get(0).startsWith("companion-message-create "));
        // The event data is the JSON after the event name and a blank.
        JSONObject message = new JSONObject(events.get(0).substring("companion-message-create ".length())).getJSONObject("companion_message");
        assertEquals("Hello Bob", message.getString("content"));
        assertEquals(inviterId, message.getInt("from_user_id"));
        // The first message of the pair has 0 as previous_id.
        assertEquals(0, message.getInt("previous_id"));
    }

    /** The error code of an invitation of the address, as the invitation screen reads it. */
    private static int invitationError(String partnerEmail) throws Exception {
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        PartnerWebServiceManager.createInvitation("Bob", partnerEmail, "Alice", "Period", collector(replies));
        waitFor(() -> replies.size() == 1);
        // The code is read from error.code of the reply body.
        return new JSONObject(body(replies.get(0))).getJSONObject("error").getInt("code");
    }
}
