/*
 * Shows another user's public profile and lets the signed-in user follow, unfollow, block or
 * unblock that user. On every resume it requests the profile for the ID passed in the launching
 * intent. When someone is signed in, it also requests the relationship flags (following, blocking,
 * blocked). Each request is stored in requestsPerformed under its request-type string, and its
 * callback removes it using the reqType it receives, then hides the shared loading overlay and
 * refreshes the views. Follow and block actions pass through the same gate: active account,
 * non-empty first name, positive age, then an internet check. onPause drops every callback and
 * cancels whatever requests are still stored, so the class depends on the map keys matching the
 * reqType strings the callbacks test for.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Also serves as the listener for the block/unblock popup menu, so popup selections and the
 * options-menu item both end up in onMenuItemClick.
 */
public class ActivityPublicProfile extends SuperActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Read from the "selected_user" extra in onCreate and left null when the intent carries no
     * extras. The profile fetch, the relationship query, block and unblock all send this value,
     * while follow and unfollow send the fetched profile's own unique ID.
     */
    private String userID;
    /**
     * Null until the profile fetch succeeds. isCurrentUser, updateUI, the show* navigation methods
     * and follow/unfollow all dereference it, so they need a completed fetch first.
     */
    private UserProfile userProfile;

    private ScrollView pageScrollView;

    /**
     * The three relationship flags start false in onCreate and are overwritten only by the
     * relationship response or a successful follow, unfollow, block or unblock. isFollowing drives
     * the follow label, isBlocking drives the block/unblock menu title, and isBlocked stops a
     * follow attempt.
     */
    private boolean isFollowing;
    private boolean isBlocking;
    private boolean isBlocked;

    /**
     * Keyed by request type, such as "followUserWithID". A HashMap put replaces any earlier
     * request of the same type, so only the latest one of each type can be cancelled in onPause.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;

    /**
     * Full-screen overlay shared by every request; whichever callback finishes first hides it,
     * even if another request is still running.
     */
    private View loadingView;
    private TextView loadingTextView;
    /**
     * Each callback is built lazily the first time its action runs and then reused while non-null.
     * onPause sets them all to null, so the next call after a resume builds a fresh one.
     */
    private SocialWebServiceManagerCallback followUserCallback, unfollowUserCallback, fetchUserInfoWithIDCallback, getRelationshipCallback, blockUserCallback, unblockUserCallback;
    private FirebaseAnalytics firebaseAnalyticsInstance;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicprofile);
        firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(this);
        // firebaseAnalyticsInstance must be assigned on the previous line, because
        // logFirebaseAnalyticsEvent dereferences it without a check.
        logFirebaseAnalyticsEvent("view_user_profile", null);
        isFollowing = false;
        isBlocking = false;
        isBlocked = false;
        requestsPerformed = new HashMap<>();
        pageScrollView = (ScrollView) this.findViewById(R.id.listview_profile);
        // The page stays hidden until updateUI makes it visible after a profile arrives, so a
        // failed or offline fetch leaves only the title bar showing.
        pageScrollView.setVisibility(View.INVISIBLE);
        loadingView = this.findViewById(R.id.layout_loading);
        // Returning true consumes every touch on the overlay, which stops taps from reaching the
        // buttons underneath while a request is in flight.
        loadingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
        loadingTextView = (TextView) this.findViewById(R.id.textView_loading);
        // With no extras, userID stays null and that null is what the fetch and relationship
        // requests send.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            userID = b.getString("selected_user");
        }
    }

    /**
     * Runs the profile fetch on every resume, so coming back from a pushed screen reloads the
     * counts. The relationship query is skipped when no account info is loaded, which leaves all
     * three flags false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.applySkin();
        this.fetchUserInfoForProfile();
        if (UserAccountEngine.userInfo != null) {
            this.getRelationshipWithUser();
        }
    }

    /**
     * The callbacks are nulled before cancelling. Stored entries are copied into a list for
     * cancelNetworkRequest, but the map itself is not cleared here; entries leave it only through
     * the callbacks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unfollowUserCallback = null;
        followUserCallback = null;
        fetchUserInfoWithIDCallback = null;
        getRelationshipCallback = null;
        unblockUserCallback = null;
        blockUserCallback = null;
        if (requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * skinName is set from the application before the two setBackgroundById calls restyle the
     * title bar and its right-hand button.
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        this.setBackgroundById(R.id.layout_public_profile_titlebar);
        this.setBackgroundById(R.id.button_right_item);
    }

    /**
     * Leaving this screen always plays the dismiss_out exit animation; rightClick reaches this
     * path too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.dismiss_out);
    }

    /**
     * Inflates the same menu resource the popup uses. unblock/block success calls
     * invalidateOptionsMenu, which makes this run again and pick the title from the new isBlocking
     * value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_block_setting, menu);
        MenuItem item = menu.findItem(R.id.item_blockunblock_user);
        if (isBlocking) {
            item.setTitle(this.getString(R.string.option_unblock_user_text));
        } else {
            item.setTitle(this.getString(R.string.option_block_user_text));
        }
        return true;
    }

    /**
     * Runs the profile gate before acting. For example, an active user with first name "Ana" and
     * age 0 gets the age alert; the same user with age 25 and isBlocking true triggers
     * unblockUserWithID. An inactive account gets a dialog whose two buttons only dismiss it, and
     * any other status opens the sign-up/login screen. Any other item closes the options menu. The
     * method returns true in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.item_blockunblock_user) {
            if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
                UserProfile user = UserAccountEngine.userInfo;
                if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                    if (user.getAge() <= 0) {
                        this.showCompleteProfileAgeAlert();
                    } else {
                        if (isBlocking) {
                            this.unblockUserWithID();
                        } else {
                            this.blockUserWithID();
                        }
                    }
                } else {
                    this.showCompleteProfileAlert();
                }
            } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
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
                overridePendingTransition(R.anim.present_in, R.anim.present_out);
            }
        } else {
            this.closeOptionsMenu();
        }
        return true;
    }

    /**
     * Shown when the signed-in user's first name is null or empty; OK opens the screen for
     * updating the profile name, and cancel does nothing else.
     */
    private void showCompleteProfileAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = this.getString(R.string.complete_profile_text);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(ActivityPublicProfile.this, ActivityUpdateProfileName.class);
                ActivityPublicProfile.this.startActivity(i);
                ActivityPublicProfile.this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when the signed-in user's age is zero or negative; OK opens the age options screen.
     */
    private void showCompleteProfileAgeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = this.getString(R.string.complete_profile_age_text);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(ActivityPublicProfile.this, ActivityAgeOptions.class);
                ActivityPublicProfile.this.startActivity(i);
                ActivityPublicProfile.this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Compares the fetched profile's ID, not userID, so it requires userProfile to be set;
     * updateUI is its only caller and runs only after that assignment.
     */
    private boolean isCurrentUser() {
        return UserAccountEngine.isCurrentUser(userProfile.getUniqueID());
    }

    /**
     * Called only from the fetch callback, after userProfile has been replaced, so every value
     * shown comes from the latest response.
     */
    private void updateUI() {
        Log.d("ActivityPublicProfile", "updateUI");
        pageScrollView.setVisibility(View.VISIBLE);
        SmartImageView imageV = (SmartImageView) this.findViewById(R.id.imageButton_profile);
        imageV.setImageUrl(userProfile.getPhotoURLString());

        // username
        String username = userProfile.getDisplayName();
        TextView name = (TextView) this.findViewById(R.id.textView_pp_username);
        name.setText(username);

        // age and location
        String ageLocationText = "";
        // Age is included only when it is positive and the profile allows showing it. Each part
        // adds ", " and the last two characters are cut afterwards. For example, age 30, city
        // "Lyon", empty state and country "France" build "30, Lyon, France, ", which becomes "30,
        // Lyon, France". With no parts the text stays empty and nothing is cut.
        if (userProfile.getAge() > 0 && userProfile.showAge()) {
            ageLocationText += userProfile.getAge() + ", ";
        }
        if (userProfile.getCity() != null && userProfile.getCity().length() > 0) {
            ageLocationText += userProfile.getCity() + ", ";
        }
        if (userProfile.getState() != null && userProfile.getState().length() > 0) {
            ageLocationText += userProfile.getState() + ", ";
        }
        if (userProfile.getCountry() != null && userProfile.getCountry().length() > 0) {
            ageLocationText += userProfile.getCountry() + ", ";
        }
        if (ageLocationText.length() > 0) {
            ageLocationText = ageLocationText.substring(0, ageLocationText.length() - 2);
        }
        TextView ageLocation = (TextView) this.findViewById(R.id.textView_pp_location);
        ageLocation.setText(ageLocationText);

        // biography
        TextView description = (TextView) this.findViewById(R.id.textView_pp_description);
        description.setText(userProfile.getBiography());

        ((TextView) this.findViewById(R.id.textView_post_count)).setText(userProfile.getPostsCount() + "");
        ((TextView) this.findViewById(R.id.textView_replies_count)).setText(userProfile.getConversationsCount() + "");
        ((TextView) this.findViewById(R.id.textView_following_count)).setText(userProfile.getFollowingCount() + "");
        ((TextView) this.findViewById(R.id.textView_followers_count)).setText(userProfile.getFollowersCount() + "");

        TextView socialCount = (TextView) this.findViewById(R.id.textView_social_link_count);
        // A count of zero leaves whatever text the view already had, so a reload that drops to
        // zero does not clear an earlier number.
        if (userProfile.getSocialNetworksCount() > 0) {
            socialCount.setText(userProfile.getSocialNetworksCount() + "");
        }

        Button blockButton = (Button) this.findViewById(R.id.button_setting);
        // The block/unblock settings button is hidden when the profile belongs to the signed-in
        // user.
        if (isCurrentUser()) {
            blockButton.setVisibility(View.INVISIBLE);
        } else {
            blockButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both views are null-checked, so the method does nothing for a view the layout lacks. It runs
     * after the relationship response and after a successful follow or unfollow.
     */
    private void updateFollowUnfollowState() {
        Log.d("ActivityPublicProfile", "updateFollowUnfollowState");
        TextView followingTextView = (TextView) this.findViewById(R.id.textView_following_status);
        TextView unfollowFollowTextView = (TextView) this.findViewById(R.id.textView_unfollow);
        if (isFollowing) {
            if (followingTextView != null) {
                followingTextView.setVisibility(View.VISIBLE);
            }
            if (unfollowFollowTextView != null) {
                unfollowFollowTextView.setText(this.getString(R.string.unfollow_text));
            }
        } else {
            if (followingTextView != null) {
                followingTextView.setVisibility(View.INVISIBLE);
            }
            if (unfollowFollowTextView != null) {
                unfollowFollowTextView.setText(this.getString(R.string.follow_text));
            }
        }
    }

    /**
     * The title bar's right button goes through onBackPressed, so it gets the same exit animation
     * as the system back key.
     */
    public void rightClick(View v) {
        this.onBackPressed();
    }

    /**
     * Passes the whole fetched profile as a Parcelable under "selected_user_profile", the same key
     * showFollowing and showFollowers use.
     */
    public void showPost(View v) {
        logFirebaseAnalyticsEvent("view_user_posts", null);
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("selected_user_profile", userProfile);
        i.putExtras(b);
        i.setClass(this, ActivityUserPost.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    public void showFollowing(View v) {
        logFirebaseAnalyticsEvent("view_user_following", null);
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("selected_user_profile", userProfile);
        i.putExtras(b);
        i.setClass(this, ActivityFollowing.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Unlike the other navigation handlers, this one sends only the user ID under
     * "selected_userID" and logs no analytics event.
     */
    public void showReplies(View v) {
        Intent i = new Intent();
        i.putExtra("selected_userID", userProfile.getUniqueID());
        i.setClass(this, ActivityUserConversations.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    public void showFollowers(View v) {
        logFirebaseAnalyticsEvent("view_user_followers", null);
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("selected_user_profile", userProfile);
        i.putExtras(b);
        i.setClass(this, ActivityFollower.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    public void showSocialNetworkLinks(View v) {
        logFirebaseAnalyticsEvent("view_user_socialnetworks", null);
        Intent i = new Intent();
        // Titles and entries go as two separate extras, so the receiving screen has to pair them
        // by position.
        i.putExtra("social_network_titles", userProfile.getSocialNetworkTitles());
        i.putExtra("social_network_values", userProfile.getsocialNetworkEntries());
        i.setClass(this, ActivityProfileSocialNetworks.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Anchors the popup at the tapped view. The block/unblock title is fixed from isBlocking when
     * the popup is built; a later change to the flag shows only in the next popup.
     */
    public void blockUser(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.menu_block_setting);
        MenuItem item = popupMenu.getMenu().findItem(R.id.item_blockunblock_user);
        if (isBlocking) {
            item.setTitle(this.getString(R.string.option_unblock_user_text));
        } else {
            item.setTitle(this.getString(R.string.option_block_user_text));
        }
        popupMenu.show();
    }

    /**
     * The overlay loads the larger 640 image URL, while the page itself shows the regular photo
     * URL.
     */
    public void onClickLoadFullscreen(View v) {
        this.findViewById(R.id.layout_large_pic).setVisibility(View.VISIBLE);
        SmartImageView bigProfilePic = (SmartImageView) this.findViewById(R.id.imageButton_profile_big);
        bigProfilePic.setImageUrl(userProfile.getPhoto640URLString());
    }

    public void onClickDismissFullscreen(View v) {
        // GONE, rather than INVISIBLE, takes the overlay out of the layout entirely.
        this.findViewById(R.id.layout_large_pic).setVisibility(View.GONE);
    }

    /**
     * When isFollowing is true this unfollows; otherwise it follows. The follow path checks
     * isBlocked before the profile gate, while the unfollow path does not check it. Inactive
     * accounts get a dialog, and any other non-active status opens sign-up/login.
     */
    public void followUnfollowUser(View v) {
        Log.d("ActivityPublicProfile", "followUnfollowUser");
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            if (isFollowing) {
                UserProfile user = UserAccountEngine.userInfo;
                if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                    if (user.getAge() <= 0) {
                        this.showCompleteProfileAgeAlert();
                    } else {
                        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
                            loadingView.setVisibility(View.VISIBLE);
                            loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
                            if (unfollowUserCallback == null) {
                                unfollowUserCallback = new SocialWebServiceManagerCallback() {

                                    @Override
                                    public void requestComplete(Object obj, String reqType) {
                                        // The entry is removed by the reqType the manager reports,
                                        // before the type is checked.
                                        requestsPerformed.remove(reqType);
                                        if (reqType.equalsIgnoreCase("unfollowUserWithID")) {
                                            loadingView.setVisibility(View.INVISIBLE);
                                            if (obj != null) {
                                                UserProfile profile = (UserProfile) obj;
                                                isFollowing = false;
                                                UserProfile currentUser = UserAccountEngine.userInfo;
                                                int followingCount = currentUser.getFollowingCount();
                                                // Only the signed-in user's cached following count
                                                // is adjusted, for example 12 becomes 11. The viewed
                                                // profile's follower count on screen stays as
                                                // fetched, because updateUI is not called.
                                                currentUser.setFollowingCount(followingCount - 1);
                                                updateFollowUnfollowState();
                                            }
                                        }
                                    }

                                    @Override
                                    public void requestFailed(Object obj, String reqType) {
                                        requestsPerformed.remove(reqType);
                                        if (reqType.equalsIgnoreCase("unfollowUserWithID")) {
                                            loadingView.setVisibility(View.INVISIBLE);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPublicProfile.this);
                                            String text = ActivityPublicProfile.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
                                            builder.setMessage(text);
                                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    }

                                };
                            }
                            // Uses the fetched profile's unique ID, not userID, so this needs
                            // userProfile to be loaded.
                            PerformNetworkRequest request = SocialWebServiceManager.unfollowUserWithID(userProfile.getUniqueID(), unfollowUserCallback);
                            // This key must equal the reqType the callback tests for, or the entry
                            // would stay in the map and the overlay would stay up.
                            requestsPerformed.put("unfollowUserWithID", request);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            String text = this.getString(R.string.no_internet_text);
                            builder.setMessage(text);
                            builder.setPositiveButton(this.getString(R.string.button_ok), null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                } else {
                    this.showCompleteProfileAlert();
                }
            } else {
                // The follow event is logged before the blocked and profile checks, so it is
                // recorded even when no request is sent.
                logFirebaseAnalyticsEvent("follow_user", null);
                if (isBlocked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(this.getString(R.string.blocked_by_user_text));
                    builder.setPositiveButton(R.string.dialog_delete_OK, null);
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    UserProfile user = UserAccountEngine.userInfo;
                    if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                        if (user.getAge() <= 0) {
                            this.showCompleteProfileAgeAlert();
                        } else {
                            if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
                                loadingView.setVisibility(View.VISIBLE);
                                // The overlay text differs from unfollow's generic "please wait"
                                // message.
                                loadingTextView.setText(this.getString(R.string.following_small_text));
                                if (followUserCallback == null) {
                                    followUserCallback = new SocialWebServiceManagerCallback() {

                                        @Override
                                        public void requestComplete(Object obj, String reqType) {
                                            requestsPerformed.remove(reqType);
                                            if (reqType.equalsIgnoreCase("followUserWithID")) {
                                                loadingView.setVisibility(View.INVISIBLE);
                                                if (obj != null) {
                                                    UserProfile profile = (UserProfile) obj;
                                                    isFollowing = true;
                                                    UserProfile currentUser = UserAccountEngine.userInfo;
                                                    int followingCount = currentUser.getFollowingCount();
                                                    // Increments the signed-in user's cached following
                                                    // count, for example from 12 to 13, without
                                                    // refetching anything.
                                                    currentUser.setFollowingCount(followingCount + 1);
                                                    updateFollowUnfollowState();
                                                }
                                            }
                                        }

                                        @Override
                                        public void requestFailed(Object obj, String reqType) {
                                            requestsPerformed.remove(reqType);
                                            if (reqType.equalsIgnoreCase("followUserWithID")) {
                                                loadingView.setVisibility(View.INVISIBLE);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPublicProfile.this);
                                                String text = ActivityPublicProfile.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
                                                builder.setMessage(text);
                                                builder.setPositiveButton(R.string.dialog_delete_OK, null);
                                                AlertDialog dialog = builder.create();
                                                dialog.show();
                                            }
                                        }

                                    };
                                }
                                PerformNetworkRequest request = SocialWebServiceManager.followUserWithID(userProfile.getUniqueID(), followUserCallback);
                                requestsPerformed.put("followUserWithID", request);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                String text = this.getString(R.string.no_internet_text);
                                builder.setMessage(text);
                                builder.setPositiveButton(this.getString(R.string.button_ok), null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    } else {
                        this.showCompleteProfileAlert();
                    }
                }
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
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
            overridePendingTransition(R.anim.present_in, R.anim.present_out);
        }
    }

    /**
     * Offline, the overlay is never shown and only the no-internet dialog appears, so the page
     * stays invisible until a later resume succeeds.
     */
    private void fetchUserInfoForProfile() {
        Log.d("ActivityPublicProfile", "fetchUserInfoForProfile");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(this.getString(R.string.loading_text));
            if (fetchUserInfoWithIDCallback == null) {
                fetchUserInfoWithIDCallback = new SocialWebServiceManagerCallback() {

                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("fetchUserProfileWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            // A null result hides the overlay but leaves the page hidden and any
                            // earlier profile in place.
                            if (obj != null) {
                                userProfile = (UserProfile) obj;
                                updateUI();
                            }
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("fetchUserProfileWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPublicProfile.this);
                            // Every failure path in this class shows the same generic error string
                            // with a single OK button.
                            String text = ActivityPublicProfile.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                };
            }
            PerformNetworkRequest request = SocialWebServiceManager.fetchUserProfileWithID(userID, fetchUserInfoWithIDCallback);
            requestsPerformed.put("fetchUserProfileWithID", request);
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
     * Needs a signed-in user, which onResume checks. It sends userID, not the fetched profile's
     * ID, so it can run before or alongside the profile fetch.
     */
    private void getRelationshipWithUser() {
        Log.d("ActivityPublicProfile", "getRelationshipWithUser");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(this.getString(R.string.loading_text));
            if (getRelationshipCallback == null) {
                getRelationshipCallback = new SocialWebServiceManagerCallback() {

                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("getRelationshipWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            if (obj != null) {
                                Map<Object, Object> relationshipRes = (Map<Object, Object>) obj;
                                if (relationshipRes != null) {
                                    // Each of the three keys must be present, because toString is
                                    // called on the looked-up value. Boolean.valueOf returns true
                                    // only for "true" (ignoring case), so a value like "1" is read
                                    // as false.
                                    isFollowing = Boolean.valueOf(relationshipRes.get("following").toString());
                                    isBlocking = Boolean.valueOf(relationshipRes.get("blocking").toString());
                                    isBlocked = Boolean.valueOf(relationshipRes.get("blocked").toString());
                                }
                                // Only the follow label is refreshed here; the new isBlocking
                                // value shows up when the options menu or popup is next built.
                                updateFollowUnfollowState();
                            }
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("getRelationshipWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPublicProfile.this);
                            String text = ActivityPublicProfile.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                };
            }
            PerformNetworkRequest request = SocialWebServiceManager.getRelationshipWithID(userID, getRelationshipCallback);
            requestsPerformed.put("getRelationshipWithID", request);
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
     * Runs only from onMenuItemClick when isBlocking is true and the profile gate has passed.
     */
    private void unblockUserWithID() {
        Log.d("ActivityPublicProfile", "unblockUserWithID");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
            if (unblockUserCallback == null) {
                unblockUserCallback = new SocialWebServiceManagerCallback() {

                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("unblockUserWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            if (obj != null) {
                                // invalidateOptionsMenu makes onCreateOptionsMenu run again so the
                                // item reads "block" once more.
                                isBlocking = false;
                                invalidateOptionsMenu();
                            }
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("unblockUserWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPublicProfile.this);
                            String text = ActivityPublicProfile.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                };
            }
            PerformNetworkRequest request = SocialWebServiceManager.unblockUserWithID(userID, unblockUserCallback);
            requestsPerformed.put("unblockUserWithID", request);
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
     * The block event is logged before the internet check, so it is recorded even when offline.
     */
    private void blockUserWithID() {
        logFirebaseAnalyticsEvent("block_follower", null);
        Log.d("ActivityPublicProfile", "blockUserWithID");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
            if (blockUserCallback == null) {
                blockUserCallback = new SocialWebServiceManagerCallback() {

                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("blockUserWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            if (obj != null) {
                                // Sets the flag the menu title reads, then rebuilds the options
                                // menu so it offers unblock.
                                isBlocking = true;
                                invalidateOptionsMenu();
                            }
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("blockUserWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPublicProfile.this);
                            String text = ActivityPublicProfile.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                };
            }
            PerformNetworkRequest request = SocialWebServiceManager.blockUserWithID(userID, blockUserCallback);
            requestsPerformed.put("blockUserWithID", request);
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
     * A null bundle logs the event with no parameters. This needs firebaseAnalyticsInstance, which
     * is set at the start of onCreate.
     */
    public void logFirebaseAnalyticsEvent(String eventName, Bundle eventBundle) {
        firebaseAnalyticsInstance.logEvent(eventName, eventBundle);
    }

}
