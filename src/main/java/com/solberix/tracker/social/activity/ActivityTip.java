/*
 * Shows one tip post as a list header followed by its paged comments, and lets the viewer vote it
 * helpful, follow or unfollow its comments, mark it answered or open again, edit, delete or report
 * it. The post comes from intent extras, or is fetched on resume when only a feed entry or an id
 * arrived; then the header is filled, the follow status is asked for and the first comment page is
 * loaded. Each of the nine network actions first checks for a connection, builds its callback on
 * first use and stores the returned request in requestsPerformed under its request-type key. That
 * key's callback removes it again, and onPause drops every callback and cancels whatever is still
 * stored. postAdapter reads the comment list and the paging flags straight from the activity, and
 * binding its trailing loading row fetches the next page.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ActivityTip extends SuperActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Feed entry passed in extras; it is the fallback source for the header, the author check and
     * the post id while post is still null.
     */
    private SocialFeed tipFeed;
    /**
     * Tip id passed in extras, for example by a Tip_Link; when set, it is the id the mark and
     * unmark requests send, ahead of the post's own id.
     */
    private String tipID;
    /**
     * Full post shown in the header; null until it arrives in extras or from fetchTipForGivenId,
     * and replaced by onActivityResult after an edit.
     */
    private SocialPost post;
    private String backTitle;
    private postAdapter adapter;
    /**
     * loadingView is a full-screen overlay shown while a request runs; closedView is the
     * closed-post banner inside the header.
     */
    private View loadingView, closedView;
    private View headerView;
    private ListView postListView;
    /**
     * Comments loaded so far across every page, in server order; the adapter indexes into it
     * directly, so list positions match its indices.
     */
    private ArrayList<SocialComment> commentsArray;
    /**
     * In-flight requests keyed by request-type string; a present key means that request is
     * pending. Only one request per type is tracked, because a second put under the same key
     * replaces the first.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;
    /**
     * Handler that receives taps on formatted links from the header and the comment rows and
     * routes their Uri to loadLinkWithURL.
     */
    private final ClickHandler myClickHandler = new ClickHandler(this);
    /**
     * Paging cursor taken from the last comments response; null asks the server for the first
     * page.
     */
    private String lastDate;
    private boolean isFollowingPost;
    /**
     * True when the server reported no further pages; while false, the adapter adds one extra
     * loading row whose binding fetches the next page.
     */
    private boolean isFinalContents;
    /**
     * True for a first-page fetch: the overlay is shown and the list is cleared before the results
     * are added. The adapter sets it false for follow-up pages so they are appended instead.
     */
    private boolean isStartFetching;
    /**
     * When true, both menu builders show only the delete confirmation; onMenuItemClick resets it
     * on any choice so the next menu is the normal one.
     */
    private boolean deleteItem;
    /**
     * Toggle state of the header tap that shows or hides the report button or the edit and delete
     * controls.
     */
    private boolean isTipItemClicked;

    /**
     * Callbacks are created lazily by their request methods and nulled in onPause, so an action
     * taken after a resume builds a fresh one.
     */
    private SocialWebServiceManagerCallback getFollowStatusCallback;
    private SocialWebServiceManagerCallback markAsAnsweredCallback;
    private SocialWebServiceManagerCallback markAsUnansweredCallback;
    private SocialWebServiceManagerCallback deletePostCallback;
    private SocialWebServiceManagerCallback addHelpfulPostCallback;
    private SocialWebServiceManagerCallback requestToFollowCommentsCallback;
    private SocialWebServiceManagerCallback unfollowCommentsCallback;
    private SocialWebServiceManagerCallback fetchCommentsTipCallback;
    private SocialWebServiceManagerCallback fetchPostIDCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the view tree once; loading the data waits for onResume, so it runs again on
        // every return to this screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip);

        isFollowingPost = false;
        deleteItem = false;
        requestsPerformed = new HashMap<>();

        // Any of the post, feed entry, tip id and back title may be absent; onResume decides from
        // post alone whether a fetch is needed.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            post = b.getParcelable("selected_tip_post");
            tipFeed = b.getParcelable("selected_tip_feed");
            tipID = b.getString("selected_tip_id");
            backTitle = b.getString("back_button_title");
        }
        commentsArray = new ArrayList<>();
        // Paging starts at the first page with no more pages assumed, so the adapter shows no
        // loading row until a response says otherwise.
        isStartFetching = true;
        isFinalContents = true;
        lastDate = null;
        isTipItemClicked = false;

        adapter = new postAdapter(this); // for lv
        postListView = (ListView) findViewById(R.id.listview_tip_page);
        loadingView = findViewById(R.id.layout_loading);
        // Consuming every touch keeps the list underneath from being tapped while the overlay is
        // visible.
        loadingView.setOnTouchListener(new View.OnTouchListener() { // to disable touch event for this view
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);

        // headerview is list_item_tip
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent so it can be added as a list header and scroll together with
        // the comments.
        headerView = inflater.inflate(R.layout.list_item_tip, null);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapHeader(v);
            }
        });
        // The header's background view opens the author's public profile.
        View imageView = headerView.findViewById(R.id.view_background);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPublicProfile(v);
            }
        });

        // hiding
        closedView = headerView.findViewById(R.id.include_conversation_closed);
        // Stays hidden until updateDisplayWithClosedStatus finds the post closed.
        closedView.setVisibility(View.GONE);

        // Added before setAdapter, which ListView required for header views on older Android
        // releases.
        postListView.addHeaderView(headerView);
        postListView.setHeaderDividersEnabled(false);
        postListView.setAdapter(adapter);
        Button rightButton = (Button) findViewById(R.id.button_right_item);
        // Disabled until the follow-status response arrives, and it is then enabled only for an
        // active account.
        rightButton.setEnabled(false);
    }

    /**
     * Runs after onCreate and after every return, including just after onActivityResult, so an
     * edited post is redrawn here.
     */
    @Override
    public void onResume() {
        super.onResume();
        applySkin();
        // With no post yet, fetchTipForGivenId loads it and its callback runs the same three steps
        // as the else branch.
        if (post == null) {
            fetchTipForGivenId();
        } else {
            // Resetting the paging state makes the comments reload from the first page, and the
            // callback clears the old list before adding the new one.
            isStartFetching = true;
            isFinalContents = true;
            lastDate = null;
            updateTipItem();
            getFollowStatusOfPost();
            fetchCommentsforTip();
        }
    }

    /**
     * Pairs with onResume: callbacks are dropped and pending requests are cancelled so no response
     * is handled while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        markAsAnsweredCallback = null;
        deletePostCallback = null;
        addHelpfulPostCallback = null;
        requestToFollowCommentsCallback = null;
        fetchPostIDCallback = null;
        fetchCommentsTipCallback = null;
        getFollowStatusCallback = null;
        unfollowCommentsCallback = null;
        if (requestsPerformed.size() > 0) {
            // The map's values are copied into a list, the type cancelNetworkRequest takes. The
            // keys are removed only by the callbacks.
            ArrayList<PerformNetworkRequest> requests = new ArrayList<>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads the current skin name into the superclass field, then restyles the title bar and the
     * cancel button through the superclass helper.
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_tip_titlebar);
        setBackgroundById(R.id.button_tip_cancel);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * Builds the same menu as loadPopupMenu: the delete confirmation while deleteItem is set,
     * otherwise the settings menu, which gains a mark item when the viewer wrote the tip.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (deleteItem) {
            inflater.inflate(R.menu.menu_delete_item_setting, menu);
        } else {

            MenuItem markItem;
            if (isCurrentUser()) {
                inflater.inflate(R.menu.menu_tip_withmark_settings, menu);
                markItem = menu.findItem(R.id.item_mark_post);
                // A post that is closed or answered offers unmark; otherwise it offers mark.
                if ((isPostClosed()) || (isPostAnswered())) {
                    markItem.setTitle(R.string.option_unmark_tip);
                } else {
                    markItem.setTitle(R.string.option_mark_tip);
                }
            } else {
                inflater.inflate(R.menu.menu_tip_settings, menu);
            }


            // Both settings menus contain the follow item, whose title flips with the last known
            // follow state.
            MenuItem item = menu.findItem(R.id.item_follow_comments);
            if (isFollowingPost) {
                item.setTitle(R.string.option_unfollow_comments);
            } else {
                item.setTitle(R.string.option_follow_comments);
            }
        }
        return true;
    }

    /**
     * Handles choices from the popup menus shown by loadPopupMenu.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (deleteItem) {
            // Cleared before acting, so the next popup returns to the normal settings menu whether
            // delete was chosen or not.
            deleteItem = false;
            if (item.getItemId() == R.id.item_delete_item) {
                deletePost();
            } else {
                closeOptionsMenu();
            }
        } else {
            if (item.getItemId() == R.id.item_follow_comments) {
                if (isFollowingPost) {
                    requestToUnfollowComments();
                } else {
                    requestToFollowComments();
                }
            } else if ((isCurrentUser()) && (item.getItemId() == R.id.item_mark_post)) {
                if (isPostClosed()) {
                    markAsUnanswered();
                } else {
                    markAsAnswered();
                }
            } else {
                closeOptionsMenu();
            }
        }
        return true;
    }

    /**
     * Only result code 1100 with item_type tip_type is acted on; the returned post replaces the
     * current one and onResume then redraws the header from it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1100) {
            String itemType = (String) data.getExtras().getSerializable("item_type");

            if (itemType.equalsIgnoreCase("tip_type")) {
                post = data.getExtras().getParcelable("result");
            }
        }

    }

    /**
     * Opens the screen that explains closed posts.
     */
    public void onClickFAQ(View v) {
        Intent i = new Intent(this, ActivityClosedPostsFAQ.class);
        startActivity(i);
        this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    public void backClick(View v) {
        this.onBackPressed();
    }

    /**
     * Logs an analytics event, then checks the account. An active user with a first name and an
     * age above zero votes helpful. A missing name or an age of zero or less opens the matching
     * profile prompt instead. An inactive account sees an information dialog, and any other status
     * goes to sign-up or login.
     */
    public void helpfulYesTapped(View v) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("mark_helpful_tip", null);

        Log.d("ActivityTip", "helpfulYesTapped");

        UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
        if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {

            UserProfile user = UserAccountEngine.userInfo;
            String firstName = user.getFirstName();

            if ((firstName == null) || (firstName.isEmpty())) {
                showCompleteProfileAlert();
            } else if (user.getAge() <= 0) {
                showCompleteProfileAgeAlert();
            } else {
                addHelpfulVote(true);
            }
        } else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
            builder.setPositiveButton(R.string.dialog_delete_OK, null);
            builder.setNegativeButton(R.string.dialog_btn_cancel, null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            Intent intent = new Intent(this, ActivitySignupLogin.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
        }
    }

    /**
     * Same account checks as helpfulYesTapped under a different analytics event; passing them
     * sends a not-helpful vote.
     */
    public void helpfulNoTapped(View v) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("mark_helpfulno_tip", null);

        Log.d("ActivityTip", "helpfulNoTapped");

        UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
        if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            UserProfile user = UserAccountEngine.userInfo;
            String firstName = user.getFirstName();

            if ((firstName == null) || (firstName.isEmpty())) {
                showCompleteProfileAlert();
            } else if (user.getAge() <= 0) {
                showCompleteProfileAgeAlert();
            } else {
                addHelpfulVote(false);
            }
        } else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
            builder.setPositiveButton(R.string.dialog_delete_OK, null);
            builder.setNegativeButton(R.string.dialog_btn_cancel, null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            Intent intent = new Intent(this, ActivitySignupLogin.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
        }
    }

    /**
     * Same account and profile checks as the vote buttons; passing them opens the editor for this
     * tip.
     */
    public void editItem(View v) {
        Log.d("ActivityTip", "editItem");
        UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
        if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            UserProfile user = UserAccountEngine.userInfo;
            String firstName = user.getFirstName();

            if ((firstName == null) || (firstName.isEmpty())) {
                showCompleteProfileAlert();
            } else if (user.getAge() <= 0) {
                showCompleteProfileAgeAlert();
            } else {
                editPost();
            }
        } else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
            builder.setPositiveButton(R.string.dialog_delete_OK, null);
            builder.setNegativeButton(R.string.dialog_btn_cancel, null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            Intent intent = new Intent(this, ActivitySignupLogin.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
        }
    }

    /**
     * Only the account status is checked here. An active user gets the popup in
     * delete-confirmation mode, and the delete request waits for the user to choose delete there.
     */
    public void deleteItem(View v) {
        Log.d("ActivityTip", "deleteItem");
        UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
        if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            deleteItem = true;
            loadPopupMenu(v);
        } else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
            builder.setPositiveButton(R.string.dialog_delete_OK, null);
            builder.setNegativeButton(R.string.dialog_btn_cancel, null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            Intent intent = new Intent(this, ActivitySignupLogin.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
        }
    }

    /**
     * Opens the abuse report screen with the current post as its subject.
     */
    public void reportTapped(View v) {
        Intent i = new Intent(this, ActivityReportAbuse.class);
        i.putExtra("selected_post", post);
        startActivity(i);
        this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    /**
     * Opens the settings popup anchored at the title bar's right button.
     */
    public void rightClick(View v) {
        loadPopupMenu(v);
    }

    // To load the profile of the tip's author
    private void loadPublicProfile(View v) {
        // The profile id comes from the post's author first, then from tipID, and last from the
        // feed entry's author.
        Intent i = new Intent();
        String uniqueID;
        if (post != null) {
            uniqueID = post.getUserInfo().getUniqueID();
        } else if (tipID != null) {
            uniqueID = tipID;
        } else {
            uniqueID = tipFeed.getUserInfo().getUniqueID();
        }
        i.putExtra("selected_user", uniqueID);
        i.setClass(this, ActivityPublicProfile.class);
        startActivity(i);
        this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    /**
     * Only the account status is checked. An active user opens the new-post screen with this tip
     * as the selected post, so the entry added there belongs to this tip.
     */
    public void addCommentClick(View v) {
        Log.d("ActivityTip", "addCommentClick");
        UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
        if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putParcelable("selected_post", post);
            i.putExtras(b);
            i.setClass(this, ActivityAddNewPost.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
            builder.setPositiveButton(R.string.dialog_delete_OK, null);
            builder.setNegativeButton(R.string.dialog_btn_cancel, null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            Intent intent = new Intent(this, ActivitySignupLogin.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
        }
    }

    /**
     * Builds the popup with the same choices as onCreateOptionsMenu; this activity handles its
     * clicks in onMenuItemClick.
     */
    private void loadPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this);
        MenuItem markItem;
        if (deleteItem) {
            popupMenu.inflate(R.menu.menu_delete_item_setting);
        } else {

            if (isCurrentUser()) {
                popupMenu.inflate(R.menu.menu_tip_withmark_settings);
                markItem = popupMenu.getMenu().findItem(R.id.item_mark_post);
                if ((isPostClosed()) || (isPostAnswered())) {
                    markItem.setTitle(R.string.option_unmark_tip);
                } else {
                    markItem.setTitle(R.string.option_mark_tip);
                }
            } else {
                popupMenu.inflate(R.menu.menu_tip_settings);
            }


            MenuItem item = popupMenu.getMenu().findItem(R.id.item_follow_comments);
            if (isFollowingPost) {
                item.setTitle(R.string.option_unfollow_comments);
            } else {
                item.setTitle(R.string.option_follow_comments);
            }
        }
        popupMenu.show();
    }

    /**
     * A closed post shows the banner and hides the add-comment button; INVISIBLE keeps the
     * button's space in the layout. An open post hides the banner and shows the button again.
     */
    private void updateDisplayWithClosedStatus() {
        Button addButton = (Button) headerView.findViewById(R.id.button_add_comment);
        if (isPostClosed()) {
            String closedMessage = getString(R.string.closed_by_text);
            // The answered text replaces the generic closed text, so an answered post shows the
            // answered message.
            if (isPostAnswered()) {
                closedMessage = getString(R.string.mark_tip_text);
            }
            TextView textviewClosed = (TextView) closedView.findViewById(R.id.textview_closed);
            textviewClosed.setText(String.format("%s", closedMessage));
            closedView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.INVISIBLE);
        } else {
            closedView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads false while post is null, for example before the fetch has finished.
     */
    private boolean isPostClosed() {
        boolean isClosed = false;
        if (post != null)
            isClosed = post.isClosed();
        return isClosed;
    }

    /**
     * Reads false while post is null, like isPostClosed.
     */
    private boolean isPostAnswered() {
        boolean isAnswered = false;
        if (post != null)
            isAnswered = post.isAnswered();
        return isAnswered;
    }

    // Asks the user to complete the profile name
    private void showCompleteProfileAlert() {
        // OK opens the screen for entering a profile name; Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String text = this.getString(R.string.complete_profile_text);

        builder.setMessage(text);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(ActivityTip.this,
                                ActivityUpdateProfileName.class);
                        startActivity(i);
                        ActivityTip.this.overridePendingTransition(
                                R.anim.push_in, R.anim.push_out);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * OK opens the age options screen; Cancel only closes the dialog.
     */
    private void showCompleteProfileAgeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String text = this.getString(R.string.complete_profile_age_text);

        builder.setMessage(text);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(ActivityTip.this,
                                ActivityAgeOptions.class);
                        startActivity(i);
                        ActivityTip.this.overridePendingTransition(
                                R.anim.push_in, R.anim.push_out);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The author id comes from the post, or from the feed entry when no post exists; it is false
     * when neither is present or the id is null.
     */
    private boolean isCurrentUser() {
        String userID = null;
        if (post != null) {
            userID = post.getUserInfo().getUniqueID();
        } else if (tipFeed != null) {
            userID = tipFeed.getUserInfo().getUniqueID();
        }
        return ((userID != null) && (UserAccountEngine.isCurrentUser(userID)));
    }

    /**
     * Hides the overlay and rebinds the list. The header card gets a top-only rounded background
     * when comment rows follow it and a fully rounded one when there are none.
     */
    private void refreshCommentsListView() {
        loadingView.setVisibility(View.INVISIBLE);
        adapter.notifyDataSetChanged();
        RelativeLayout rootLayout = (RelativeLayout) headerView.findViewById(R.id.root);
        if (commentsArray.size() > 0) {
            rootLayout.setBackgroundResource(R.drawable.bg_feed_top);
        } else {
            rootLayout.setBackgroundResource(R.drawable.bg_round_white);
        }
        rootLayout.invalidate();
    }

    // To delete and report
    private void onTapHeader(View v) {
        // Both controls are hidden first and the toggle then shows the one that fits. The author
        // sees edit and delete, everyone else sees report. A first tap shows it and a second tap
        // leaves both hidden.
        Button report = (Button) findViewById(R.id.button_report);
        LinearLayout editDeleteLayout = (LinearLayout) findViewById(R.id.layout_edit_delete);
        report.setVisibility(View.GONE);
        editDeleteLayout.setVisibility(View.GONE);
        if (isTipItemClicked) {
            isTipItemClicked = false;
            if (isCurrentUser()) {
                editDeleteLayout.setVisibility(View.GONE);
            } else {
                report.setVisibility(View.GONE);
            }
        } else {
            isTipItemClicked = true;
            if (isCurrentUser()) {
                editDeleteLayout.setVisibility(View.VISIBLE);
            } else {
                report.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the header from the post, or from the feed entry when no post exists yet. Only the
     * post carries vote counts, so the feed branch hides the found-helpful text.
     */
    private void updateTipItem() {
        Log.d("ActivityTip", "updateTipItem");
        String urlString, name, tipMessage;
        Date createdTime;
        String uniqueID;
        boolean hasMediaItem;
        String mediaURL;
        Map<String, String> includedLinks;

        if (post != null) {
            urlString = post.getUserInfo().getPhotoURLString();
            name = post.getUserInfo().getDisplayName();
            tipMessage = post.getTitle();
            createdTime = post.getCreatedDate();
            uniqueID = post.getUniqueID();
            hasMediaItem = post.hasMediaItem();
            mediaURL = post.getMediumImageURLString();
            updateVoteInfo(post.getHelpfulVotesCount(), post.getTotalVotesCount());
            includedLinks = post.getIncludedLinks();
        } else {
            urlString = tipFeed.getUserInfo().getPhotoURLString();
            String firstName = tipFeed.getUserInfo().getFirstName();
            String lastName = tipFeed.getUserInfo().getLastName();
            // The feed entry gives the name as separate parts, so it is joined with one space; a
            // null part is concatenated as the text null.
            name = firstName + " " + lastName;
            tipMessage = tipFeed.getTitle();
            createdTime = tipFeed.getCreatedDate();
            uniqueID = tipFeed.getTargetId();
            includedLinks = tipFeed.getLinks();
            hasMediaItem = tipFeed.hasMediaItem();
            mediaURL = tipFeed.getMediumImageURLString();
            TextView foundHelpfulTextView = (TextView) findViewById(R.id.textView_found_helpful_text);
            foundHelpfulTextView.setVisibility(View.INVISIBLE);
        }

        SmartImageView imageV = (SmartImageView) findViewById(R.id.imageButton_profile);
        imageV.setImageUrl(urlString);
        // The profile image is tagged with the post's id, or with the feed entry's target id.
        imageV.setTag(uniqueID);
        imageV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView usernameTextView = (TextView) findViewById(R.id.textView_username);
        usernameTextView.setText(name);

        final TextView contentTextView = (TextView) findViewById(R.id.textView_feed_message);

        // Replace links here
        if ((includedLinks != null) && (includedLinks.size() > 0)) {
            // With link data, the message becomes a span string whose link taps go to
            // myClickHandler, and LinkMovementMethod makes those spans respond to touch.
            SpannableString formattedMessage =
                    TextManipulationUtil.formatLinksToReadableAndClickable(tipMessage,
                            includedLinks, myClickHandler);
            contentTextView.setText(formattedMessage);
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            contentTextView.setText(tipMessage);
        }
        // On release, a touch that hit neither a web URL span nor a link becomes a header click
        // and is consumed. A touch on a link returns false so the movement method can open it. On
        // press, the header only shows its pressed state.
        contentTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Check if links/non-links are touched
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    boolean isClickingURL = false;
                    TextView messageTV = (TextView) view;
                    URLSpan[] links = messageTV.getUrls();
                    Layout layout = messageTV.getLayout();
                    if ((links != null) && (links.length > 0)) {
                        SpannableString messageString = (SpannableString) messageTV.getText();
                        isClickingURL =
                                TextManipulationUtil.isTouchingWebURLinTextView(messageString,
                                        layout, links, event);
                    }

                    // Runs for every release, even when the text has no URL spans, because links
                    // checked against tipMessage may exist without URLSpan objects.
                    boolean isClickingLink =
                            TextManipulationUtil.isTouchingLinkinTextView(layout, event,
                                    tipMessage);

                    if ((!isClickingURL) && (!isClickingLink)) {
                        headerView.performClick();
                        headerView.setPressed(true);
                        return true;
                    } else {
                        return false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    headerView.setPressed(true);
                    return false;
                }

                return false;
            }
        });

        SmartImageView mediaImageView = (SmartImageView) findViewById(R.id.imageview_preview_for_feed);
        // Clearing the image first keeps a picture from an earlier bind from showing when the new
        // post has no media.
        mediaImageView.setImageUrl(null);

        View mediaImageBg = findViewById(R.id.imageview_preview_for_feed_background);

        mediaImageView.setVisibility(View.GONE);
        mediaImageBg.setVisibility(View.GONE);

        // To show media item
        if (hasMediaItem) {
            mediaImageView.setImageUrl(mediaURL);
            mediaImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            mediaImageView.setVisibility(View.VISIBLE);
            mediaImageBg.setVisibility(View.VISIBLE);
        }

        TextView timeTextView = (TextView) findViewById(R.id.textView_created_time);
        // The creation time is shown in a shortened form produced by SocialUtility.
        timeTextView.setText(SocialUtility.shortened_displayTimeFromTime(createdTime));
        headerView.invalidate();
        // Runs last so the banner and the add button match the post just drawn.
        updateDisplayWithClosedStatus();
    }

    /**
     * Fills the found-helpful template with the helpful count first and the total second; for
     * example 3 and 5 go into its two placeholders in that order.
     */
    private void updateVoteInfo(int helpfulVotes, int totalVotes) {
        String text = String.format(this.getString(R.string.found_helpful_text), helpfulVotes, totalVotes);
        TextView foundHelpfulTextView = (TextView) findViewById(R.id.textView_found_helpful_text);
        foundHelpfulTextView.setText(text);
        findViewById(R.id.textView_found_helpful_text).setVisibility(View.VISIBLE);
        headerView.invalidate();
    }

    // editing post

    private void editPost() {
        // Opens the editor with request code 1000 and the tip's text, id and group id; the result
        // is checked by result code in onActivityResult.
        Intent i = new Intent(this, ActivityEditor.class);
        i.putExtra("content", post.getTitle());
        i.putExtra("item_id", post.getUniqueID());
        i.putExtra("parent_id", post.getGroupID());
        i.putExtra("item_type", "tip_type");
        startActivityForResult(i, 1000);
        this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    // marking unansewered post
    private void markAsUnanswered() {
        // Shows the overlay, sends the request and records it under markPostAsUnanswered; without
        // a connection only a dialog appears.
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            final TextView loadingTextView = (TextView) findViewById(R.id.textView_loading);
            loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));

            if (markAsUnansweredCallback == null) {
                markAsUnansweredCallback = new SocialWebServiceManagerCallback() {
                    // The key is removed and the overlay hidden before the type is checked.
                    public void requestComplete(Object obj, String reqType) {
                        // Handle the request that happened based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        loadingView.setVisibility(View.INVISIBLE);
                        if (reqType.equalsIgnoreCase("markPostAsUnanswered")) {
                            if (obj != null) {
                                // Boolean.valueOf reads only the text true, in any letter case, as
                                // true. Any other reply leaves the post unchanged, and success
                                // clears both the closed and answered flags and redraws the banner
                                // and menu.
                                boolean isUnanswered = Boolean.valueOf(obj.toString());
                                if (isUnanswered) {
                                    post.setIsClosed(false);
                                    post.setIsAnswered(false);
                                    updateDisplayWithClosedStatus();
                                    invalidateOptionsMenu();
                                }
                            }
                        }
                    }

                    // A failure shows a generic error dialog and leaves the post's flags
                    // unchanged.
                    public void requestFailed(Object obj, String reqType) {
                        // Handle the request failure based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        loadingView.setVisibility(View.INVISIBLE);
                        if (reqType.equalsIgnoreCase("markPostAsUnanswered")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActivityTip.this);

                            String text = ActivityTip.this
                                    .getString(R.string.social_activity_backup_custom_dialog_there_was);

                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
            }
            // The id is taken from tipID first, then from the post, then from the feed entry's
            // source id; with none of them it stays null.
            String uniqueID = null;
            if (tipID != null) {
                Log.d("ActivityConversation", "markPostAsUnanswered");
                uniqueID = tipID;
            } else if (post != null) {
                uniqueID = post.getUniqueID();
            } else if (tipFeed != null) {
                uniqueID = tipFeed.getSourceId();
            }

            PerformNetworkRequest request;
            request = SocialWebServiceManager.markPostAsUnanswered(uniqueID,
                    markAsUnansweredCallback);

            requestsPerformed.put("markPostAsUnanswered", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows the overlay, sends the request and records it under markPostAsAnswered; without a
     * connection only a dialog appears.
     */
    private void markAsAnswered() {
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            final TextView loadingTextView = (TextView) findViewById(R.id.textView_loading);
            loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));

            if (markAsAnsweredCallback == null) {
                markAsAnsweredCallback = new SocialWebServiceManagerCallback() {
                    public void requestComplete(Object obj, String reqType) {
                        // Handle the request that happened based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        loadingView.setVisibility(View.INVISIBLE);
                        if (reqType.equalsIgnoreCase("markPostAsAnswered")) {
                            if (obj != null) {
                                // A reply whose text reads true sets the post both closed and
                                // answered, which shows the answered banner and turns the menu
                                // item into unmark.
                                boolean isAnswered = Boolean.valueOf(obj.toString());
                                if (isAnswered) {
                                    post.setIsClosed(isAnswered);
                                    post.setIsAnswered(isAnswered);
                                    updateDisplayWithClosedStatus();
                                    invalidateOptionsMenu();
                                }
                            }
                        }
                    }

                    public void requestFailed(Object obj, String reqType) {
                        // Handle the request failure based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        loadingView.setVisibility(View.INVISIBLE);
                        if (reqType.equalsIgnoreCase("markPostAsAnswered")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActivityTip.this);

                            String text = ActivityTip.this
                                    .getString(R.string.social_activity_backup_custom_dialog_there_was);

                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
            }
            // The id is chosen in the same order as in markAsUnanswered.
            String uniqueID = null;

            if (tipID != null) {
                Log.d("ActivityConversation", "markAsAnswered");
                uniqueID = tipID;
            } else if (post != null) {
                uniqueID = post.getUniqueID();
            } else if (tipFeed != null) {
                uniqueID = tipFeed.getSourceId();
            }

            PerformNetworkRequest request;
            request = SocialWebServiceManager.markPostAsAnswered(uniqueID,
                    markAsAnsweredCallback);

            requestsPerformed.put("markPostAsAnswered", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Sends the delete request built from the post's id, group id, content type and title, and
     * records it under deletePostsWithID.
     */
    private void deletePost() {
        Log.d("ActivityTip", "deletePost");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            try {

                if (deletePostCallback == null) {
                    deletePostCallback = new SocialWebServiceManagerCallback() {
                        public void requestComplete(Object obj, String reqType) {
                            // Handle the request that happened based
                            // on the request type string
                            requestsPerformed.remove(reqType);
                            if (reqType.equalsIgnoreCase("deletePostsWithID")) {
                                loadingView.setVisibility(View.INVISIBLE);
                                // After a successful delete the screen goes back, with the same
                                // exit animation as the back button.
                                ActivityTip.this.onBackPressed();
                            }
                        }

                        public void requestFailed(Object obj, String reqType) {
                            // Handle the request failure based
                            // on the request type string
                            requestsPerformed.remove(reqType);
                            if (reqType.equalsIgnoreCase("deletePostsWithID")) {
                                loadingView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ActivityTip.this);

                                String text = ActivityTip.this
                                        .getString(R.string.social_activity_backup_custom_dialog_there_was);

                                builder.setMessage(text);
                                builder.setPositiveButton(R.string.dialog_delete_OK, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    };
                }

                PerformNetworkRequest request;
                // The post's content type is turned into the integer the request expects through
                // SocialPost.getIntOfContentType.
                request = SocialWebServiceManager.deletePostsWithID(post.getUniqueID(), post.getGroupID(), SocialPost.getIntOfContentType(post.getType()),
                        post.getTitle(), deletePostCallback);

                requestsPerformed.put("deletePostsWithID", request);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // Add helpful vote to tip
    private void addHelpfulVote(boolean helpful) {
        // Sends a helpful or not-helpful vote for the post, or for the feed entry's source id when
        // there is no post, and records it under addVoteForPostWithID.
        Log.d("ActivityTip", "addHelpfulVote");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            String postID = post != null ? post.getUniqueID() : tipFeed.getSourceId();

            if (addHelpfulPostCallback == null) {
                addHelpfulPostCallback = new SocialWebServiceManagerCallback() {
                    public void requestComplete(Object obj, String reqType) {
                        // Handle the request that happened based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("addVoteForPostWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            // The reply is a map with votes_count and helpful_votes_count. They
                            // are copied onto the post and shown again, then a success dialog
                            // appears.
                            Map<String, Integer> voteValues = (Map<String, Integer>) obj;

                            post.setTotalVotesCount(voteValues.get("votes_count"));
                            post.setHelpfulVotesCount(voteValues.get("helpful_votes_count"));
                            updateVoteInfo(post.getHelpfulVotesCount(), post.getTotalVotesCount());

                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);
                            String text = ActivityTip.this.getString(R.string.vote_posted_succesfully);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                    public void requestFailed(Object obj, String reqType) {
                        // Handle the request failure based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("addVoteForPostWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);

                            String text = ActivityTip.this
                                    .getString(R.string.social_activity_backup_custom_dialog_there_was);

                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
            }

            PerformNetworkRequest request;
            request = SocialWebServiceManager.addVoteForPostWithID(postID, helpful, addHelpfulPostCallback);
            requestsPerformed.put("addVoteForPostWithID", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // To follow the comments
    private void requestToFollowComments() {
        // Subscribes the user to the post's comments and records the request under
        // followPostWithID.
        Log.d("ActivityTip", "requestToFollowComments");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            try {
                if (requestToFollowCommentsCallback == null) {
                    requestToFollowCommentsCallback = new SocialWebServiceManagerCallback() {
                        public void requestComplete(Object obj, String reqType) {
                            // Handle the request that happened based
                            // on the request type string
                            requestsPerformed.remove(reqType);
                            if (reqType.equalsIgnoreCase("followPostWithID")) {
                                loadingView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);

                                String text = ActivityTip.this
                                        .getString(R.string.comments_follow_successful_text);

                                builder.setMessage(text);
                                builder.setPositiveButton(R.string.dialog_delete_OK, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                // The follow flag changes only after the server accepts, and the
                                // menu is rebuilt so the item now offers unfollow.
                                isFollowingPost = true;
                                invalidateOptionsMenu();
                            }
                        }

                        public void requestFailed(Object obj, String reqType) {
                            // Handle the request failure based
                            // on the request type string
                            requestsPerformed.remove(reqType);
                            if (reqType.equalsIgnoreCase("followPostWithID")) {
                                loadingView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ActivityTip.this);

                                String text = ActivityTip.this
                                        .getString(R.string.social_activity_backup_custom_dialog_there_was);

                                builder.setMessage(text);
                                builder.setPositiveButton(R.string.dialog_delete_OK, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    };
                }

                PerformNetworkRequest request;
                request = SocialWebServiceManager.followPostWithID(post.getUniqueID(),
                        requestToFollowCommentsCallback);
                requestsPerformed.put("followPostWithID", request);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // To unfollow the comments
    private void requestToUnfollowComments() {
        // Reverses requestToFollowComments with the key unfollowPostWithID.
        Log.d("ActivityTip", "requestToUnfollowComments");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            try {
                if (unfollowCommentsCallback == null) {
                    unfollowCommentsCallback = new SocialWebServiceManagerCallback() {
                        public void requestComplete(Object obj, String reqType) {
                            // Handle the request that happened based
                            // on the request type string
                            requestsPerformed.remove(reqType);
                            if (reqType.equalsIgnoreCase("unfollowPostWithID")) {
                                loadingView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ActivityTip.this);

                                String text = ActivityTip.this
                                        .getString(R.string.comments_unfollow_successful_text);

                                builder.setMessage(text);
                                builder.setPositiveButton(R.string.dialog_delete_OK, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                // The flag is cleared only after the server accepts, so the menu
                                // item offers follow again.
                                isFollowingPost = false;
                                invalidateOptionsMenu();
                            }
                        }

                        public void requestFailed(Object obj, String reqType) {
                            // Handle the request failure based
                            // on the request type string
                            requestsPerformed.remove(reqType);
                            if (reqType.equalsIgnoreCase("unfollowPostWithID")) {
                                loadingView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ActivityTip.this);
                                String text = ActivityTip.this
                                        .getString(R.string.social_activity_backup_custom_dialog_there_was);
                                builder.setMessage(text);
                                builder.setPositiveButton(R.string.dialog_delete_OK, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    };
                }

                PerformNetworkRequest request;
                request = SocialWebServiceManager.unfollowPostWithID(post.getUniqueID(), unfollowCommentsCallback);

                requestsPerformed.put("unfollowPostWithID", request);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // To get follow status
    private void getFollowStatusOfPost() {
        // Asks whether the user follows the post and records the request under
        // getFollowStatusForPostWithID; the answer sets the menu title and the right button.
        Log.d("ActivityTip", "getFollowStatusOfPost");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);

            if (getFollowStatusCallback == null) {
                getFollowStatusCallback = new SocialWebServiceManagerCallback() {
                    public void requestComplete(Object obj, String reqType) {
                        // Handle the request that happened based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("getFollowStatusForPostWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            // The reply is expected to be a Boolean; its value becomes the follow
                            // flag the menus read.
                            Boolean res = (Boolean) obj;
                            isFollowingPost = res.booleanValue();
                            invalidateOptionsMenu();
                            // The settings button is enabled only for an active account, so other
                            // users cannot open the follow and mark menu.
                            Button rightButton = (Button) findViewById(R.id.button_right_item);
                            UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
                            if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
                                rightButton.setEnabled(true);
                            } else {
                                rightButton.setEnabled(false);
                            }
                        }
                    }

                    public void requestFailed(Object obj, String reqType) {
                        // Handle the request failure based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("getFollowStatusForPostWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActivityTip.this);
                            String text = ActivityTip.this
                                    .getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
            }

            PerformNetworkRequest request;
            request = SocialWebServiceManager.getFollowStatusForPostWithID(post.getUniqueID(),
                    getFollowStatusCallback);

            requestsPerformed.put("getFollowStatusForPostWithID", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // To get comments for tip
    private void fetchCommentsforTip() {
        // Fetches one page of comments after lastDate and records it under
        // fetchCommentsForPostWithID, the key the adapter checks before starting another page.
        Log.d("ActivityTip", "fetchCommentsforTip");

        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            // The overlay is shown only for the first page; later pages rely on the list's loading
            // row.
            if (isStartFetching) {
                loadingView.setVisibility(View.VISIBLE);
            }

            if (fetchCommentsTipCallback == null) {
                fetchCommentsTipCallback = new SocialWebServiceManagerCallback() {
                    public void requestComplete(Object obj, String reqType) {
                        // Handle the request that happened based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("fetchCommentsForPostWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            if (obj != null) {
                                Map<Object, Object> data = (Map<Object, Object>) obj;
                                // shouldLoadMore sets the paging flag: true adds the adapter's
                                // loading row and false removes it.
                                boolean shouldLoadMore = Boolean.parseBoolean((data
                                        .get("shouldLoadMore")).toString());
                                if (shouldLoadMore) {
                                    isFinalContents = false;
                                } else {
                                    isFinalContents = true;
                                }

                                // Only a first-page response clears the list, so a reload after
                                // resume replaces the old comments while follow-up pages append.
                                // For example, 20 comments with shouldLoadMore true give 21 rows,
                                // and binding row 20 fetches the next 20 from the returned
                                // lastDate.
                                if ((isStartFetching) && (commentsArray.size() > 0)) {
                                    commentsArray.clear();
                                }
                                // The cursor for the next page comes from this response, so pages
                                // must be fetched one after another.
                                lastDate = (data.get("lastDate")).toString();

                                ArrayList<SocialComment> commentsTemp = (ArrayList<SocialComment>) data
                                        .get("commentsArray");

                                commentsArray.addAll(commentsTemp);

                                refreshCommentsListView();
                            }
                        }
                    }

                    public void requestFailed(Object obj, String reqType) {
                        // Handle the request failure based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("fetchCommentsForPostWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            // A failed fetch marks the list final so the loading row disappears
                            // and binding it cannot keep retrying.
                            isFinalContents = true;
                            adapter.notifyDataSetChanged();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActivityTip.this);
                            String text = ActivityTip.this
                                    .getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
            }

            PerformNetworkRequest request;
            request = SocialWebServiceManager.fetchCommentsForPostWithID(post.getUniqueID(),
                    lastDate, fetchCommentsTipCallback);

            requestsPerformed.put("fetchCommentsForPostWithID", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Loads the full post by the feed entry's source id, or by tipID when there is no feed entry,
     * and records it under getPostWithID.
     */
    private void fetchTipForGivenId() {
        Log.d("ActivityTip", "fetchTipForGivenId");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            String postID = tipFeed != null ? tipFeed.getSourceId() : tipID;

            if (fetchPostIDCallback == null) {
                fetchPostIDCallback = new SocialWebServiceManagerCallback() {
                    public void requestComplete(Object obj, String reqType) {
                        // Handle the request that happened based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("getPostWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            if (obj != null) {
                                // Once the post arrives, the same three steps as onResume run for
                                // it.
                                post = (SocialPost) obj;
                                updateTipItem();
                                getFollowStatusOfPost();
                                fetchCommentsforTip();
                            }
                        }
                    }

                    public void requestFailed(Object obj, String reqType) {
                        // Handle the request failure based
                        // on the request type string
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("getPostWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActivityTip.this);

                            String text = ActivityTip.this
                                    .getString(R.string.social_activity_backup_custom_dialog_there_was);

                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
            }

            PerformNetworkRequest request;
            request = SocialWebServiceManager.getPostWithID(postID, fetchPostIDCallback);

            requestsPerformed.put("getPostWithID", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = this.getString(R.string.no_internet_text);

            builder.setMessage(text);
            builder.setPositiveButton(this.getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // To open the conversation of a comment
    private void loadConversationPage(View v) {
        // The row's tag holds its list position, set in getView, and it indexes commentsArray
        // directly.
        int position = Integer.valueOf(v.getTag().toString());
        SocialComment comment = commentsArray.get(position);

        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("selected_comment", comment);
        // The back title from this screen's extras is passed on to the conversation screen.
        if (backTitle != null) {
            b.putString("back_button_title", backTitle);
        }
        i.putExtras(b);
        i.setClass(this, ActivityConversation.class);
        startActivity(i);
        this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    private void loadUserInfo(View v) {
        // The image's tag is the author profile that getView set.
        UserProfile user = (UserProfile) v.getTag();
        Intent i = new Intent();
        i.putExtra("selected_user", user.getUniqueID());
        i.setClass(this, ActivityPublicProfile.class);
        startActivity(i);
        this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    /**
     * Called by ClickHandler when a formatted link is tapped.
     */
    public void loadLinkWithURL(Uri url) {
        String scheme = url.getScheme();
        String urlID = url.getSchemeSpecificPart();
        // Only an http or https scheme, in any letter case, opens the browser; the other custom
        // schemes open in-app screens using the scheme-specific part as the id.
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(intent);
        } else if ((scheme.equalsIgnoreCase("Survey_Link"))) {

            Intent i = new Intent();
            i.putExtra("selected_survey_id", urlID);
            i.setClass(this, ActivitySurvey.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if ((scheme.equalsIgnoreCase("SQuestion_Link"))) {
            Intent i = new Intent();
            i.putExtra("selected_survey_id", urlID);
            i.putExtra("survey_style", true);
            i.setClass(this, ActivitySurvey.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.push_in, R.anim.push_out);

        } else if ((scheme.equalsIgnoreCase("Tip_Link"))) {
            // A tip link opens a new instance of this activity keyed by the tip id, which then
            // fetches that tip.
            Intent i = new Intent();
            i.putExtra("selected_tip_id", urlID);
            i.setClass(this, ActivityTip.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else {
            // Every other scheme opens the conversation screen. The five known link schemes add
            // their id under a matching key, and an unmatched scheme starts it with no id extra.
            Intent i = new Intent(this, ActivityConversation.class);

            if (scheme.equalsIgnoreCase("Question_Link")) {
                i.putExtra("selected_post_ID", urlID);
            } else if ((scheme.equalsIgnoreCase("Answer_Link"))) {
                i.putExtra("selected_answer_ID", urlID);

            } else if ((scheme.equalsIgnoreCase("SQAnswer_Link"))) {
                i.putExtra("selected_answer_ID", urlID);

            } else if ((scheme.equalsIgnoreCase("Comment_Link"))) {
                i.putExtra("selected_comment_ID", urlID);

            } else if ((scheme.equalsIgnoreCase("Conversation_Link"))) {

                i.putExtra("selected_conversation_ID", urlID);
            }
            startActivity(i);
            this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
    }

    /**
     * Holds the activity through a weak reference, so a queued link message does not keep a closed
     * activity alive. When the activity is gone, the message is dropped.
     */
    private static class ClickHandler extends Handler {
        private final WeakReference<ActivityTip> weakRefActivity;

        public ClickHandler(ActivityTip activity) {
            weakRefActivity = new WeakReference<>(activity);
        }

        /**
         * msg.obj is expected to be the tapped link's Uri.
         */
        @Override
        public void handleMessage(Message msg) {
            Uri keyURL;
            if (msg != null) {
                keyURL = (Uri) msg.obj;
                ActivityTip tipActivity = weakRefActivity.get();
                if (tipActivity != null) {
                    tipActivity.loadLinkWithURL(keyURL);
                }
            }
        }
    }

    public static class postAdapter extends BaseAdapter {

        /**
         * Weak reference to the activity, whose comment list, paging flags and request map this
         * adapter reads and changes directly.
         */
        private final WeakReference<ActivityTip> parentWeakReference;

        public postAdapter(ActivityTip tip) {
            parentWeakReference = new WeakReference<>(tip);
        }

        /**
         * Adds one loading row while more pages exist; for example, 5 comments with
         * isFinalContents false give 6 rows.
         */
        @Override
        public int getCount() {
            ActivityTip tip = parentWeakReference.get();
            int size = tip.commentsArray.size();
            return (size + (tip.isFinalContents ? 0 : 1));
        }

        /**
         * The loading row position returns null.
         */
        @Override
        public Object getItem(int position) {
            ActivityTip tip = parentWeakReference.get();
            return (position >= tip.commentsArray.size()) ? null : tip.commentsArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Comment rows use list_item_comment and are tagged with their position, while the loading
         * row is tagged null. A recycled view is reused only when its tag is not null, so a
         * loading row is never rebound as a comment.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityTip tip = parentWeakReference.get();
            View currentRowView = convertView;


            // Pagination footer: when comments exist and the adapter reports one extra row
            // (isFinalContents false), that extra position renders a loading row and triggers the
            // next page fetch. Binding this row is what drives pagination, so each time the list
            // scrolls the footer into view another request goes out unless one is still pending.
            if ((tip.commentsArray.size() > 0) && (position == tip.commentsArray.size())) {
                LayoutInflater inflater = LayoutInflater.from(tip);
                currentRowView = inflater.inflate(R.layout.list_item_loading, null);
                currentRowView.setTag(null);
                // A pending comments request blocks a second one, so rebinding the row while a
                // page loads does not duplicate the fetch.
                if (!tip.requestsPerformed.containsKey("fetchCommentsForPostWithID")) {
                    tip.isStartFetching = false;
                    tip.fetchCommentsforTip();
                }
            } else {
                if ((currentRowView == null) || (currentRowView.getTag() == null)) {
                    LayoutInflater inflater = LayoutInflater.from(tip);
                    currentRowView = inflater.inflate(R.layout.list_item_comment, null);

                }
                final View selectedView = currentRowView;
                RelativeLayout rowLayout = (RelativeLayout) currentRowView
                        .findViewById(R.id.layout_parent);
                // The card is drawn as one column. The last comment gets the bottom background
                // only when no loading row follows it, and a single comment always does. For
                // example, 3 comments on a final page give middle, middle, bottom.
                if (tip.commentsArray.size() > 1) {
                    if ((position == (tip.commentsArray.size() - 1)) && (tip.isFinalContents)) {
                        rowLayout.setBackgroundResource(R.drawable.bg_feed_bottom);
                    } else {
                        rowLayout.setBackgroundResource(R.drawable.bg_feed_middle);
                    }
                } else {
                    rowLayout.setBackgroundResource(R.drawable.bg_feed_bottom);
                }
                rowLayout.invalidate();


                final SocialComment comment = tip.commentsArray.get(position);

                // Skips the data binding when the entry is null, but the row still gets its
                // position tag and click listener below.
                if (comment != null) {
                    // To display row data
                    SmartImageView imageV = (SmartImageView) currentRowView.findViewById(R.id.imageButton_profile);
                    imageV.setImageUrl(comment.getUserInfo().getPhotoURLString());
                    // The author profile is stored on the image so loadUserInfo can read its id.
                    imageV.setTag(comment.getUserInfo());
                    imageV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tip.loadUserInfo(v);
                        }
                    });

                    TextView usernameTextView = (TextView) currentRowView.findViewById(R.id.textView_username);
                    usernameTextView.setText(comment.getUserInfo().getDisplayName());

                    TextView messageTextView = (TextView) currentRowView.findViewById(R.id.textView_feed_message);

                    // Replace links here
                    if ((comment.getIncludedLinks() != null) && (comment.getIncludedLinks().size() > 0)) {
                        // Same link formatting as the header, with link taps sent to the shared
                        // handler.
                        SpannableString formattedMessage =
                                TextManipulationUtil.formatLinksToReadableAndClickable(comment.getContent(),
                                        comment.getIncludedLinks(), tip.myClickHandler);
                        messageTextView.setText(formattedMessage);
                        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        messageTextView.setText(comment.getContent());
                    }

                    // Same touch split as the header, except that a touch off the links clicks
                    // this row, which opens the comment's conversation.
                    messageTextView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Check if links/non-links are touched
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                boolean isClickingURL = false;
                                TextView messageTV = (TextView) view;
                                URLSpan[] links = messageTV.getUrls();
                                Layout layout = messageTV.getLayout();
                                if ((links != null) && (links.length > 0)) {
                                    SpannableString messageString = (SpannableString) messageTV.getText();
                                    isClickingURL =
                                            TextManipulationUtil.isTouchingWebURLinTextView(messageString,
                                                    layout, links, event);
                                }

                                boolean isClickingLink =
                                        TextManipulationUtil.isTouchingLinkinTextView(layout, event,
                                                comment.getContent());

                                if ((!isClickingURL) && (!isClickingLink)) {
                                    selectedView.performClick();
                                    selectedView.setPressed(true);
                                    return true;
                                } else {
                                    return false;
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                selectedView.setPressed(true);
                                return false;
                            }

                            return false;
                        }
                    });

                    SmartImageView mediaImageView =
                            (SmartImageView) currentRowView.findViewById(R.id.imageview_preview_for_feed);
                    // Cleared first so a reused row does not keep the image of its earlier
                    // comment.
                    mediaImageView.setImageUrl(null);
                    View mediaImageBg =
                            currentRowView.findViewById(R.id.imageview_preview_for_feed_background);

                    mediaImageView.setVisibility(View.GONE);
                    mediaImageBg.setVisibility(View.GONE);

                    // To show media item
                    if (comment.hasMediaItem()) {

                        // Comment rows load the small image URL, while the header uses the medium
                        // one.
                        mediaImageView.setImageUrl(comment.getSmallImageURLString());
                        mediaImageView.setTag(comment);
                        mediaImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        mediaImageView.setVisibility(View.VISIBLE);
                        mediaImageBg.setVisibility(View.VISIBLE);
                    }

                    TextView timeTextView = (TextView) currentRowView.findViewById(R.id.textView_created_time);
                    timeTextView.setText(SocialUtility.shortened_displayTimeFromTime(comment
                            .getCreatedDate()));

                }

                // The position tag is set after binding; loadConversationPage reads it, and it
                // marks the view as a reusable comment row.
                currentRowView.setTag(position);


                currentRowView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                // A tap anywhere on the row, including a forwarded text tap, opens the
                // conversation for that comment.
                currentRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tip.loadConversationPage(v);
                    }
                });
            }
            return currentRowView;
        }
    }
}
