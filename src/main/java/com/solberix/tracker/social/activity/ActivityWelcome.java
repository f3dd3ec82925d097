/*
 * Shows the social group categories, each with its groups and a follow or unfollow button per
 * group, and lets the user follow groups before moving on. onCreate sets up the list, a
 * touch-blocking loading overlay and two error dialogs, then starts one fetch per category
 * returned by SocialEngine.getGroupCategory(). Each fetch callback stores that category's groups
 * in groupData and counts itself in isFinalData; the adapter is refreshed only once every category
 * has answered. The adapter's getView fills each category row through iterateMyGroupsForCategory,
 * whose buttons start follow or unfollow requests that flip the button text and adjust
 * groupsFollowedCount. Requests still in flight are kept in requestsPerformed so onPause can
 * cancel them, and clickRightItem uses groupsFollowedCount to choose between ActivityCongrats and
 * going back.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.SocialEngine;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityWelcome extends SuperActivity {

    /**
     * Request keys: each one is stored as the key in requestsPerformed, and a callback acts only
     * when the reqType it receives equals its key, ignoring case.
     */
    private static final String FETCH_GROUPS_WITH_CATEGORY_KEY = "fetchGroupsWithCategoryID";
    private static final String FOLLOW_GROUP_KEY = "followGroupWithID";
    private static final String UNFOLLOW_GROUP_KEY = "unfollowGroupWithID";

    private CategoryAdapter categoryAdapter;
    private ListView categoryListView;

    private View loadingView;
    /**
     * Groups per category, keyed by category name rather than ID, so two categories with the same
     * name would share one entry.
     */
    private Map<String, ArrayList<SocialGroup>> groupData;
    private int isFinalData;
    private AlertDialog requestFailedDialog, noInternetDialog;
    /**
     * In-flight requests by key; put replaces any earlier request stored under the same key, so
     * the map holds at most one request per key.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;

    private TextView loadingTextView;
    /**
     * Stays 0 when SocialEngine.getMyGroups() is null in onCreate; follow and unfollow successes
     * raise and lower it.
     */
    private int groupsFollowedCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The maps and the completion counter must exist before getGroupData runs at the end of
        // this method, because the callbacks write into them.
        this.requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        this.groupData = new HashMap<String, ArrayList<SocialGroup>>();
        this.isFinalData = 0;
        if(SocialEngine.getMyGroups() != null) {
            this.groupsFollowedCount = SocialEngine.getMyGroups().size();
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        //Header
        View headerView = inflater.inflate(R.layout.item_welcome_header, null);
        this.categoryAdapter = new CategoryAdapter();
        this.categoryListView = (ListView) this.findViewById(R.id.listview_welcome);
        categoryListView.addHeaderView(headerView);
        this.categoryListView.setAdapter(this.categoryAdapter);

        // Loading Screen
        this.loadingView = this.findViewById(R.id.layout_loading);
        // Returning true consumes every touch, so while the overlay is visible the list beneath it
        // cannot be tapped.
        this.loadingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        this.loadingView.setVisibility(View.INVISIBLE);
        this.loadingTextView = (TextView) this.findViewById(R.id.textView_loading);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.social_activity_backup_custom_dialog_there_was));
        builder.setPositiveButton(R.string.dialog_delete_OK, null);
        this.requestFailedDialog = builder.create();
        // Build no internet dialog
        AlertDialog.Builder noInternetbuilder = new AlertDialog.Builder(this);
        noInternetbuilder.setMessage(getString(R.string.no_internet_text));
        noInternetbuilder.setPositiveButton(getString(R.string.button_ok), null);
        this.noInternetDialog = noInternetbuilder.create();

        // Fetch the groups of every category
        getGroupData();
    }

    @Override
    public void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the pending requests into a list, since the cancel call takes an ArrayList rather
        // than the map's values view.
        if (this.requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(this.requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }

    }

    @Override
    protected void applySkin() {
        // skinName and setBackgroundById come from SuperActivity; this reapplies the current skin
        // to the title bar and its right button on every resume.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        this.setBackgroundById(R.id.layout_welcome_titlebar);
        this.setBackgroundById(R.id.button_welcome_right_item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A 0 enter animation with dismiss_out means only the closing screen animates.
        overridePendingTransition(0, R.anim.dismiss_out);
    }

    public void clickRightItem(View v) {
        // With at least one followed group the user goes on to ActivityCongrats and this screen is
        // finished, so back does not return here; otherwise this behaves like the back key.
        if(this.groupsFollowedCount > 0) {
            Intent i = new Intent(this, ActivityCongrats.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
            this.finish();
        }else {
            onBackPressed();
        }
    }

    private void getGroupsOfCategory(SocialGroupCategory selectedCategory) {
        // Without a connection no request is made and only the no-internet dialog is shown; the
        // completion counter is not touched.
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            this.loadingView.setVisibility(View.VISIBLE);
            this.loadingTextView.setText(getString(R.string.loading_text));

            // The final copy lets the callback store the result under the name of the category
            // this fetch was made for, whatever order the replies arrive in.
            final SocialGroupCategory category = selectedCategory;
            try {
                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase(FETCH_GROUPS_WITH_CATEGORY_KEY)) {
                            ArrayList<SocialGroup> categoryGroups = (ArrayList<SocialGroup>) obj;
                            groupData.put(category.getName(), categoryGroups);
                            // Counts category fetches that have completed. The adapter refreshes
                            // only once this count reaches the number of categories, so all
                            // category rows appear together. A failed fetch increments it too,
                            // so a failure does not stop the list from refreshing.
                            isFinalData++;
                            // Example with two categories: the first reply takes isFinalData to 1,
                            // which is below 2, so nothing refreshes; the second takes it to 2 and
                            // the list redraws with both.
                            ArrayList<SocialGroupCategory> socialCategories = SocialEngine.getGroupCategory();
                            if (socialCategories != null) {
                                if (isFinalData >= socialCategories.size()) {
                                    categoryAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase(FETCH_GROUPS_WITH_CATEGORY_KEY)) {
                            isFinalData++;
                            ArrayList<SocialGroupCategory> socialCategories = SocialEngine.getGroupCategory();
                            if (socialCategories != null && isFinalData >= socialCategories.size()) {
                                categoryAdapter.notifyDataSetChanged();
                            }
                            // Any single failed category fetch hides the overlay and shows the
                            // failure dialog, even while other fetches are still pending.
                            loadingView.setVisibility(View.INVISIBLE);
                            showFailedRequestDialog();
                        }
                    }
                };
                PerformNetworkRequest request = SocialWebServiceManager.fetchGroupsWithCategoryID(category.getUniqueID(), callback);
                // Every category fetch is stored under the same key, so each put replaces the
                // request stored by the previous call in the loop.
                this.requestsPerformed.put(FETCH_GROUPS_WITH_CATEGORY_KEY, request);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If building the request throws, the overlay is hidden and nothing is added to
                // requestsPerformed.
                this.loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            this.showNoInternetDialog();
        }
    }

    private void requestToFollowGroup(View v) {
        // The event is logged before the connectivity check, so it is recorded even when the
        // request is never sent.
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("join_group", null);
        // The button and its tag come from iterateMyGroupsForCategory, which stores the
        // SocialGroup on the button; the final button is captured so the callback updates the same
        // view.
        final Button followUnfollow = (Button) v;
        SocialGroup group = (SocialGroup) v.getTag();
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            this.loadingView.setVisibility(View.VISIBLE);
            this.loadingTextView.setText(getString(R.string.following_group_progress));

            try {

                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase(FOLLOW_GROUP_KEY)) {
                            loadingView.setVisibility(View.INVISIBLE);
                            // After a success the button reads as unfollow, so its next click goes
                            // to requestToUnfollowGroup, because the click handler chooses by
                            // button text.
                            groupsFollowedCount++;

                            followUnfollow.setText(getString(R.string.unfollow_text));
                            followUnfollow.invalidate();
                            SocialEngine.getMyGroupsList();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase(FOLLOW_GROUP_KEY)) {
                            loadingView.setVisibility(View.INVISIBLE);
                            // On failure the button text and groupsFollowedCount are left
                            // unchanged.
                            showFailedRequestDialog();
                        }
                    }
                };
                PerformNetworkRequest request = SocialWebServiceManager.followGroupWithID(group.getUniqueID(), callback);
                this.requestsPerformed.put(FOLLOW_GROUP_KEY, request);

            } catch (UnsupportedEncodingException e) {
                this.loadingView.setVisibility(View.INVISIBLE);

            }
        } else {
            this.showNoInternetDialog();
        }
    }

    private void requestToUnfollowGroup(View v) {
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Mirrors requestToFollowGroup, but logs unjoin_group, lowers groupsFollowedCount on
        // success and sets the button back to the follow text.
        mFirebaseAnalytics.logEvent("unjoin_group", null);
        final Button followUnfollow = (Button) v;

        SocialGroup group = (SocialGroup) v.getTag();
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            this.loadingView.setVisibility(View.VISIBLE);
            this.loadingTextView.setText(getString(R.string.unfollowing_group_progress));

            try {

                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase(UNFOLLOW_GROUP_KEY)) {
                            loadingView.setVisibility(View.INVISIBLE);
                            groupsFollowedCount--;
                            followUnfollow.setText(getString(R.string.follow_text));
                            followUnfollow.invalidate();
                            SocialEngine.getMyGroupsList();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase(UNFOLLOW_GROUP_KEY)) {
                            loadingView.setVisibility(View.INVISIBLE);
                            showFailedRequestDialog();

                        }
                    }
                };
                PerformNetworkRequest request = SocialWebServiceManager.unfollowGroupWithID(group.getUniqueID(), callback);
                this.requestsPerformed.put(UNFOLLOW_GROUP_KEY, request);

            } catch (UnsupportedEncodingException e) {
                this.loadingView.setVisibility(View.INVISIBLE);

            }
        } else {
            this.showNoInternetDialog();
        }
    }

    private void showFailedRequestDialog() {
        if (this.requestFailedDialog != null && this != null) {
            // Showing only when not already visible means several failures in a row, such as many
            // category fetches failing, leave a single dialog on screen; exceptions from show()
            // are ignored.
            if (!this.requestFailedDialog.isShowing()) {
                try {
                    this.requestFailedDialog.show();
                } catch (Exception e) {
                    //Do nothing for now
                }
            }
        }
    }

    /**
     * Same show-once guard as showFailedRequestDialog, applied to the no-internet dialog.
     */
    private void showNoInternetDialog() {
        if (this.noInternetDialog != null) {
            if (!this.noInternetDialog.isShowing()) {
                try {
                    this.noInternetDialog.show();
                } catch (Exception e) {
                    //Do nothing for now
                }
            }
        }
    }

    private void getGroupData() {
        // Starts one fetch per category in list order; with a null category list no fetch starts,
        // and the list stays empty because getCount returns 0.
        this.groupData.clear();
        ArrayList<SocialGroupCategory> socialCategories = SocialEngine.getGroupCategory();
        if (socialCategories != null) {
            for (int i = 0; i < socialCategories.size(); i++) {
                SocialGroupCategory category = socialCategories.get(i);
                getGroupsOfCategory(category);
            }
        }
    }

    /**
     * Rebuilds the group rows inside one category row from groupData, giving each group a name, a
     * follow or unfollow button and a separator.
     */
    private void iterateMyGroupsForCategory(SocialGroupCategory category, View currentView) {
        // With nothing fetched yet, or no stored groups for this category, the container is left
        // empty.
        ((LinearLayout) currentView.findViewById(R.id.layout_for_inflate_static_groups)).removeAllViews();
        // The container is cleared before this check so a recycled row view never keeps group rows
        // from the category it showed before.
        if (category != null && this.groupData.size() > 0) {
            ArrayList<SocialGroup> categoryGroups = this.groupData.get(category.getName());
            if (categoryGroups != null) {
                if (categoryGroups.size() > 0) {

                    LinearLayout layoutForInflateStatic = (LinearLayout) currentView.findViewById(R.id.layout_for_inflate_static_groups);

                    LayoutInflater inflaterStatic = getLayoutInflater();
                    View rowView, separatorView = null;
                    SocialGroup g;

                    //Setting mainStatic on layoutForInflateStatic
                    LinearLayout mainStatic = new LinearLayout(this);
                    mainStatic.setOrientation(LinearLayout.VERTICAL);
                    mainStatic.removeAllViews();
                    layoutForInflateStatic.removeAllViews();
                    layoutForInflateStatic.addView(mainStatic);

                    for (int i = 0; i < categoryGroups.size(); i++) {
                        g = categoryGroups.get(i);
                        rowView = inflaterStatic.inflate(R.layout.list_item_welcome_group, null, true);
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Do nothing for now
                            }
                        });
                        rowView.setTag(g);
                        separatorView = inflaterStatic.inflate(R.layout.separator_line_override, null, true);
                        TextView groupNameTextView = (TextView) rowView.findViewById(R.id.textview_welcome_groupname);
                        groupNameTextView.setText(g.getName());

                        final Button followUnfollow = ((Button) rowView.findViewById(R.id.button_welcome_follow));

                        // The starting label comes from SocialEngine.hasJoinedGroupWithID; after
                        // that, the label alone decides which request a click sends.
                        if(SocialEngine.hasJoinedGroupWithID(g.getUniqueID())) {
                            followUnfollow.setText(getString(R.string.unfollow_text));
                        }else {
                            followUnfollow.setText(getString(R.string.follow_text));
                        }
                        followUnfollow.setTag(g);
                        followUnfollow.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Compares the visible text with the unfollow string, ignoring
                                // case, so the label doubles as the follow state.
                                if(followUnfollow.getText().toString().equalsIgnoreCase(getString(R.string.unfollow_text))) {
                                    requestToUnfollowGroup(v);
                                }else {
                                    requestToFollowGroup(v);
                                }
                            }
                        });
                        // Each group adds a row and a separator; for three groups that is six
                        // views, and removing the last separator below leaves five.
                        mainStatic.addView(rowView);
                        mainStatic.addView(separatorView);

                    }

                    // No separator after the last row
                    mainStatic.removeView(separatorView);
                }
            }
        }
    }

    /**
     * Adapter over the category list read fresh from SocialEngine.getGroupCategory() on every
     * call, so its size follows whatever that list holds at the time.
     */
    public class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            ArrayList<SocialGroupCategory> socialCategories = SocialEngine.getGroupCategory();
            // A null category list yields an empty adapter rather than an error.
            return socialCategories != null ? socialCategories.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            ArrayList<SocialGroupCategory> socialCategories = SocialEngine.getGroupCategory();
            SocialGroupCategory category = socialCategories.get(position);
            return category;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same ID, 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View currentRowView = convertView;

            // Reuses a recycled row when the ListView passes one; iterateMyGroupsForCategory
            // clears its old group rows.
            if (currentRowView == null) {
                LayoutInflater inflater = LayoutInflater.from(ActivityWelcome.this);
                currentRowView = inflater.inflate(R.layout.list_item_welcome_category, null);
            }

            SocialGroupCategory category = (SocialGroupCategory) this.getItem(position);
            if (category != null) {
                // Rows stay invisible until at least one category's groups are stored, and the
                // first filled row hides the loading overlay; a category with no stored groups
                // still shows its name with an empty group area.
                if (groupData.size() > 0) {
                    currentRowView.setVisibility(View.VISIBLE);
                    TextView categoryNameTextView = (TextView) currentRowView.findViewById(R.id.textView_category_name);
                    categoryNameTextView.setText(category.getName());
                    iterateMyGroupsForCategory(category, currentRowView);
                    loadingView.setVisibility(View.INVISIBLE);
                }else {
                    currentRowView.setVisibility(View.INVISIBLE);
                }
            }

            // The row's position is stored as its tag; its click handler does nothing, and its
            // long-click handler returns false, so the long click is not consumed.
            currentRowView.setTag(position);
            currentRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // for now do nothing
                }
            });
            currentRowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            return currentRowView;
        }
    }

}
