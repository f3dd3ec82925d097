package com.solberix.tracker.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.util.HttpAuthorizer;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.activity.ActivityCalendar;
import com.solberix.tracker.activity.ActivityCharts;
import com.solberix.tracker.activity.ActivityGetStarted;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityEditName;
import com.solberix.tracker.social.activity.ActivityImageEditor;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DataChangeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.solberix.tracker.activity.Screens.follow;
import static com.solberix.tracker.activity.Screens.tap;
import static com.solberix.tracker.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Partner data sharing through its screens against the replacement server: the sharer invites
 * a partner from Settings, the partner logs in as companion and sees the shared data read-only, and
 * the two write to each other in the message room.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerJobTest extends OnReplacementServer {

    /** The realtime client of the other side's device, if a test connects one. */
    private Pusher otherDevice;

    /**
     * The realtime client keeps its connection open; disconnecting it stops it from running on
     * into the next test.
     */
    @After
    public void disconnectTheOtherDevice() {
        if (otherDevice != null) {
            otherDevice.disconnect();
        }
    }

    @Test
    public void sharerInvitesFromSettingsSeesThePendingInvitationResendsItAndStopsSharing() throws Exception {
        String sharerEmail = newEmail();
        String partnerEmail = newEmail();
        signUpAndLogIn(sharerEmail, "secret1");
        // The invite flow needs the app in the foreground and its partner engine started.
        startedApp();

        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tap(settings, R.string.activity_settings_data_share);
        ActivityDataShareSettings dataShare = follow(settings);
        assertEquals(dataShare.getString(R.string.settings_datashare_invite_title), text(dataShare, R.id.textview_datashare_row));
        invite(dataShare, partnerEmail);
        // The app mode becomes 1 once an invitation is out; cancelling brings it back to 0, and a
        // linked partner's app uses 2.
        assertEquals(1, ApplicationPeriodTrackerLite.getAppMode());
        // The invitation mail, read from the server, names the sender with the sender's address.
        assertTrue(http("GET", "companion_invitations/mail?email=" + partnerEmail, null)[1].contains("Alice (" + sharerEmail + ")"));

        // The row now names the partner and opens the details of the pending invitation
        tap(settings, R.string.activity_settings_data_share);
        // The data share screen is followed again so it shows the row as it now stands.
        dataShare = follow(settings);
        assertEquals(dataShare.getString(R.string.settings_datashare_row) + ": " + partnerEmail, text(dataShare, R.id.textview_datashare_row));
        tap(dataShare, dataShare.getString(R.string.settings_datashare_row) + ": " + partnerEmail);
        ActivityDataShareDetails details = follow(dataShare);
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_ds_details_pending).getVisibility());
        assertEquals(details.getString(R.string.settings_datashare_details_sharingmessage, partnerEmail), text(details, R.id.textview_ds_details_pendingnote));
        // The loading view is taken before the tap so the wait watches this screen's view.
        View loading = details.findViewById(R.id.layout_loading);
        tap(details, R.string.partner_datashare_details_resend);
        waitFor(() -> loading.getVisibility() == View.GONE);
        // No alert after the loading ends means the resend went through.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Notes are shared as well from now on: the choice is sent when leaving
        tap(details, R.string.notes_text);
        // The data choice is sent only when the back button finishes the screen.
        details.findViewById(R.id.button_ds_details_back).performClick();
        waitFor(details::isFinishing);
        sharedDataUploaded();
        // A direct server login returns the companion info, whose shared types now end with notes.
        JSONObject sharer = new JSONObject(http("POST", "sessions.json", "email=" + sharerEmail + "&password=secret1")[1]);
        assertTrue(sharer.getJSONObject("response").getJSONObject("companion_info").getString("shared_data_types").endsWith("," + details.getString(R.string.notes_text)));

        // Cancelling the invitation stops the sharing
        details = Robolectric.buildActivity(ActivityDataShareDetails.class).setup().get();
        // A new details screen, built without an intent, reads the invitation again.
        tap(details, R.string.partner_datashare_details_cancel_invite);
        waitFor(details::isFinishing);
        assertEquals(0, ApplicationPeriodTrackerLite.getAppMode());
        tap(settings, R.string.activity_settings_data_share);
        assertEquals(dataShare.getString(R.string.settings_datashare_invite_title), text(follow(settings), R.id.textview_datashare_row));
    }

    @Test
    public void partnerLogsInSetsAPasswordAcceptsSeesTheSharedDataReadOnlyAndLeaves() throws Exception {
        String partnerEmail = newEmail();
        // The sharer's device shares a period, then becomes a new install for the partner.
        int startDay = sharesAPeriod(newEmail(), partnerEmail);

        // The partner's device, a new install: Get Started's link opens the partner login
        ActivityGetStarted getStarted = Robolectric.buildActivity(ActivityGetStarted.class).setup().get();
        // The "click here" text is a link span, not a button, so its span is clicked.
        clickLink(getStarted, R.id.textView_clickhere);
        ActivityPartnerLogin login = follow(getStarted);
        String password = temporaryPassword(partnerEmail);
        // One extra character makes the password wrong, and the login stays on screen with the
        // alert.
        logIn(login, partnerEmail, password + "x");
        assertEquals(login.getString(R.string.account_wrong_password_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        logIn(login, partnerEmail, password);

        // A password of their own, then the invitation to accept
        ActivityPartnerCreatePassword createPassword = follow(login);
        ((EditText) createPassword.findViewById(R.id.edittext_partner_createpassword_password)).setText("secret2");
        // Setting a password finishes this screen and moves on to the partner settings.
        createPassword.findViewById(R.id.button_partner_createpassword_done).performClick();
        waitFor(createPassword::isFinishing);
        ActivityPartnerSettings partnerSettings = follow(createPassword);
        // The partner settings screen opens by asking to accept the invitation.
        assertEquals(partnerSettings.getString(R.string.partner_approve_invite_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(partnerSettings::isFinishing);
        // Mode 2 once the invitation is accepted.
        assertEquals(2, ApplicationPeriodTrackerLite.getAppMode());
        // The shared data has arrived once its name is set.
        waitFor(() -> ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0);

        // Home, the calendar and the summary show the sharer's data and offer no editing
        ActivityHome home = follow(partnerSettings);
        // The partner only reads: the button to add notes is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.button_home_add_note).getVisibility());
        // The last period on the device is the sharer's.
        assertEquals(startDay, Periods.getLastPeriodStart().getYyyymmdd());
        home.findViewById(R.id.button_home_calendar).performClick();
        ActivityCalendar calendar = follow(home);
        assertEquals(View.GONE, calendar.findViewById(R.id.button_calendar_plus).getVisibility());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.textview_calendar_title).getVisibility());
        home.findViewById(R.id.button_home_period_summary).performClick();
        ActivityPeriodSummary summary = follow(home);
        tap(summary, R.string.activity_charts_symptoms);
        ActivityCharts chart = follow(summary);
        // The chart hides its input row and shows the lite content.
        assertEquals(View.GONE, chart.findViewById(R.id.layout_input_data_settings).getVisibility());
        assertEquals(View.VISIBLE, chart.findViewById(R.id.layout_chart_content_lite).getVisibility());

        // Logging out of the partner account takes the sharer's data off the device
        partnerSettings = Robolectric.buildActivity(ActivityPartnerSettings.class).setup().get();
        // Logging out of the partner account asks first; the positive button confirms.
        partnerSettings.findViewById(R.id.textview_partner_settings_logout).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(partnerSettings::isFinishing);
        assertEquals(0, ApplicationPeriodTrackerLite.getAppMode());
        // No period left: the sharer's data is gone from the device.
        assertNull(Periods.getLastPeriodStart());
        assertEquals(ActivityGetStarted.class.getName(), shadowOf(partnerSettings).getNextStartedActivity().getComponent().getClassName());

        // Logged in again, the partner deletes the account: the data goes with it
        logIn(partnerEmail, "secret2");
        // The shared data has to arrive again before the account is deleted, so the delete has
        // something to remove.
        waitFor(() -> ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0);
        partnerSettings = Robolectric.buildActivity(ActivityPartnerSettings.class).setup().get();
        partnerSettings.findViewById(R.id.layout_partner_delete_account).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(partnerSettings::isFinishing);
        assertNull(Periods.getLastPeriodStart());
        // The server answers a login to a deleted account with "Invalid Email".
        assertTrue(http("POST", "sessions.json", "email=" + partnerEmail + "&password=secret2")[1].contains("Invalid Email"));
    }

    @Test
    public void messagesOfEitherSideArriveAtTheOtherThroughTheRealtimeServerAPhotoToo() throws Exception {
        // The invitation is already accepted on the server, so the partner's app comes up in mode
        // 2.
        String[] sharer = linkedSharer(true);
        String partnerEmail = sharer[3];
        // The message is sent before the partner's app logs in, so it waits unread and the badge
        // shows 1.
        http("POST", "api/v2/companion_messages.json", "companion_message[content]=Hello+Bob", "Cookie", sharer[0]);

        // The partner's app, logged in, has the message waiting unread
        startedApp();
        logIn(partnerEmail, sharer[4]);
        assertEquals(2, ApplicationPeriodTrackerLite.getAppMode());
        assertEquals(1, PartnerWebServiceEngine.getInstance().getBadgeNumber());
        // in companion mode the app's start connects its realtime client
        UserAccountEngine.connectToPusher();
        Pusher pusher = UserAccountEngine.getPusherInstance();
        // The client has to be connected before live messages are sent, or their events would be
        // missed.
        waitFor(() -> pusher.getConnection().getState() == ConnectionState.CONNECTED);

        // The sharer's device listens on its own channel
        List<String> atSharer = Collections.synchronizedList(new ArrayList<String>());
        // Kept in the field, so the teardown disconnects it even when an assertion fails.
        otherDevice = realtimeClientOf(sharer[1], sharer[2], atSharer);
        ActivityPartnerMessageRoom room = Robolectric.buildActivity(ActivityPartnerMessageRoom.class, new Intent()).setup().get();
        ListView list = (ListView) room.findViewById(R.id.listview_partnermessages_page);
        // The room loads the waiting message, and having it shown clears the badge.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Hello Bob", ((CompanionMessage) list.getAdapter().getItem(0)).getContent());
        assertEquals(0, PartnerWebServiceEngine.getInstance().getBadgeNumber());

        // From the sharer, live
        http("POST", "api/v2/companion_messages.json", "companion_message[content]=Are+you+there", "Cookie", sharer[0]);
        // This one comes over the realtime connection, not by a reload.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Are you there", ((CompanionMessage) list.getAdapter().getItem(1)).getContent());

        // To the sharer
        EditText input = (EditText) room.findViewById(R.id.editText_send_message);
        input.setText("Yes");
        room.findViewById(R.id.textview_send).performClick();
        // The sent message must reach both the room's list and the sharer's channel.
        waitFor(() -> list.getAdapter().getCount() == 3 && atSharer.size() == 1);
        assertTrue(atSharer.get(0), atSharer.get(0).contains("\"content\":\"Yes\""));
        assertEquals("", input.getText().toString());

        // A photo from the camera, cropped in the editor, goes with the next message
        room.findViewById(R.id.button_partnermessages_addphoto).performClick();
        // The camera item of the photo popup starts the capture intent.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.item_add_photo_cameradevice, 0);
        Intent camera = shadowOf(room).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs here, so a 400 × 300 JPEG is written where the capture intent asked for
        // its output.
        try (OutputStream picture = room.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        }
        // Capture results carry no data; the photo is found at the output URI.
        shadowOf(room).receiveResult(camera, Activity.RESULT_OK, null);
        // Peeked before follow() consumes it, because the editor's result has to be handed back
        // with this request intent.
        Intent editing = shadowOf(room).peekNextStartedActivity();
        ActivityImageEditor editor = follow(room);
        // The editor shows its loading layout until the image is ready.
        waitFor(() -> editor.findViewById(R.id.layout_editor_loading).getVisibility() != View.VISIBLE);
        // The right item of the editor confirms the crop and sets the result.
        editor.findViewById(R.id.button_image_editor_right_item).performClick();
        shadowOf(room).receiveResult(editing, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        input.setText("Look");
        room.findViewById(R.id.textview_send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4 && atSharer.size() == 2);
        // The server serves the photo at the message's medium URL.
        String photoUrl = ((CompanionMessage) list.getAdapter().getItem(3)).getMediaItemMediumURL();
        assertEquals("200", http("GET", photoUrl.substring(CommonUtils.getHostServer().length()), null)[0]);
        // The sharer's event carries the same photo URL.
        assertTrue(atSharer.get(1), atSharer.get(1).contains(photoUrl));
        // The row of a photo message shows its preview.
        assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.imageview_preview_for_feed).getVisibility());
    }

    @Test
    public void invitingNeedsAnAccountAndIsRefusedForABadOrTakenAddressAndWhileSharing() throws Exception {
        startedApp();
        // Nobody is logged in when the engine starts.
        UserAccountEngine.start(); // as the app's first launch does, nobody logged in
        ActivityDataShareSettings dataShare = Robolectric.buildActivity(ActivityDataShareSettings.class).setup().get();
        tap(dataShare, R.string.settings_datashare_invite_title);
        assertEquals(dataShare.getString(R.string.settings_datashare_uninvited_notloggedin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button of the alert leads to the login screen.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent login = shadowOf(dataShare).getNextStartedActivity();
        assertEquals(ActivityLogIn.class.getName(), login.getComponent().getClassName());

        String sharerEmail = newEmail();
        signUpAndLogIn(sharerEmail, "secret1");
        // "no-email" is not an address, so it is refused as one.
        assertEquals(dataShare.getString(R.string.partner_invalid_email_error), refusal("no-email"));
        // The sharer's own address already has an account; the error starts with that address.
        assertEquals(sharerEmail + " " + dataShare.getString(R.string.settings_datashare_invite_has_account_error_message), refusal(sharerEmail));
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        // An invitation sent directly makes the next one be refused while it is out.
        PartnerWebServiceManager.createInvitation("Bob", newEmail(), "Alice", "Period", collector(replies));
        waitFor(() -> replies.size() == 1);
        assertEquals(dataShare.getString(R.string.activity_backup_custom_dialog_there_was), refusal(newEmail()));
        // The title of that error carries the code -1003.
        assertEquals(dataShare.getString(R.string.error) + "(-1003)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The alert the data options screen shows when its invitation of the address is refused. */
    private static String refusal(String partnerEmail) throws Exception {
        // The data options screen is built with the extras the invite flow would pass.
        Intent intent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityInvitePartnerDataOptions.class)
                .putExtra("partner_email", partnerEmail).putExtra("partner_name", "Bob").putExtra("your_name", "Alice");
        ActivityInvitePartnerDataOptions options = Robolectric.buildActivity(ActivityInvitePartnerDataOptions.class, intent).setup().get();
        options.findViewById(R.id.button_ds_details_done).performClick();
        View loading = options.findViewById(R.id.layout_loading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        // A refused invitation leaves the screen open with its alert.
        assertFalse(options.isFinishing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aPartnerLoginNeedsTheInvitedAccountAndTheInvitationMayBeDeclined() throws Exception {
        // Invited, not accepted, so the partner settings screen asks to accept.
        String[] sharer = linkedSharer(false);
        startedApp();
        ActivityPartnerLogin login = Robolectric.buildActivity(ActivityPartnerLogin.class).setup().get();
        // An address the server does not know gets the no-email error.
        logIn(login, newEmail(), "secret1");
        assertEquals(login.getString(R.string.account_no_email_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Not now: "No" to declining logs out and offers the partner login again
        logIn(login, sharer[3], sharer[4]);
        // The partner settings screen opens with the invitation; its negative button brings up the
        // question about declining.
        ActivityPartnerSettings partnerSettings = Robolectric.buildActivity(ActivityPartnerSettings.class).setup().get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(login.getString(R.string.partner_decline_invite_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
        // started() drains every started intent, so the order in which they were started does not
        // matter.
        assertTrue(started(partnerSettings).contains(ActivityPartnerLogin.class.getName()));

        // Declined: the sharer shares with nobody
        logIn(login, sharer[3], sharer[4]);
        partnerSettings = Robolectric.buildActivity(ActivityPartnerSettings.class).setup().get();
        press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button on both alerts declines for good; the partner ends logged out on
        // Home and the sharer's companion info is empty.
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(partnerSettings::isFinishing);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
        assertTrue(started(partnerSettings).contains(ActivityHome.class.getName()));
        String me = http("GET", "users/my_profile.json", null, "Cookie", sharer[0])[1];
        // An empty companion_info object means the sharer shares with nobody.
        assertEquals(0, new JSONObject(me).getJSONObject("user").getJSONObject("companion_info").length());
    }

    @Test
    public void aPartnerWhoseLoginIsRefusedCanStillLogOut() throws Exception {
        // Rooms of earlier tests would answer this test's login broadcasts with their own requests
        StaticState.clear(LocalBroadcastManager.class, "mInstance");
        // The invitation is accepted beforehand, so the login takes the app to mode 2.
        String[] sharer = linkedSharer(true);
        startedApp();
        logIn(sharer[3], sharer[4]);
        assertEquals(2, ApplicationPeriodTrackerLite.getAppMode());

        // The password is changed on another device, so the app's next login is refused
        String[] partner = http("POST", "sessions.json", "email=" + sharer[3] + "&password=" + sharer[4]);
        // The password is changed with the partner's own session cookie from a direct login, not
        // through the app.
        assertEquals("200", http("POST", "users/change_password.json", "user[password]=secret3", "Cookie", partner[2])[0]);
        // The app logs in again with the old password and ends INVALID.
        UserAccountEngine.loginToAccount(sharer[3], sharer[4]);
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID, UserAccountEngine.getStatus());

        // Logging out has to work even though the session was refused.
        ActivityPartnerSettings partnerSettings = Robolectric.buildActivity(ActivityPartnerSettings.class).setup().get();
        partnerSettings.findViewById(R.id.textview_partner_settings_logout).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(partnerSettings::isFinishing);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
        assertEquals(0, ApplicationPeriodTrackerLite.getAppMode());
    }

    @Test
    public void thePartnersOwnDataIsBackedUpAndComesBackWhenTheSharerStops() throws Exception {
        String sharerEmail = newEmail();
        String partnerEmail = newEmail();
        int sharedDay = sharesAPeriod(sharerEmail, partnerEmail);
        // The partner's own period lies 40 days back and the shared one 10, so the last period
        // start tells whose data is on the device.
        int ownDay = daysAgo(40);
        logPeriod(ownDay);
        deviceDataFolder();

        // Accepting backs up the partner's own data before the shared data replaces it
        String password = temporaryPassword(partnerEmail);
        logIn(partnerEmail, password);
        ActivityPartnerSettings partnerSettings = Robolectric.buildActivity(ActivityPartnerSettings.class).setup().get();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0);
        // Accepting the invitation made exactly one backup.
        assertEquals(1, UserAccountEngine.userInfo.getBackupsCount());
        assertEquals(partnerSettings.getString(R.string.backup_companion_data_successful), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(sharedDay, Periods.getLastPeriodStart().getYyyymmdd());

        // The sharer stops; at the partner app's next start the calendar tells, and the own data comes back
        String[] sharer = http("POST", "sessions.json", "email=" + sharerEmail + "&password=secret1");
        // The sharer stops sharing on the server, with the sharer's own session.
        assertEquals("200", http("POST", "api/v2/companion/disable.json", "", "Cookie", sharer[2])[0]);
        // The calendar is built before the login so it is on screen for the alerts the login
        // brings.
        ActivityCalendar calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
        logIn(partnerEmail, password);
        // The message is the sharer's name and address in brackets, with no space, followed by the
        // string.
        String stopped = "Alice(" + sharerEmail + ")" + calendar.getString(R.string.companion_disabled_sharing_alert_with_backup);
        waitFor(() -> stopped.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The neutral button restores the backup.
        press(AlertDialog.BUTTON_NEUTRAL);
        String restored = calendar.getString(R.string.companion_disabled_sharing_alert_after_restore, sharerEmail);
        waitFor(() -> restored.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(ownDay, Periods.getLastPeriodStart().getYyyymmdd());

        // and the partner's account goes
        press(AlertDialog.BUTTON_NEUTRAL);
        // The second neutral button removes the partner's account and logs out.
        waitFor(() -> UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
        assertEquals(0, ApplicationPeriodTrackerLite.getAppMode());
        // The partner's own data stays after the account is gone.
        assertEquals(ownDay, Periods.getLastPeriodStart().getYyyymmdd());
        assertTrue(http("POST", "sessions.json", "email=" + partnerEmail + "&password=" + password)[1].contains("Invalid Email"));
    }

    @Test
    public void theRoomWaitsForTheAcceptanceAndOwnMessagesAreEditedDeletedAndSignedWithTheProfileName() throws Exception {
        String[] sharer = linkedSharer(false);
        startedApp();
        logIn(sharer[3], sharer[4]);
        ActivityPartnerMessageRoom room = Robolectric.buildActivity(ActivityPartnerMessageRoom.class, new Intent()).setup().get();
        // Before acceptance the room shows only the pending note.
        assertEquals(room.getString(R.string.messages_pending_text), text(room, R.id.textview_messages_pending));
        assertEquals(View.VISIBLE, room.findViewById(R.id.layout_pending).getVisibility());

        // This screen is built only for its invitation alert; the positive button accepts.
        Robolectric.buildActivity(ActivityPartnerSettings.class).setup();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ApplicationPeriodTrackerLite.getAppMode() == 2);
        room = Robolectric.buildActivity(ActivityPartnerMessageRoom.class, new Intent()).setup().get();
        assertEquals(View.GONE, room.findViewById(R.id.layout_pending).getVisibility());
        ListView list = (ListView) room.findViewById(R.id.listview_partnermessages_page);
        ((EditText) room.findViewById(R.id.editText_send_message)).setText("Helo");
        // "Helo" is sent so the edit below has something to change.
        room.findViewById(R.id.textview_send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);

        // The row's edit and delete act on the partner's own message, at the server too
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_conversation_edit_delete).getVisibility());
        row.findViewById(R.id.button_conversation_edit).performClick();
        // The edit alert's view is the text field, filled with the message as it stands.
        EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Helo", edit.getText().toString());
        edit.setText("Hello");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Hello".equals(((CompanionMessage) list.getAdapter().getItem(0)).getContent()));
        assertTrue(http("GET", "api/v2/companion_messages.json", null, "Cookie", sharer[0])[1].contains("\"Hello\""));
        // A new row view is built, since the list changed after the edit.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_conversation_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(http("GET", "api/v2/companion_messages.json", null, "Cookie", sharer[0])[1].contains("\"Hello\""));

        // A name of the partner's own in the profile signs the next messages
        room.findViewById(R.id.button_partnermessages_profile).performClick();
        ActivityPartnerProfile profile = follow(room);
        tap(profile, R.string.social_layout_name);
        // Peeked before follow() consumes it, so the name editor's result can be handed back with
        // this request intent.
        Intent editing = shadowOf(profile).peekNextStartedActivity();
        ActivityEditName editName = follow(profile);
        ((EditText) editName.findViewById(R.id.edittext_companion_name)).setText("Bobby");
        // Back sets the result, which is then handed to the profile screen by hand.
        editName.backClick(null);
        shadowOf(profile).receiveResult(editing, shadowOf(editName).getResultCode(), shadowOf(editName).getResultIntent());
        // Done saves the profile to the server and finishes the screen.
        profile.findViewById(R.id.button_partnerprofile_done).performClick();
        waitFor(profile::isFinishing);
        room = Robolectric.buildActivity(ActivityPartnerMessageRoom.class, new Intent()).setup().get();
        // The other name is left empty, so only the start of the authors line, up to the partner's
        // name, is compared.
        assertTrue(text(room, R.id.textview_partnermessages_authors).startsWith(room.getString(R.string.messages_between_text, "Bobby", "")));
        ListView messages = (ListView) room.findViewById(R.id.listview_partnermessages_page);
        ((EditText) room.findViewById(R.id.editText_send_message)).setText("Hi");
        room.findViewById(R.id.textview_send).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals("Bobby", ((TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.textView_username)).getText().toString());
    }

    /**
     * A sharer and a partner invited (and accepted) from their own devices: {the sharer's session cookie, token and
     * id, the partner's email and password}.
     */
    private static String[] linkedSharer(boolean accepted) throws Exception {
        // Everything goes straight to the server; the app on this device is not involved.
        String sharerEmail = newEmail();
        String partnerEmail = newEmail();
        http("POST", "users.json", "user[email]=" + sharerEmail + "&user[password]=secret1&user[password_confirmation]=secret1");
        http("GET", "users/activate?email=" + sharerEmail, null);
        // Element 1 of the reply is the body and element 2 the session cookie.
        String[] sharer = http("POST", "sessions.json", "email=" + sharerEmail + "&password=secret1");
        http("POST", "api/v2/companion_invitations.json", "companion_invitation[partner_email]=" + partnerEmail
                + "&companion_invitation[partner_name]=Bob&companion_invitation[user_name]=Alice&companion_invitation[shared_data_types]=Period", "Cookie", sharer[2]);
        // The password is read from the mail the invitation just sent.
        String password = temporaryPassword(partnerEmail);
        if (accepted) {
            String[] partner = http("POST", "sessions.json", "email=" + partnerEmail + "&password=" + password);
            http("POST", "api/v2/companion_invitations/accept.json", "", "Cookie", partner[2]);
        }
        JSONObject user = new JSONObject(sharer[1]).getJSONObject("response");
        // The sharer's token and id are used to open the sharer's realtime channel.
        return new String[] {sharer[2], user.getString("token"), user.getString("id"), partnerEmail, password};
    }

    /** A realtime client of another device, listening for messages on the private channel of the token's user. */
    private static Pusher realtimeClientOf(String token, String userId, List<String> events) throws Exception {
        // The channel is authorized at the host server with the sharer's token in the header.
        HttpAuthorizer authorizer = new HttpAuthorizer(CommonUtils.getHostServer() + "auth_pusher");
        authorizer.setHeaders(Collections.singletonMap("X-Gpbackup-Auth-Token", token));
        URI realtime = CommonUtils.getRealtimeServer();
        // The client points at the realtime server's host and port, without encryption.
        Pusher pusher = new Pusher(UserAccountEngine.getPusherServer(),
                new PusherOptions().setAuthorizer(authorizer).setHost(realtime.getHost()).setWsPort(realtime.getPort()).setEncrypted(false));
        pusher.connect();
        waitFor(() -> pusher.getConnection().getState() == ConnectionState.CONNECTED);
        // The private channel is named after the user's id and bound only to the event for new
        // messages.
        PrivateChannel channel = pusher.subscribePrivate("private-channel-user-" + userId, new PrivateChannelEventListener() {
            @Override
            public void onAuthenticationFailure(String message, Exception e) {
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
            }

            @Override
            public void onEvent(String channelName, String event, String data) {
                events.add(data);
            }
        }, "companion-message-create");
        // Messages sent before the subscription is in place would not reach the list.
        waitFor(channel::isSubscribed);
        return pusher;
    }

    /** The screens the activity has started. */
    private static List<String> started(Activity activity) {
        List<String> screens = new ArrayList<String>();
        // Each call consumes one intent, and the loop stops at the first null.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            screens.add(next.getComponent().getClassName());
        }
        return screens;
    }

    /** Presses the button of the alert shown last. */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click may post work, so the main looper runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The sharer's device: a period logged ten days ago, the partner invited and the data shared.
     * Then the device is another's, a new install. Gives the day of the period.
     */
    private static int sharesAPeriod(String sharerEmail, String partnerEmail) throws Exception {
        signUpAndLogIn(sharerEmail, "secret1");
        startedApp();
        int startDay = daysAgo(10);
        logPeriod(startDay);
        invite(Robolectric.buildActivity(ActivityDataShareSettings.class).setup().get(), partnerEmail);
        // Cleaning up the app and setting mode 0 leave the device like a new install.
        ApplicationPeriodTrackerLite.cleanupApp();
        ApplicationPeriodTrackerLite.setAppMode(0);
        return startDay;
    }

    private static int daysAgo(int days) {
        Calendar day = CommonUtils.getTodayCalendar();
        day.add(Calendar.DATE, -days);
        return CalendarViewUtils.getYyyymmddFromCalendar(day);
    }

    /** A period start logged as the app logs it. */
    private static void logPeriod(int startDay) {
        // The period is saved and then announced as changed, as the app does, so the shared upload
        // picks it up.
        Periods period = new Periods(0, 0, 0, startDay);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(period);
        DataChangeManager.periodHasUpdated(period, null, "add");
    }

    /** Types the email and password into the partner login and waits for the answer. */
    private static void logIn(ActivityPartnerLogin login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.edittext_email)).setText(email);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        login.findViewById(R.id.button_log_in_login).performClick();
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
    }

    /** The temporary password of the invitation mail. */
    private static String temporaryPassword(String partnerEmail) throws Exception {
        // The mail gives the password after the word "password", ending at a comma.
        Matcher password = Pattern.compile("password (\\S+),").matcher(http("GET", "companion_invitations/mail?email=" + partnerEmail, null)[1]);
        assertTrue(password.find());
        return password.group(1);
    }

    /** The app has started and come to the foreground, its partner engine started. */
    private static void startedApp() {
        // false tells the app it is coming to the foreground.
        ApplicationPeriodTrackerLite.applicationGoingToBackground(false);
        PartnerWebServiceEngine.getInstance().start();
    }

    /** Invites the partner from the data share screen: address, names, the email text, data options. */
    private static void invite(ActivityDataShareSettings dataShare, String partnerEmail) throws Exception {
        tap(dataShare, R.string.settings_datashare_invite_title);
        ActivityInvitePartner invite = follow(dataShare);
        ((EditText) invite.findViewById(R.id.edittext_ds_invite_email)).setText(partnerEmail);
        invite.findViewById(R.id.button_ds_invite_next).performClick();
        ActivityInvitePartnerPersonalization personalization = follow(invite);
        ((EditText) personalization.findViewById(R.id.edittext_ds_invite_personalization_partnername)).setText("Bob");
        ((EditText) personalization.findViewById(R.id.edittext_ds_invite_personalization_ownername)).setText("Alice");

        // The invitation email, from its template with the names and addresses filled in
        clickLink(personalization, R.id.textview_ds_invite_personalization_message);
        // The mail text is trimmed so its first and last words can be compared.
        String mail = text(follow(personalization), R.id.textview_emailtext).trim();
        assertTrue(mail, mail.startsWith("Hi Bob,") && mail.contains("Email: " + partnerEmail) && mail.endsWith("Alice"));

        personalization.findViewById(R.id.button_ds_invite_personalization_next).performClick();
        ActivityInvitePartnerDataOptions options = follow(personalization);
        // Done sends the invitation and finishes the screen once the server agrees.
        options.findViewById(R.id.button_ds_details_done).performClick();
        waitFor(options::isFinishing);
        sharedDataUploaded();
    }

    /** Waits for the upload of the shared data under way: when done, it clears the mark of changes to share. */
    private static void sharedDataUploaded() throws InterruptedException {
        // The mark is set here so the wait cannot pass on a mark that was clear before the upload
        // began.
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
        waitFor(() -> !ApplicationPeriodTrackerLite.getCompanionDataChangesDetectedForUpload());
    }

    private static void clickLink(Activity activity, int textViewId) {
        CharSequence text = ((TextView) activity.findViewById(textViewId)).getText();
        ClickableSpan[] links = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
        // The first link span of the text is clicked, then the main looper runs the work it posts.
        links[0].onClick(activity.findViewById(textViewId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
