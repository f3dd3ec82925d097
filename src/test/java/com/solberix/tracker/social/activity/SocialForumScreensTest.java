package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native forum screens against the replacement server, each opened with the intent the app (or,
 * for the screens no route leads to, Android) starts it with: a member gives her name on her
 * profile, follows a group, reads its posts in her feed, answers a survey, votes on, comments and
 * reports a tip, chats on a question, opens the guidelines from the groups tab, follows, unfollows
 * and blocks the author; every request goes through SocialWebServiceManager and its result shows
 * on the screen. Then the rules: a premium group's post needs a patron, and a session the server
 * ended or a logout keeps the member out.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialForumScreensTest extends SocialServer {

    // helpers

    private static Object callQuietly(Request request) {
        try {
            return call(request);
        } catch (Exception e) {
            // A checked exception is wrapped so the call fits inside the lambdas given to waitFor.
            // The AssertionError from fail() is an Error and passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    private static SocialPost post(SocialGroup group, String title, int type) throws Exception {
        return (SocialPost) call(callback -> SocialWebServiceManager.addPostsForGroupID(group.getUniqueID(), title, type, null, callback));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // The intent must name the screen being built. A route that started some other activity
        // fails here instead of building this screen from the wrong extras.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started screen, or null once none is left. Two calls never return the same intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types the name on the name screen the profile editor opens, and updates the profile. */
    private static void giveName(ActivityEditProfile edit, String firstName, String lastName) throws InterruptedException {
        edit.editName(null);
        Intent askName = next(edit);
        ActivityEditName name = open(ActivityEditName.class, askName).get();
        ((EditText) name.findViewById(R.id.textView_first_name_value)).setText(firstName);
        ((EditText) name.findViewById(R.id.textView_last_name_value)).setText(lastName);
        name.backClick(null);
        // Robolectric does not carry the name screen's result back to the editor. receiveResult
        // hands over its result code and intent, as onActivityResult would get them.
        shadowOf(edit).receiveResult(askName, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        edit.update(null);
        waitFor(edit::isFinishing);
    }

    /** The texts the screen shows, the rows of its lists included. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A hidden view and everything under it add nothing, so a hidden loading cover or error
        // line never matches a wait.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // A ListView is read through its adapter, so rows not laid out as children are read too.
        // It is tested before ViewGroup because a ListView is one, and its child views are skipped
        // so no row counts twice.
        if (view instanceof ListView) {
            for (View row : rows((ListView) view)) {
                out.append(texts(row));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        ListAdapter adapter = list != null ? list.getAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row each call, so the row shows the
            // adapter's current data.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The row of the list that shows the texts, or null. */
    private static View row(ListView list, String... texts) {
        for (View row : rows(list)) {
            boolean shows = true;
            for (String text : texts) {
                // Every text must appear in the same row. With no texts the first row matches, and
                // an empty or missing list gives null.
                shows &= texts(row).contains(text);
            }
            if (shows) {
                return row;
            }
        }
        return null;
    }

    private static void waitForText(Activity screen, String text) throws InterruptedException {
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains(text));
    }

    /** Once the screen's loading cover (shown while it fetches what it shows) is down. */
    private static void waitForLoaded(Activity screen) throws InterruptedException {
        // The screen must have a layout_loading view, or the wait throws a NullPointerException.
        waitFor(() -> screen.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
    }

    private static String dialogMessage() {
        // Null when no dialog has been shown, or none since ShadowAlertDialog.reset().
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps the item of the menu the screen just showed. */
    private static void choose(int item) {
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is fired directly. The item must be in the latest popup menu, or findItem
        // gives null to the listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void aMemberTakesPartInTheForum() throws Exception {
        UserAccountEngine.start();
        // Ann writes in a group
        logInANewAccount();
        giveProfile("user[first_name]=Ann&user[last_name]=Lee&user[age]=31");
        SocialGroup group = aGroup();
        // Type 1 is a survey, 2 a tip and 0 a question; each row later opens its own screen
        // (survey, tip, conversation).
        post(group, "Which reminder helps you most?", 1);
        post(group, "Take your temperature at the same time each day", 2);
        post(group, "Is a 35 day cycle normal?", 0);
        // Bea, the user of this install, has given her age
        logInANewAccount();
        giveProfile("user[age]=28");

        // Her first visit welcomes her; on her profile she gives her name
        ActivitySocial firstVisit = Robolectric.buildActivity(ActivitySocial.class).setup().get();
        // This also takes the welcome intent off the queue, so the next one read is the profile's.
        assertEquals(ActivityWelcome.class.getName(), next(firstVisit).getComponent().getClassName());
        firstVisit.profileClick(null);
        ActivityController<ActivityProfile> profileScreen = open(ActivityProfile.class, next(firstVisit));
        ActivityProfile profile = profileScreen.get();
        profile.editProfile(null);
        ActivityEditProfile edit = open(ActivityEditProfile.class, next(profile)).get();
        giveName(edit, "Bea", "Moss");
        // The profile shows the new name only after it resumes.
        profileScreen.pause().resume();
        assertTrue(texts(profile.findViewById(R.id.textView_username)).contains("Bea Moss"));

        // The group's page (as the category's list opens it) lists Ann's posts; she follows the group
        ActivityPost groupPage = open(ActivityPost.class, new Intent(firstVisit, ActivityPost.class).putExtra("selected_group", group)).get();
        waitForText(groupPage, "Is a 35 day cycle normal?");
        groupPage.clickRightItem(groupPage.findViewById(R.id.textview_titlebar_post));
        choose(R.id.item_follow_unfollow_group);
        // Polls the server until the follow is stored. One group, since Bea followed nothing else.
        waitFor(() -> ((List<?>) callQuietly(SocialWebServiceManager::fetchMyGroups)).size() == 1);

        // Her feed shows them
        ActivitySocial social = Robolectric.buildActivity(ActivitySocial.class).setup().get();
        ListView feed = social.findViewById(R.id.listview_following_page);
        waitFor(() -> row(feed, "Ann Lee", "Take your temperature at the same time each day") != null);

        // She answers the survey
        row(feed, "Ann Lee", "Which reminder helps you most?").performClick();
        ActivityController<ActivitySurvey> surveyScreen = open(ActivitySurvey.class, next(social));
        ActivitySurvey surveyPage = surveyScreen.get();
        waitForLoaded(surveyPage);
        surveyPage.addAnswerClick(null);
        ActivityAddNewPost answer = open(ActivityAddNewPost.class, next(surveyPage)).get();
        ((EditText) answer.findViewById(R.id.editText_add_post)).setText("The one at bedtime");
        answer.clickRightItem(null);
        waitFor(answer::isFinishing);
        // Resuming makes the survey fetch its answers again.
        surveyScreen.pause().resume();
        waitForText(surveyPage, "The one at bedtime");

        // She finds the tip helpful and comments on it
        row(feed, "Ann Lee", "Take your temperature at the same time each day").performClick();
        ActivityController<ActivityTip> tipScreen = open(ActivityTip.class, next(social));
        ActivityTip tipPage = tipScreen.get();
        // The line is helpful votes of all votes: none before, 1 of 1 after her single yes vote.
        waitForText(tipPage, "0 of 0 people found this helpful");
        tipPage.helpfulYesTapped(null);
        waitForText(tipPage, "1 of 1 people found this helpful");
        tipPage.addCommentClick(null);
        ActivityAddNewPost comment = open(ActivityAddNewPost.class, next(tipPage)).get();
        ((EditText) comment.findViewById(R.id.editText_add_post)).setText("I keep the thermometer by my bed");
        comment.clickRightItem(null);
        waitFor(comment::isFinishing);
        tipScreen.pause().resume();
        waitForText(tipPage, "I keep the thermometer by my bed");

        // She reports the tip
        tipPage.reportTapped(null);
        ActivityReportAbuse report = open(ActivityReportAbuse.class, next(tipPage)).get();
        LinearLayout reasons = (LinearLayout) ((ViewGroup) report.findViewById(R.id.layout_for_inflate_static_abuse_type)).getChildAt(0);
        reasons.getChildAt(2).performClick(); // spam, after its separator
        report.submitClick(null);
        waitFor(() -> report.getString(R.string.thank_you_reporting_text).equals(dialogMessage()));

        // She chats on the question, which then shows among her chats
        row(feed, "Ann Lee", "Is a 35 day cycle normal?").performClick();
        ActivityConversation chat = open(ActivityConversation.class, next(social)).get();
        // The input field shows only once the conversation has loaded.
        waitFor(() -> chat.findViewById(R.id.layout_input_field).getVisibility() == View.VISIBLE);
        ((EditText) chat.findViewById(R.id.editText_add_conversation)).setText("Mine is 34 days");
        chat.onClickSend(null);
        waitFor(() -> row(chat.findViewById(R.id.listview_conversation_page), "Mine is 34 days") != null);
        social.tabChatsClick(social.findViewById(R.id.tab_social_chats));
        // The chats tab fills the same list the following tab uses; the row carries Bea's name
        // since she wrote the message.
        waitFor(() -> row(social.findViewById(R.id.listview_following_page), "Bea Moss", "Is a 35 day cycle normal?") != null);
        // The groups tab (whose group lists the Lite edition's SocialEngine does not fetch) leads to the guidelines
        http("POST", "cms/community_guidelines", "body=Be+kind+and+respectful.");
        social.tabGroupsClick(social.findViewById(R.id.tab_social_groups));
        // The community link exists only once the groups tab has been inflated.
        waitFor(() -> social.findViewById(R.id.textView_community) != null);
        social.findViewById(R.id.textView_community).performClick();
        waitForText(open(ActivityCommunityGuidelines.class, next(social)).get(), "Be kind and respectful.");
        // Back on the following tab, so the row lookups below search the feed again.
        social.tabFollowingClick(social.findViewById(R.id.tab_social_following));
        waitFor(() -> row(social.findViewById(R.id.listview_following_page), "Ann Lee", "Is a 35 day cycle normal?") != null);

        // She follows Ann, unfollows her, and blocks her, and then finds her among the blocked
        row(social.findViewById(R.id.listview_following_page), "Ann Lee", "Is a 35 day cycle normal?").findViewById(R.id.imageButton_profile).performClick();
        ActivityPublicProfile ann = open(ActivityPublicProfile.class, next(social)).get();
        waitForLoaded(ann);
        assertEquals("Ann Lee", ((TextView) ann.findViewById(R.id.textView_pp_username)).getText().toString());
        TextView follow = ann.findViewById(R.id.textView_unfollow);
        assertEquals(ann.getString(R.string.follow_text), follow.getText().toString());
        ann.followUnfollowUser(follow);
        // The label flips only after the server answers, hence the wait rather than an assert.
        waitFor(() -> follow.getText().toString().equals(ann.getString(R.string.unfollow_text)));
        ann.followUnfollowUser(follow);
        waitFor(() -> follow.getText().toString().equals(ann.getString(R.string.follow_text)));
        // The block item sits in a popup menu anchored on the settings button.
        ann.blockUser(ann.findViewById(R.id.button_setting));
        choose(R.id.item_blockunblock_user);
        waitFor(() -> ((List<?>) callQuietly(SocialWebServiceManager::getBlockedUsers)).size() == 1);
        // The profile screen from the start of the test is still alive and opens the blocked list.
        profile.loadBlockedUsers(null);
        ActivityBlockedUsers blocked = open(ActivityBlockedUsers.class, next(profile)).get();
        waitForText(blocked, "Ann Lee");
    }

    @Test
    public void aNameRetypedInCapitalsIsSaved() throws Exception {
        UserAccountEngine.start();
        logInANewAccount();
        // The name is stored in lower case first, so the retyped name differs from it only in
        // case.
        giveProfile("user[first_name]=bea&user[last_name]=moss&user[age]=28");

        ActivityEditProfile edit = open(ActivityEditProfile.class, new Intent(ApplicationPeriodTrackerLite.getInstance(),
                ActivityEditProfile.class)).get();
        giveName(edit, "Bea", "Moss");
        // A change of case alone must still be sent and stored.
        assertEquals("Bea Moss", UserAccountEngine.userInfo.getFirstName() + " " + UserAccountEngine.userInfo.getLastName());
    }

    @Test
    public void theProfileEditorTurnedBeforeTheProfileLoadedStaysOpen() throws Exception {
        ActivityController<ActivityEditProfile> edit = open(ActivityEditProfile.class,
                new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityEditProfile.class));
        // Recreated as on a turn, with no account logged in, so the profile never loads.
        edit.recreate();
        assertFalse(edit.get().isFinishing());
    }

    @Test
    public void aLinkToARemovedTipLeavesItsScreenUsable() throws Exception {
        UserAccountEngine.start();
        // Ann writes a tip and removes it
        logInANewAccount();
        giveProfile("user[first_name]=Ann&user[age]=31");
        SocialGroup group = aGroup();
        SocialPost tip = post(group, "Sleep eight hours", 2);
        call(callback -> SocialWebServiceManager.deletePostsWithID(tip.getUniqueID(), group.getUniqueID(), 2, null, callback));
        logInANewAccount();
        giveProfile("user[first_name]=Bea&user[age]=28");

        // Bea follows a link to it: the tip cannot be loaded, and a tap on its place offers the report button
        ActivityTip tipPage = open(ActivityTip.class, new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityTip.class)
                .putExtra("selected_tip_id", tip.getUniqueID())).get();
        String failed = tipPage.getString(R.string.social_activity_backup_custom_dialog_there_was);
        waitFor(() -> failed.equals(dialogMessage()));
        ListView list = tipPage.findViewById(R.id.listview_tip_page);
        // Row 0 is there even when the tip failed to load; tapping it shows the report button.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(View.VISIBLE, tipPage.findViewById(R.id.button_report).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPremiumGroupTakesAPatronAndALostSessionOrALogoutKeepsAMemberOut() throws Exception {
        UserAccountEngine.start();
        logInANewAccount();
        giveProfile("user[first_name]=Bea&user[age]=28");
        SocialPost tip = post(aGroup(), "Drink a glass of water first thing", 2);
        SocialGroup premium = null;
        // The last premium group in the list wins. If none is premium, the screen gets a null
        // group.
        for (SocialGroup group : (List<SocialGroup>) ((Map<String, Object>) call(SocialWebServiceManager::getTTCCaregoryGroups)).get("ttc_groups")) {
            premium = group.isPremium() ? group : premium;
        }

        // Not a patron, her post in the premium group is refused and the screen stays with it
        ActivityAddNewPost newPost = open(ActivityAddNewPost.class, new Intent(ApplicationPeriodTrackerLite.getInstance(),
                ActivityAddNewPost.class).putExtra("selected_group", premium)).get();
        ((EditText) newPost.findViewById(R.id.editText_add_post)).setText("Day 3 of the two week wait");
        newPost.clickRightItem(null);
        String failed = newPost.getString(R.string.social_activity_backup_custom_dialog_there_was);
        waitFor(() -> failed.equals(dialogMessage()));
        // The screen stays open so the refused text is not lost.
        assertFalse(newPost.isFinishing());

        // The server ends her session (here a logout.json with the app's own cookie): the feed's request is refused and the feed says so
        ShadowAlertDialog.reset();
        assertEquals(200, ((HttpURLConnection) new URL(CommonUtils.getHostServer() + "logout.json").openConnection()).getResponseCode());
        ActivitySocial social = Robolectric.buildActivity(ActivitySocial.class).setup().get();
        // The feed shows the same failure message the refused post did.
        waitFor(() -> failed.equals(dialogMessage()));

        // Logged out, the feed shows the way in and a vote on a tip (opened from a link) leads there
        UserAccountEngine.logoutFromAccount();
        waitFor(() -> social.findViewById(R.id.include_authentication).getVisibility() == View.VISIBLE);
        ActivityTip tipPage = open(ActivityTip.class, new Intent(social, ActivityTip.class).putExtra("selected_tip_id", tip.getUniqueID())).get();
        tipPage.helpfulYesTapped(null);
        assertEquals(ActivitySignupLogin.class.getName(), next(tipPage).getComponent().getClassName());
    }
}
