/*
 * Shows the list of profiles a user follows, fetched from the social web service on every resume,
 * and lets the signed-in owner unfollow entries. onCreate takes the profile from the intent, or
 * falls back to the signed-in account, and binds ProfileAdapter to followingProfiles.
 * getFollowingForUser and unfollowUser each register their pending request in requestsPerformed
 * under a request-type key, and their callbacks remove that key on success or failure. onPause
 * cancels whatever is still registered. The isEditing flag, toggled by rightClick, decides in
 * getView whether unfollow buttons show, and every list change ends in iterateFollowingList to
 * redraw the rows.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityFollowing extends SuperActivity {
    /**
     * Profile whose follows are listed: the "selected_user_profile" extra, or
     * UserAccountEngine.userInfo when that extra is absent or null.
     */
    private UserProfile userProfile;
    /**
     * Backing list read directly by the adapter; it is replaced wholesale by a successful fetch
     * and shrinks by one entry on a successful unfollow.
     */
    private ArrayList<UserProfile> followingProfiles;
    private ListView profileListView;
    private ProfileAdapter adapter;
    private boolean isEditing;
    private TextView loadingTextView;
    private View loadingView;
    /**
     * Row last tapped or long-pressed while the owner's list is shown.
     */
    private View currentlySelectedView;
    /**
     * Keyed by request-type string; because each put uses a fixed key, a second request of the
     * same type replaces the earlier entry, so onPause cancels only the latest request of each
     * type.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;

    /* (non-Javadoc)
     * @see com.solberix.tracker.activity.SuperActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_following_profiles);

        // Created before onResume can start any request that writes into it.
        requestsPerformed = new HashMap<String, PerformNetworkRequest>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userProfile = extras.getParcelable("selected_user_profile");
        }

        if (userProfile == null) {
            userProfile = UserAccountEngine.userInfo;
        }

        isEditing = false;
        followingProfiles = new ArrayList<UserProfile>();

        adapter = new ProfileAdapter();
        profileListView = (ListView) findViewById(R.id.listview_following_page);
        profileListView.setAdapter(adapter);

        Button editButton = (Button) findViewById(R.id.button_right_item);

        // The edit button is offered only when the listed profile belongs to the signed-in
        // account; INVISIBLE rather than GONE keeps its space in the title bar.
        if (isCurrentUser()) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.INVISIBLE);
        }

        loadingView = findViewById(R.id.layout_loading);
        // The overlay consumes every touch, so rows beneath it cannot be tapped while a request is
        // running.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);

        loadingTextView = (TextView) findViewById(R.id.textView_loading);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        applySkin();

        // Refetching on each resume keeps the list current after returning from another screen,
        // such as a public profile opened from a row.
        getFollowingForUser();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // The map's values are copied into the ArrayList that cancelNetworkRequest takes; the map
        // itself is left as it is.
        if (requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }
    }

    /* (non-Javadoc)
     * @see com.solberix.tracker.activity.SuperActivity#applySkin()
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_following_titlebar);
        setBackgroundById(R.id.button_following_cancel);
        setBackgroundById(R.id.button_right_item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The pop animations pair with the present animations that loadUserInfo uses when opening
        // a profile.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    private void getFollowingForUser() {
        Log.d("ActivityFollowing", "getFollowingForUser");

        // When offline, no request is sent and only an alert is shown, leaving the current list as
        // it was.
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.loading_text));

            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

                @Override
                public void requestComplete(Object response, String reqType) {
                    // Removing the key first keeps the map limited to requests that are still
                    // pending, whatever the outcome.
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("getFollowingForUserWithID")) {
                        loadingView.setVisibility(View.INVISIBLE);
                        // A null response hides the overlay but keeps the previous list.
                        if (response != null) {
                            ArrayList<UserProfile> userProfiles = (ArrayList<UserProfile>) response;
                            // Clearing and refilling the same list object keeps the adapter
                            // reading the list it was built over.
                            followingProfiles.clear();
                            followingProfiles.addAll(userProfiles);
                            iterateFollowingList();
                        }
                    }
                }

                @Override
                public void requestFailed(Object failObj, String reqType) {
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("getFollowingForUserWithID")) {
                        loadingView.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFollowing.this);
                        String dialogMessage = getString(R.string.social_activity_backup_custom_dialog_there_was);
                        builder.setMessage(dialogMessage);
                        builder.setPositiveButton(R.string.dialog_delete_OK, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            };

            // The key stored here must equal the reqType string the callbacks compare against.
            PerformNetworkRequest request = SocialWebServiceManager.getFollowingForUserWithID(userProfile.getUniqueID(), callback);
            requestsPerformed.put("getFollowingForUserWithID", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFollowing.this);
            String dialogMessage = getString(R.string.no_internet_text);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private boolean isCurrentUser() {
        // Returns false when no profile is set; otherwise the signed-in account decides by unique
        // ID.
        return (userProfile != null) ? UserAccountEngine.isCurrentUser(userProfile.getUniqueID()) : false;
    }

    private void iterateFollowingList() {
        adapter.notifyDataSetChanged();
    }

    private void loadProfile(View v) {
    }

    private void unfollowUser(final View selectedView) {
        Log.d("ActivityFollowing", "unfollowUser");

        // The button's tag is the row position set in getView, boxed as an Integer, so toString
        // and valueOf turn it back into an index.
        int profileIndex = Integer.valueOf(selectedView.getTag().toString());

        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.progress_bar_please_wait));

            // The profile is captured before sending, so the request carries the ID of the row as
            // it was when tapped.
            final UserProfile userToBeUnfollowed = followingProfiles.get(profileIndex);

            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

                @Override
                public void requestComplete(Object response, String reqType) {
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("unfollowUserWithID")) {
                        loadingView.setVisibility(View.INVISIBLE);
                        if (response != null) {
                            UserProfile unfollowedProfile = (UserProfile) response;

                            // The position is read again from the button tag when the response
                            // arrives, and that entry is removed by index.
                            int profileIndex = Integer.valueOf(selectedView.getTag().toString());
                            followingProfiles.remove(profileIndex);

                            Button rightButton = (Button) findViewById(R.id.button_right_item);

                            // A successful unfollow leaves edit mode and resets the label; the
                            // redraw that follows then hides every unfollow button.
                            isEditing = false;
                            rightButton.setText(getString(R.string.button_edit));

                            // The signed-in account's cached follow count is adjusted locally
                            // without a refetch, for example from 12 to 11.
                            UserProfile currentUser = UserAccountEngine.userInfo;
                            int followingCount = currentUser.getFollowingCount();
                            currentUser.setFollowingCount(followingCount - 1);

                            iterateFollowingList();
                        }
                    }
                }

                @Override
                public void requestFailed(Object failObj, String reqType) {
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("unfollowUserWithID")) {
                        loadingView.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFollowing.this);
                        String dialogMessage = getString(R.string.social_activity_backup_custom_dialog_there_was);
                        builder.setMessage(dialogMessage);
                        builder.setPositiveButton(R.string.dialog_delete_OK, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            };

            PerformNetworkRequest request = SocialWebServiceManager.unfollowUserWithID(userToBeUnfollowed.getUniqueID(), callback);
            requestsPerformed.put("unfollowUserWithID", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFollowing.this);
            String dialogMessage = getString(R.string.no_internet_text);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // click functions
    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * Toggles edit mode; the label names the action the next tap will perform.
     */
    public void rightClick(View v) {
        Button rightButton = (Button) findViewById(R.id.button_right_item);

        if (isEditing) {
            isEditing = false;
            rightButton.setText(getString(R.string.button_edit));
        } else {
            isEditing = true;
            rightButton.setText(getString(R.string.button_done));
        }

        rightButton.invalidate();
        // Redraws the rows so every visible unfollow button follows the new isEditing value.
        iterateFollowingList();
    }

    private void loadUserInfo(View v) {
        // The tag is the UserProfile that getView set on the image or on the row; only its unique
        // ID is passed on, as the "selected_user" extra.
        UserProfile user = (UserProfile) v.getTag();
        Intent intent = new Intent();
        intent.putExtra("selected_user", user.getUniqueID());
        intent.setClass(ActivityFollowing.this, ActivityPublicProfile.class);
        startActivity(intent);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    public class ProfileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return followingProfiles.size();
        }

        @Override
        public Object getItem(int position) {
            return followingProfiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.d("ActivityFollowing", "getView");

            View rowView = convertView;

            // A recycled row is reused only if it carries a tag; rows tagged with a null profile
            // are inflated again.
            if (rowView == null || rowView.getTag() == null) {
                LayoutInflater inflater = LayoutInflater.from(ActivityFollowing.this);
                rowView = inflater.inflate(R.layout.list_following_item, null);
            }

            UserProfile profile = followingProfiles.get(position);

            // For a null entry, the row's child views keep whatever they last showed.
            if (profile != null) {

                SmartImageView imageV = ((SmartImageView) rowView.findViewById(R.id.imageButton_profile));
                imageV.setImageUrl(profile.getPhotoURLString());
                imageV.setTag(profile);
                imageV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadUserInfo(v);
                    }
                });

                TextView nameTextView = (TextView) rowView.findViewById(R.id.textView_username);
                nameTextView.setText(profile.getDisplayName());

                Button unfollowButton = (Button) rowView.findViewById(R.id.button_unfollow);
                // The position is stored so unfollowUser can find the profile.
                unfollowButton.setTag(position);
                // The button shows only in edit mode, and never for the one profile matched by
                // these two fixed name strings.
                if (isEditing) {
                    if (profile.getFirstName().equalsIgnoreCase("PT") && profile.getLastName().equalsIgnoreCase("Announcements")) {
                        unfollowButton.setVisibility(View.INVISIBLE);
                    } else {
                        unfollowButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    unfollowButton.setVisibility(View.INVISIBLE);
                }

                unfollowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unfollowUser(v);
                    }
                });
                unfollowButton.invalidate();
            }

            // The row tag serves loadUserInfo and the long-press check, and it also lets the row
            // be reused by a later getView call.
            rowView.setTag(profile);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For the owner, a tap on a row whose unfollow button is showing only hides
                    // that button (GONE); a second tap then opens the profile.
                    if (isCurrentUser()) {
                        currentlySelectedView = v;
                        Button unfollowButton = (Button) currentlySelectedView.findViewById(R.id.button_unfollow);
                        if (unfollowButton.getVisibility() == View.VISIBLE) {
                            unfollowButton.setVisibility(View.GONE);
                        } else {
                            loadUserInfo(v);
                        }
                    } else {
                        loadUserInfo(v);
                    }
                }
            });

            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // For the owner, a long press reveals this row's unfollow button even outside
                    // edit mode; it stays hidden only for the fixed-name profile, and a null tag
                    // still reveals it.
                    if (isCurrentUser()) {
                        currentlySelectedView = v;
                        UserProfile user = (UserProfile) currentlySelectedView.getTag();
                        if (user == null || (user.getFirstName().equalsIgnoreCase("PT") && user.getLastName().equalsIgnoreCase("Announcements")) == false) {
                            Button unfollowButton = (Button) currentlySelectedView.findViewById(R.id.button_unfollow);
                            unfollowButton.setVisibility(View.VISIBLE);
                        }
                    }
                    // On the owner's list the long press is consumed, so no click follows on
                    // release; otherwise the normal click handling still runs.
                    return isCurrentUser();
                }
            });

            return rowView;
        }
    }
}
