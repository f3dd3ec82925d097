/*
 * Shows one social group's posts as a paged list, and lets the user follow, unfollow, block or
 * unblock the group, add a post, search it, or open a post, an author profile or a link. The group
 * arrives as a parcelable in the launching intent. fetchPostsOfGroup loads pages keyed by
 * lastDate, and postAdapter appends a loading row whose drawing starts the next page. Each network
 * call goes through SocialWebServiceManager with a callback, and the live request is kept in
 * requestsPerformed under its type key, so onPause can cancel it and getView can avoid duplicate
 * fetches. Membership and block flags start from SocialEngine, change through request callbacks
 * and through local broadcasts received between onResume and onPause, and are read whenever the
 * popup menu is built.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.SocialEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements PopupMenu.OnMenuItemClickListener so the popup built in clickRightItem reports its
 * selection to onMenuItemClick. Adding a post and the follow and block actions first require an
 * account whose status is active and a profile with a first name and an age above zero. A
 * logged-out user is sent to sign-up, and an incomplete profile gets the matching alert.
 */
public class ActivityPost extends SuperActivity implements PopupMenu.OnMenuItemClickListener {

    private ListView postListView;
    private postAdapter adapter;

    /**
     * Inflated once in onCreate from list_item_add_post and added as the list header. It holds the
     * add-post button and the layout whose background refreshPostsListView switches between a
     * feed-top shape and a standalone rounded shape.
     */
    private View headerView;
    /**
     * Overlay shown while a request runs. Its touch listener swallows all touches, so the list
     * underneath cannot be used until the overlay is hidden again.
     */
    private View loadingView;
    private TextView loadingTextView;

    private String backTitle;

    /**
     * Group whose posts are shown, taken from the selected_group extra. Its unique ID is the key
     * for every group request and for matching broadcasts, and its post settings decide whether
     * the add-post button and the follow menu item appear.
     */
    private SocialGroup group;
    /**
     * All posts fetched so far, in the order the pages arrived. Adapter positions map directly to
     * indexes here, and row tags store those indexes for loadPostDetails.
     */
    private ArrayList<SocialPost> postsArray;

    /**
     * True when the next fetch is a first page. In that case the loading overlay is shown, and a
     * successful reply replaces postsArray instead of appending to it. getView sets this false
     * before it fetches a later page.
     */
    private boolean isStartFetching;
    /**
     * False while the server reports that more posts exist. In that state getCount adds one
     * loading row, and drawing that row triggers the next fetch. Starting as true means no loading
     * row appears before the first reply.
     */
    private boolean isFinalContents;
    /**
     * Paging cursor sent with each fetch. Null asks for the first page, and each successful reply
     * stores the server's lastDate for the next request.
     */
    private String lastDate;
    private boolean isGroupMember;
    /**
     * Set when a standard question opens ActivityConversation, so the next onResume skips the full
     * reload. onResume clears it after one use.
     */
    private boolean isFromConversationPage;
    private boolean isGroupBlocked;
    FirebaseAnalytics firebaseAnalyticsInstance;
    /**
     * In-flight requests keyed by request type, such as fetchPostsForGroupID. Each callback
     * removes its own key, onPause cancels every value, and getView uses the fetch key as a guard
     * so only one page fetch runs at a time. A second request of the same type replaces the
     * earlier entry.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;

    /**
     * Handles the group broadcasts registered in onResume. The bundle's message string picks the
     * path: GROUP_STATE_BROADCAST re-reads membership from SocialEngine, and any other message
     * carries the affected group as the content parcelable. A broadcast with no extras is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle b = intent.getExtras();
            if(b != null)
            {
                String message = b.getString("message");
                if((message != null)&&(message.equalsIgnoreCase(SocialEngine.GROUP_STATE_BROADCAST)))
                {
                    if(group != null)
                    {
                        // Only membership is refreshed on this path, and it comes from
                        // SocialEngine because this message carries no group. The blocked flag is
                        // left as it is.
                        isGroupMember = SocialEngine.hasJoinedGroupWithID(group.getUniqueID());
                        invalidateOptionsMenu();
                    }
                }
                else
                {
                    SocialGroup g = b.getParcelable("content");
                    // The flags change only when the broadcast concerns this screen's group, with
                    // IDs compared ignoring case.
                    if(g.getUniqueID().equalsIgnoreCase(group.getUniqueID()))
                    {
                        // Both flags are recomputed from the message alone. A join broadcast sets
                        // membership true and clears the blocked flag. A block broadcast sets
                        // blocked true and membership false. A leave or unblock broadcast clears
                        // both flags.
                        if((message != null) && (message.equalsIgnoreCase(SocialWebServiceManager.DID_JOIN_GROUP_BROADCAST)))
                        {
                            isGroupMember = true;
                        }
                        else
                        {
                            isGroupMember = false;
                        }

                        if((message != null) && (message.equalsIgnoreCase(SocialWebServiceManager.DID_BLOCK_GROUP_BROADCAST)))
                        {
                            isGroupBlocked = true;
                        }
                        else
                        {
                            isGroupBlocked = false;
                        }
                    }
                    // These SocialEngine calls run for a broadcast about any group, not only the
                    // one shown here.
                    SocialEngine.getMyGroupsList();
                    SocialEngine.getBlockedGroupsList();
                }
            }
        }
    };

    /**
     * Passed to TextManipulationUtil when a post's message contains links, so that link taps reach
     * loadLinkWithURL through handleMessage.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    /*
     * ACTIVITY LIFE CYCLE METHODS:
     * onCreate, onResume, onPause BEGIN
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        firebaseAnalyticsInstance= FirebaseAnalytics.getInstance(this);

        isGroupMember = false;
        isFromConversationPage = false;
        isGroupBlocked = false;

        requestsPerformed = new HashMap<String, PerformNetworkRequest>();

        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            backTitle = b.getString("back_button_title");
            group = b.getParcelable("selected_group");
            if(group != null)
            {
                // Initial membership and block state come from SocialEngine's lists for this group
                // ID. If there are no extras or no group, both flags stay false.
                isGroupMember = SocialEngine.hasJoinedGroupWithID(group.getUniqueID());
                isGroupBlocked =SocialEngine.hasBlockedGroupWithID(group.getUniqueID());

                DisplayLogger.instance().debugLog(true,"ActivityPost","group settings->"+group.getPostSettings().getPostTypesGroup());
            }
        }

        postsArray = new ArrayList<SocialPost>();
        // The paging state is reset here and again in onResume. onResume performs the actual first
        // fetch, so onCreate sends no request itself.
        isStartFetching = true;
        isFinalContents =  true;
        lastDate = null;


        TextView t = (TextView) findViewById(R.id.textview_titlebar_post);
        if (group != null)
        {
            t.setText(group.getName());
        }


        adapter = new postAdapter();

        postListView = (ListView) findViewById(R.id.listview_post_page);

        loadingView = findViewById(R.id.layout_loading);
        // Returning true consumes every touch on the overlay, so taps do not fall through to the
        // list while a request is running.
        loadingView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Just ignoring the touch on Loading
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);

        loadingTextView = (TextView) findViewById(R.id.textView_loading);

        LayoutInflater inflater = LayoutInflater.from(this);
        headerView = inflater.inflate(R.layout.list_item_add_post, null);
        // The header is attached before setAdapter because ListView before API level 19 accepts
        // headers only before an adapter is set. The header sits outside the adapter's positions,
        // so row positions and tags stay postsArray indexes.
        postListView.addHeaderView(headerView);
        postListView.setHeaderDividersEnabled(false);
        postListView.setAdapter(adapter);


        Button addPostButton = (Button)headerView.findViewById(R.id.button_add_post);
        // The group's post settings can hide the add-post button. When the button is shown, taps
        // go to addPost, which applies the account and profile checks.
        if(group.getPostSettings().getHideNewPost())
        {
            addPostButton.setVisibility(View.GONE);
        }
        else
        {
            addPostButton.setVisibility(View.VISIBLE);
            addPostButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addPost(v);
                }
            });
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The same receiver is registered for five actions, and the single unregisterReceiver call
        // in onPause removes all five registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(SocialWebServiceManager.DID_JOIN_GROUP_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(SocialWebServiceManager.DID_LEAVE_GROUP_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(SocialEngine.GROUP_STATE_BROADCAST));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(SocialWebServiceManager.DID_BLOCK_GROUP_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(SocialWebServiceManager.DID_UNBLOCK_GROUP_BROADCAST));

        applySkin();

        // Returning from a conversation keeps the current list. Every other resume, including the
        // first one after onCreate, resets paging and reloads page one. notifyDataSetChanged runs
        // after isFinalContents is set to true, so any loading row is removed before the new fetch
        // starts.
        if(isFromConversationPage == false)
        {
            isStartFetching = true;
            isFinalContents =  true;
            adapter.notifyDataSetChanged();
            lastDate = null;
            fetchPostsOfGroup();
        }
        isFromConversationPage = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // Every tracked request is handed to SocialWebServiceManager for cancellation. Only the
        // fetch key is then removed from the map. That removal matters because getView starts a
        // next-page fetch only while that key is absent.
        if(requestsPerformed.size()>0)
        {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
            requestsPerformed.remove("fetchPostsForGroupID");
        }
    }

    @Override
    protected void applySkin()
    {
        // skinName, inherited from SuperActivity, is refreshed from the application before the two
        // setBackgroundById calls. onResume calls this method on every return to the screen.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_post_titlebar);
        setBackgroundById(R.id.button_post_back);
    }
    
 
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The transition override follows super.onBackPressed so the pop animation applies as this
        // screen finishes.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * The current flag picks the opposite action: for example, isGroupMember true leads to
     * requestToUnfollowGroup, and isGroupBlocked false leads to requestToBlockGroup. The search
     * item needs no account checks. Any other item closes the options menu. Every branch returns
     * true, so each click counts as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.item_follow_unfollow_group)
        {
            if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
            {
                UserProfile user = UserAccountEngine.userInfo;
                if (user.getFirstName() == null || user.getFirstName().isEmpty())
                {
                    showCompleteProfileAlert();
                }
                else if(user.getAge() <= 0)
                {
                    showCompleteProfileAgeAlert();
                }
                else
                {
                    if (isGroupMember)
                    {
                        requestToUnfollowGroup();
                    }
                    else
                    {
                        requestToFollowGroup();
                    }
                }

            }
            else
            {
                Intent intent = new Intent(this, ActivitySignupLogin.class);
                startActivity(intent);
                overridePendingTransition(R.anim.present_in, R.anim.present_out);
            }
        }
        else if (item.getItemId() == R.id.item_block_unblock_group)
        {
            // The block path uses the same gate as the follow path: active status first, then
            // first name, then age.
            Log.d("onOptionsItemSelected", "item_block_unblock_group");
            if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
            {
                UserProfile user = UserAccountEngine.userInfo;
                if (user.getFirstName() == null || user.getFirstName().isEmpty())
                {
                    showCompleteProfileAlert();
                }
                else if(user.getAge() <= 0)
                {
                    showCompleteProfileAgeAlert();
                }
                else
                {
                    Log.d("onOptionsItemSelected", "isGroupBlocked->" +isGroupBlocked);
                    if (isGroupBlocked)
                    {
                        requestToUnBlockGroup();
                    }
                    else
                    {
                        requestToBlockGroup();
                    }
                }

            }
            else
            {
                Intent intent = new Intent(this, ActivitySignupLogin.class);
                startActivity(intent);
                overridePendingTransition(R.anim.present_in, R.anim.present_out);
            }
        }else if(item.getItemId() == R.id.item_search_group){
            loadSearchGroup();
        }
        else
        {
            closeOptionsMenu();
        }
        return true;
    }

    /**
     * Goes back through onBackPressed, so the pop transition also applies here.
     */
    public void backClick(View v)
    {
        onBackPressed();
    }

    /**
     * Builds a new popup on every tap, so the titles reflect the flags at that moment. The follow
     * item is hidden when the group's post settings say so. The block item is always shown, titled
     * unblock when isGroupBlocked is true and block otherwise.
     */
    public void clickRightItem(View v)
    {

        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener( this );
        popup.inflate(R.menu.menu_post_settings);

        MenuItem item = popup.getMenu().findItem(R.id.item_follow_unfollow_group);
        if(group.getPostSettings().getHideFollowGroup())
        {
            item.setVisible(false);
        }
        else
        {
            item.setVisible(true);
            if(isGroupMember )
            {
                item.setTitle(R.string.option_unfollow_group);
            }
            else
            {
                item.setTitle(R.string.option_follow_group);
            }
        }

        MenuItem blockItem = popup.getMenu().findItem(R.id.item_block_unblock_group);
        if(isGroupBlocked )
        {
            blockItem.setTitle(R.string.social_option_unblock_group);
        }
        else
        {
            blockItem.setTitle(R.string.social_option_block_group);
        }

        popup.show();
    }

    /**
     * Opens ActivitySearchGroup with the current group under the same selected_group key that
     * onCreate reads.
     */
    private  void loadSearchGroup(){
        final Intent i = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("selected_group", group);
        i.putExtras(b);
        i.setClass(this, ActivitySearchGroup.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Shown by addPost and onMenuItemClick when the first name is missing or empty. OK opens
     * ActivityUpdateProfileName, and cancel only closes the dialog.
     */
    private void showCompleteProfileAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = getString(R.string.complete_profile_text);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_OK,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent i = new Intent(ActivityPost.this, ActivityUpdateProfileName.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    }
                });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog shape as showCompleteProfileAlert, but for an age of zero or below. OK opens
     * ActivityAgeOptions.
     */
    private void showCompleteProfileAgeAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = getString(R.string.complete_profile_age_text);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_OK,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent i = new Intent(ActivityPost.this, ActivityAgeOptions.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    }
                });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /*
     * EVENT HANDLER METHODS BEGIN:
     * Update THE listview,  for adding new post
     */
    private void refreshPostsListView()
    {

        // Runs after posts are added. The header uses the feed-top shape when at least one post
        // follows it and the rounded standalone shape for an empty list. The list is then
        // refreshed and the overlay hidden.
        LinearLayout l = (LinearLayout) headerView.findViewById(R.id.layout_list_item_add_post);
        if (postsArray.size() > 0)
        {
            l.setBackgroundResource(R.drawable.bg_feed_top);
        }
        else
        {
            l.setBackgroundResource(R.drawable.bg_round_white);
        }
        l.invalidate();

        adapter.notifyDataSetChanged();
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Click handler for the header's add-post button. It applies the account and profile checks
     * before choosing which posting screen to open. Both possible screens receive the group as
     * selected_group.
     */
    private void addPost(View v)
    {
        Log.d("ActivityPost", "addPost");

        if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
        {
            Intent intent = new Intent(this, ActivitySignupLogin.class);
            startActivity(intent);
            overridePendingTransition(R.anim.present_in, R.anim.present_out);

        }
        else
        {
            UserProfile user = UserAccountEngine.userInfo;
            if(user.getFirstName() == null || user.getFirstName().isEmpty())
            {
                showCompleteProfileAlert();
            }
            else if(user.getAge() <= 0)
            {
                showCompleteProfileAgeAlert();
            }
            else
            {
                UserProfile currentUser = UserAccountEngine.userInfo;
                // A complete profile reaches ActivityAddNewPost only with at least 5 posts and a
                // quality score of at least 1.5. Otherwise ActivityCommunityGuidelines opens. For
                // example, 7 posts with score 2.0 opens the editor, while 7 posts with score 1.2,
                // or 3 posts with any score, opens the guidelines.
                if((currentUser.getPostsCount() >= 5)&&!(currentUser.getQualityScore() < 1.5))
                {
                    Intent intent = new Intent(this, ActivityAddNewPost.class);
                    intent.putExtra("selected_group", group);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                }
                else
                {
                    Intent intent = new Intent(this, ActivityCommunityGuidelines.class);
                    intent.putExtra("selected_group", group);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                }

            }
        }
    }

    /**
     * The four group actions share one pattern. Without a connection, only a no-internet alert
     * appears. Otherwise the overlay shows, the request is stored under its type key, and the
     * callback removes that key before acting. Only a reply whose type matches updates the flag or
     * shows the failure alert.
     */
    private void requestToUnBlockGroup()
    {
        Log.d("ActivityPost", "requestToUnBlockGroup");
        if(ApplicationPeriodTrackerLite.hasInternetConnection())
        {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.progress_bar_please_wait));

            try
            {
                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback()
                {
                    @Override
                    public void requestComplete(Object obj, String reqType)
                    {
                        // The key is removed before the type check, so requestsPerformed holds
                        // only live requests even when the reply type is different.
                        requestsPerformed.remove(reqType);
                        if(reqType.equalsIgnoreCase("unblockGroupWithID"))
                        {
                            loadingView.setVisibility(View.INVISIBLE);
                            // Clearing the flag makes the next popup built by clickRightItem offer
                            // to block the group.
                            isGroupBlocked = false;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType)
                    {
                        requestsPerformed.remove(reqType);
                        if(reqType.equalsIgnoreCase("unblockGroupWithID"))
                        {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                            String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
                PerformNetworkRequest request =SocialWebServiceManager.unblockGroupWithID(group.getUniqueID(), callback);
                requestsPerformed.put("unblockGroupWithID", request);
            }
            catch (UnsupportedEncodingException e) {
                // The manager call can throw UnsupportedEncodingException. In that case the
                // overlay is hidden so the screen is usable again, and no alert is shown.
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Works like requestToUnBlockGroup under the blockGroupWithID key. Success sets
     * isGroupBlocked, so the next popup offers unblock. A failure leaves the flag unchanged.
     */
    private void requestToBlockGroup()
    {
        Log.d("ActivityPost", "requestToBlockGroup");
        if(ApplicationPeriodTrackerLite.hasInternetConnection())
        {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.progress_bar_please_wait));

            try
            {
                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback()
                {
                    @Override
                    public void requestComplete(Object obj, String reqType)
                    {
                        requestsPerformed.remove(reqType);
                        if(reqType.equalsIgnoreCase("blockGroupWithID"))
                        {
                            loadingView.setVisibility(View.INVISIBLE);
                            isGroupBlocked = true;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType)
                    {
                        requestsPerformed.remove(reqType);
                        if(reqType.equalsIgnoreCase("blockGroupWithID"))
                        {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                            String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
                PerformNetworkRequest request =SocialWebServiceManager.blockGroupWithID(group.getUniqueID(), callback);
                requestsPerformed.put("blockGroupWithID", request);
            }
            catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The join_group analytics event is logged before the connectivity check, so it is recorded
     * even when no request is sent. Success sets isGroupMember, so the popup then offers unfollow.
     * A failure leaves the flag unchanged.
     */
    private void requestToFollowGroup()
    {
        logFirebaseAnalyticsEvent("join_group",null);
        Log.d("ActivityPost", "requestToFollowGroup");
        if(ApplicationPeriodTrackerLite.hasInternetConnection())
        {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.following_group_progress));

            try
            {
                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback()
                {
                    @Override
                    public void requestComplete(Object obj, String reqType)
                    {
                        requestsPerformed.remove(reqType);
                        if(reqType.equalsIgnoreCase("followGroupWithID"))
                        {
                            loadingView.setVisibility(View.INVISIBLE);
                            isGroupMember = true;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType)
                    {
                        requestsPerformed.remove(reqType);
                        if(reqType.equalsIgnoreCase("followGroupWithID"))
                        {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                            String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
                PerformNetworkRequest request =SocialWebServiceManager.followGroupWithID(group.getUniqueID(), callback);
                requestsPerformed.put("followGroupWithID", request);
            }
            catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Counterpart of requestToFollowGroup. It logs unjoin_group, shows the unfollowing message,
     * and on success clears isGroupMember under the unfollowGroupWithID key.
     */
    private void requestToUnfollowGroup()
    {
        logFirebaseAnalyticsEvent("unjoin_group",null);
        Log.d("ActivityPost", "requestToUnfollowGroup");
        if(ApplicationPeriodTrackerLite.hasInternetConnection())
        {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.unfollowing_group_progress));

            try
            {
                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback()
                {
                    @Override
                    public void requestComplete(Object obj, String reqType)
                    {
                        requestsPerformed.remove(reqType);
                        if(reqType.equalsIgnoreCase("unfollowGroupWithID"))
                        {
                            loadingView.setVisibility(View.INVISIBLE);
                            isGroupMember = false;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType)
                    {
                        requestsPerformed.remove(reqType);
                        if(reqType.equalsIgnoreCase("unfollowGroupWithID"))
                        {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                            String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
                PerformNetworkRequest request = SocialWebServiceManager.unfollowGroupWithID(group.getUniqueID(), callback);
                requestsPerformed.put("unfollowGroupWithID", request);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Requests one page of posts after lastDate, where null means the first page. The overlay
     * appears only for a first page, and later pages rely on the list's loading row instead. The
     * reply map supplies shouldLoadMore, lastDate and postsArray.
     */
    private void fetchPostsOfGroup()
    {
        Log.d("ActivityPost", "fetchPostsOfGroup");
        if(ApplicationPeriodTrackerLite.hasInternetConnection())
        {
            if(isStartFetching)
            {
                loadingView.setVisibility(View.VISIBLE);
                loadingTextView.setText(getString(R.string.loading_text));
            }

            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback()
            {
                @Override
                public void requestComplete(Object obj, String reqType)
                {
                    requestsPerformed.remove(reqType);
                    if(reqType.equalsIgnoreCase("fetchPostsForGroupID"))
                    {
                        if(obj != null)
                        {
                            Map<Object, Object>	data = (Map<Object,Object>) obj;
                            // shouldLoadMore is parsed from its string form, so either a Boolean
                            // or the text true works. isFinalContents is set to its opposite,
                            // which decides whether getCount adds the loading row.
                            boolean shouldLoadMore = Boolean.parseBoolean(data.get("shouldLoadMore").toString());
                            if (shouldLoadMore)
                            {
                                isFinalContents =  false;
                            }
                            else
                            {
                                isFinalContents =  true;
                            }

                            // Only a first-page reply clears the existing posts. This happens when
                            // the reply arrives, so the old list stays visible during a reload.
                            // Example: with 20 posts shown, a resume whose reply holds 10 posts
                            // leaves exactly those 10, and a later page of 10 more brings the
                            // total to 20.
                            if (isStartFetching)
                            {
                                if(postsArray.size() > 0)
                                {
                                    postsArray.clear();
                                }
                            }

                            // Stored as the cursor for the next page. The next draw of the loading
                            // row sends it with the following fetch.
                            lastDate = data.get("lastDate").toString();

                           ArrayList<SocialPost> postsTemp = ( ArrayList<SocialPost>) data.get("postsArray");
                            postsArray.addAll(postsTemp);

                            refreshPostsListView();
                        }
                    }
                }

                @Override
                public void requestFailed(Object obj, String reqType)
                {
                    requestsPerformed.remove(reqType);
                    if(reqType.equalsIgnoreCase("fetchPostsForGroupID"))
                    {
                        // A failure marks the list as final and refreshes it, which removes the
                        // loading row. Otherwise that row would be redrawn and would immediately
                        // start the same fetch again.
                        loadingView.setVisibility(View.INVISIBLE);
                        isFinalContents =  true;
                        adapter.notifyDataSetChanged();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                        String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                        builder.setMessage(text);
                        builder.setPositiveButton(R.string.dialog_delete_OK, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            };

            // Stored under fetchPostsForGroupID, the same key getView checks before it starts
            // another page.
            PerformNetworkRequest request = SocialWebServiceManager.fetchPostsForGroupID(group.getUniqueID(),lastDate,callback);
            requestsPerformed.put("fetchPostsForGroupID", request);

        }
        else
        {
            // Offline, no request is made and the paging flags are left unchanged. The alert is
            // the only feedback.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The row's tag holds its postsArray index, set in getView, and is parsed from its string
     * form. A tip opens ActivityTip. Either survey type opens ActivitySurvey. A standard question
     * opens ActivityConversation and sets isFromConversationPage, so returning does not reload the
     * list. Any other post type does nothing.
     */
    private void loadPostDetails(View v)
    {
        int position = Integer.valueOf(v.getTag().toString());
        SocialPost post = postsArray.get(position);
        if(post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_TIP)
        {
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putParcelable("selected_tip_post", post);
            b.putString("back_button_title", group.getName());
            i.putExtras(b);
            i.setClass(this, ActivityTip.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
        else if((post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION)||
                (post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION))
        {
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putParcelable("selected_survey_post", post);
            b.putString("back_button_title", group.getName());
            // survey_style defaults to false and is overwritten only for the style variant, so the
            // extra is always present.
            b.putBoolean("survey_style" , false);
            if(post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION)
            {
                b.putBoolean("survey_style", true);
            }
            i.putExtras(b);
            i.setClass(this, ActivitySurvey.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
        else if(post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION)
        {
            isFromConversationPage = true;
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putParcelable("selected_post", post);
            b.putString("back_button_title", group.getName());
            i.putExtras(b);
            i.setClass(this, ActivityConversation.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
    }

    /**
     * The avatar's tag holds the author's UserProfile, set in getView. Only its unique ID is
     * passed on to ActivityPublicProfile.
     */
    private void loadUserInfo(View v)
    {
        UserProfile user = (UserProfile)v.getTag();

        Intent i = new Intent();
        i.putExtra("selected_user", user.getUniqueID());
        i.setClass(this, ActivityPublicProfile.class);
        startActivity(i);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }


    /*
     * EVENT HANDLER METHODS BEGIN:
     * Handler that opens the links tapped in post messages
     */
    private static class ClickHandler extends Handler
    {
        /**
         * Holding the activity weakly means messages still queued for this handler do not keep the
         * activity from being collected.
         */
        private final WeakReference<ActivityPost> weakReference;

        public ClickHandler(ActivityPost post)
        {
            weakReference = new WeakReference<ActivityPost>(post);
        }

        /**
         * Each message is expected to carry a Uri in obj, and that Uri is forwarded to
         * loadLinkWithURL on the activity.
         */
        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null)
            {
                ActivityPost post = weakReference.get();
                Uri keyURL = (Uri) msg.obj;
                post.loadLinkWithURL(keyURL);
            }
        }

    }

    private  void loadLinkWithURL(Uri url)
    {
        // A link whose scheme is "http" or "https", compared case-insensitively, opens in an external
        // viewer. The other listed schemes open in-app screens using the scheme-specific part as
        // the ID.
        String scheme = url.getScheme();
        String urlID = url.getSchemeSpecificPart();
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(intent);
        }
        else
        {
            Intent i = null;
            // Survey_Link and SQuestion_Link both open ActivitySurvey with the ID as
            // selected_survey_id. Only SQuestion_Link adds survey_style true. Scheme names are
            // compared ignoring case, so survey_link also matches.
            if(scheme.equalsIgnoreCase("Survey_Link"))
            {
                Intent activtyIntent = new Intent();
                activtyIntent.putExtra("selected_survey_id", urlID);
                activtyIntent.setClass(this, ActivitySurvey.class);
                startActivity(activtyIntent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }else if(scheme.equalsIgnoreCase("SQuestion_Link"))
            {
                Intent activtyIntent = new Intent();
                activtyIntent.putExtra("selected_survey_id", urlID);
                activtyIntent.putExtra("survey_style", true);
                activtyIntent.setClass(this, ActivitySurvey.class);
                startActivity(activtyIntent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }else if(scheme.equalsIgnoreCase("Tip_Link"))
            {
                Intent activtyIntent = new Intent();
                activtyIntent.putExtra("selected_tip_id", urlID);
                activtyIntent.setClass(this, ActivityTip.class);
                startActivity(activtyIntent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
            else
            {
                // Question, answer, comment, conversation and SQAnswer links all open
                // ActivityConversation, each under its own ID extra, and SQAnswer_Link reuses
                // selected_answer_ID. A scheme that matches none of these names still opens
                // ActivityConversation, without any ID extra.
                i = new Intent(this, ActivityConversation.class);
                if(scheme.equalsIgnoreCase("Question_Link"))
                {
                    i.putExtra("selected_post_ID", urlID);
                }
                else if(scheme.equalsIgnoreCase("Answer_Link"))
                {
                    i.putExtra("selected_answer_ID", urlID);
                }
                else if(scheme.equalsIgnoreCase("Comment_Link"))
                {
                    i.putExtra("selected_comment_ID", urlID);
                }
                else if(scheme.equalsIgnoreCase("Conversation_Link"))
                {
                    i.putExtra("selected_conversation_ID", urlID);
                }else if(scheme.equalsIgnoreCase("SQAnswer_Link"))
                {
                    i.putExtra("selected_answer_ID", urlID);
                }

                startActivity(i);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
        }

    }
    /*
     * EVENT HANDLER METHODS ENDS:
     */


    /*
     * List adapter for the posts of the group; an extra loading row is
     * appended while more posts can be fetched.
     */
    public class postAdapter extends BaseAdapter
    {
        /**
         * Example: 12 posts with more available gives 13 rows, the last one being the loading row.
         * Once the server reports no more, the count is 12. The list header is not counted here.
         */
        @Override
        public int getCount() {
            int size = postsArray.size();
            return size + (isFinalContents  ? 0 : 1);
        }

        /**
         * Returns null for the loading row's position, which lies one past the end of postsArray.
         */
        @Override
        public Object getItem(int position)
        {
            if(position >= postsArray.size())
            {
                return null;
            }

            return postsArray.get(position);
        }

        /**
         * Every row reports 0. BaseAdapter's default hasStableIds of false means the list does not
         * rely on these values.
         */
        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Builds either the loading row or a post row. A post row is reused when convertView
         * carries a non-null tag without add_post in it. The loading row's tag is set to null, so
         * it is never reused as a post row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View currentRowView = convertView;

            // The row after the last post is the loading row
            if((postsArray.size() > 0)&&(position == postsArray.size()))
            {
                LayoutInflater inflater = LayoutInflater.from(ActivityPost.this);
                currentRowView = inflater.inflate(R.layout.list_item_loading, null);
                currentRowView.setTag(null);

                // Load the next page of posts
                if(!requestsPerformed.containsKey("fetchPostsForGroupID"))
                {
                    // Drawing the loading row is what pages the list. It marks the next fetch as a
                    // continuation, so the reply appends posts and no overlay is shown. The map
                    // check stops repeated draws of the same row from starting parallel fetches.
                    isStartFetching = false;
                    fetchPostsOfGroup();
                }
            }
            else
            {
                if ((currentRowView == null) || (currentRowView.getTag() == null) || currentRowView.getTag().toString().contains("add_post"))
                {
                    LayoutInflater inflater = LayoutInflater.from(ActivityPost.this);
                    currentRowView = inflater.inflate(R.layout.list_item_post, null);
                }

                final View selectedView = currentRowView;

                LinearLayout l = (LinearLayout) currentRowView .findViewById(R.id.layout_parent);
                // Row background depends on position. With two or more posts, the last row gets
                // the bottom shape only when no more pages exist, because otherwise the loading
                // row follows it. Every other row gets the middle shape, and a single post always
                // gets the bottom shape. Example: 3 posts, final: rows 0 and 1 middle, row 2
                // bottom.
                if(postsArray.size() > 1)
                {
                    if((position == (postsArray.size() -1))&&(isFinalContents  == true))
                    {
                        l.setBackgroundResource(R.drawable.bg_feed_bottom);
                    }
                    else
                    {
                        l.setBackgroundResource(R.drawable.bg_feed_middle);
                    }
                }
                else
                {
                    l.setBackgroundResource(R.drawable.bg_feed_bottom);
                }
                l.invalidate();

                SocialPost post = postsArray.get(position);
                if(post != null)
                {
                    SmartImageView imageV = (SmartImageView)currentRowView.findViewById(R.id.imageButton_profile);
                    imageV.setImageUrl(post.getUserInfo().getPhotoURLString());
                    imageV.setBackgroundResource(R.drawable.bg_round_transparent);
                    // The author's profile is stored on the avatar so loadUserInfo can read it
                    // from the tapped view.
                    imageV.setTag(post.getUserInfo());
                    imageV.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            loadUserInfo(v);
                        }
                    });

                    ((TextView)currentRowView.findViewById(R.id.textView_username)).setText(post.getUserInfo().getDisplayName());

                    TextView tp = (TextView)currentRowView.findViewById(R.id.textView_feed_message);
                    // A post with included links gets a clickable spannable whose link taps are
                    // posted to clickHandler. LinkMovementMethod is what makes those spans respond
                    // to touches.
                    if((post.getIncludedLinks() != null)&&(post.getIncludedLinks().size()>0))
                    {
                        SpannableString spannable = TextManipulationUtil.formatLinksToReadableAndClickable(post.getPostStringByPostType(), post.getIncludedLinks(), clickHandler);
                        tp.setText(spannable);
                        tp.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    else
                    {
                        tp.setText(post.getPostStringByPostType());
                    }

                    // Taps on the message outside of links open the post
                    tp.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View arg0, MotionEvent arg1)
                        {
                            // ACTION_DOWN only shows the row's pressed state and returns false, so
                            // the text view still receives the rest of the gesture.
                            if (arg1.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                selectedView.setPressed(true);
                            }
                            else if (arg1.getAction() == MotionEvent.ACTION_UP)
                            {
                                // On release, the touch is tested against web URL spans and
                                // against in-app links in the post text. If neither is hit, the
                                // row's click runs, which opens the post, and true consumes the
                                // event. Otherwise false lets LinkMovementMethod handle the link.
                                boolean isClickingURL = false;
                                TextView messageTV = (TextView)arg0;
                                URLSpan[] links = messageTV.getUrls();
                                Layout layout = messageTV.getLayout();
                                if((links != null)&&(links.length>0))
                                {
                                    SpannableString messageString = (SpannableString)messageTV.getText();
                                    isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, arg1);
                                }
                                boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, arg1, post.getPostStringByPostType());

                                if((isClickingURL == false)&&(isClickingLink == false))
                                {
                                    selectedView.performClick();
                                    selectedView.setPressed(true);
                                    return true;
                                }
                                else
                                {
                                    return false;
                                }
                            }

                            return false;
                        }
                    });

                    SmartImageView mediaImageView = (SmartImageView)currentRowView.findViewById(R.id.imageview_preview_for_feed);
                    // The media preview is cleared and hidden on every bind because rows are
                    // reused. Without this, a recycled row could show the previous post's image.
                    mediaImageView.setImageUrl(null);
                    View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);
                    mediaImageView.setVisibility(View.GONE);
                    mediaImageBg.setVisibility(View.GONE);

                    if(post.hasMediaItem())
                    {
                        mediaImageView.setImageUrl(post.getSmallImageURLString());
                        mediaImageView.setTag(post);
                        // The empty listener makes the preview clickable, so a tap on the image is
                        // taken by the image and does not open the post.
                        mediaImageView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(final View v)
                            {
                            }
                        });
                        mediaImageView.setVisibility(View.VISIBLE);
                        mediaImageBg.setVisibility(View.VISIBLE);
                    }

                    ((TextView)currentRowView.findViewById(R.id.textView_created_time)).setText(SocialUtility.shortened_displayTimeFromTime(post.getCreatedDate()));
                }

                // loadPostDetails reads this Integer position tag. Its non-null value also lets a
                // later getView reuse the row.
                currentRowView.setTag(position);
                currentRowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        loadPostDetails(v);
                    }
                });

                // Returning false leaves long presses unhandled.
                currentRowView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        return false;
                    }
                });
            }

            return currentRowView;
        }
    }

    /**
     * Forwards to the FirebaseAnalytics instance created in onCreate, so it can only be used after
     * onCreate has run. The follow and unfollow requests call it with a null bundle.
     */
    public void logFirebaseAnalyticsEvent(String eventName, Bundle eventBundle)
    {
        firebaseAnalyticsInstance.logEvent(eventName,eventBundle);
    }

}
