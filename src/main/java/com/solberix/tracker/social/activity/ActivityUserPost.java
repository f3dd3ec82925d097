/*
 * Shows a list of social feed entries for one user profile and opens the matching detail screen
 * when a row or a link inside it is tapped. onCreate picks the profile and wires the list to
 * FeedAdapter, which reads the shared myFeeds list. Each onResume starts a fetch through
 * SocialWebServiceManager and records it in requestsPerformed; the callback drops that record,
 * refills myFeeds and notifies the adapter, and onPause cancels whatever is still recorded. Taps
 * on links reach loadLinkWithURL through clickHandler, while taps elsewhere in a row go to
 * loadFeed.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityUserPost extends SuperActivity {
    /**
     * Profile whose posts are listed; its unique ID is sent with every fetch, and it is written to
     * the saved state so a recreated activity asks for the same user.
     */
    private UserProfile userProfile;
    /**
     * Backing list read directly by FeedAdapter; fetch results replace its contents in place, so
     * the adapter never needs a new list reference.
     */
    private ArrayList<SocialFeed> myFeeds;
    private FeedAdapter adapter;
    private ListView feedListView;
    private View loadingView;
    /**
     * Outstanding requests keyed by request type; only the key "fetchAnswersFeedForUserID" is
     * used, so a newer fetch overwrites the entry of an older one.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;
    /**
     * Receives link taps from the formatted message text; msg.obj is cast to Uri. The no-argument
     * constructor binds the handler to the looper of the thread that builds the activity.
     */
    private Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                Uri keyURL = (Uri) msg.obj;
                loadLinkWithURL(keyURL);
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_post);
        // Created before onResume and onPause, which both read it.
        requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        // Profile precedence: the saved state wins, then the "selected_user_profile" extra, then
        // the static UserAccountEngine.userInfo.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userProfile = (UserProfile) extras.getParcelable("selected_user_profile");
        }
        if (userProfile == null) {
            userProfile = UserAccountEngine.userInfo;
        }
        // A saved state replaces the earlier choice outright, whatever the extra held.
        if (savedInstanceState != null) {
            userProfile = (UserProfile) savedInstanceState.getParcelable("user_info");
        }

        // Starts empty, so the list shows no rows until the first fetch completes.
        myFeeds = new ArrayList<SocialFeed>();
        adapter = new FeedAdapter();
        feedListView = (ListView) findViewById(R.id.listview_user_post_page);
        feedListView.setAdapter(adapter);
        loadingView = findViewById(R.id.layout_loading);
        // Returning true consumes every touch, so while the loading overlay is visible the list
        // underneath cannot be scrolled or tapped.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        applySkin();
        // Runs on every resume, so coming back from a detail screen reloads the feed.
        fetchAnswersFeedForUserID();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map values are copied into a list because cancelNetworkRequest takes a list; an
        // empty map skips the call.
        if (requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }
    }

    @Override
    protected void applySkin() {
        // The skin is reread on each resume, so a skin chosen elsewhere is applied to the title
        // bar and both buttons when the user returns.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_user_post_titlebar);
        setBackgroundById(R.id.button_user_post_cancel);
        setBackgroundById(R.id.button_right_item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back navigation plays the pop animations, the reverse of the push animations used when
        // opening detail screens.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is stored when no profile was found.
        if (userProfile != null) {
            savedInstanceState.putParcelable("user_info", userProfile);
        }
    }

    private void fetchAnswersFeedForUserID() {
        Log.d("ActivityUserPost", "fetchAnswersFeedForUserID");
        // Without a connection no request is made and the loading overlay stays hidden; only an OK
        // dialog is shown.
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
                @Override
                public void requestComplete(Object obj, String reqType) {
                    // The entry is removed before the type check, so any completed request stops
                    // being cancelled in onPause.
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("fetchAnswersFeedForUserID")) {
                        loadingView.setVisibility(View.INVISIBLE);
                        // A null result keeps the rows already shown; the object is cast to a list
                        // of SocialFeed without a check.
                        if (obj != null) {
                            ArrayList<SocialFeed> feeds = (ArrayList<SocialFeed>) obj;
                            myFeeds.clear();
                            myFeeds.addAll(feeds);
                            iterateMyFeeds();
                        }
                    }
                }

                @Override
                public void requestFailed(Object obj, String reqType) {
                    // Failure also clears the entry and hides the overlay; the dialog's OK button
                    // has no listener, so it only dismisses.
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("fetchAnswersFeedForUserID")) {
                        loadingView.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUserPost.this);
                        String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                        builder.setMessage(text);
                        builder.setPositiveButton(R.string.dialog_delete_OK, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            };
            // userProfile must be non-null here; the returned request is stored so onPause can
            // cancel it.
            PerformNetworkRequest request = SocialWebServiceManager.fetchAnswersFeedForUserID(userProfile.getUniqueID(),
                    callback);
            requestsPerformed.put("fetchAnswersFeedForUserID", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Only notifies the adapter; the data has already been copied into myFeeds.
     */
    private void iterateMyFeeds() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes a View so it can serve as an onClick handler declared in a layout.
     */
    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * Splits the link into scheme and the remainder. For "Tip_Link:42" the scheme is "Tip_Link"
     * and urlID is "42", so ActivityTip opens with selected_tip_id "42".
     */
    private void loadLinkWithURL(Uri url) {
        String scheme = url.getScheme();
        String urlID = url.getSchemeSpecificPart();
        // Only the "http" and "https" schemes are handed to the system viewer.
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(intent);
        } else if (scheme.equalsIgnoreCase("Survey_Link")) {
            Intent intent = new Intent();
            intent.putExtra("selected_survey_id", urlID);
            intent.setClass(this, ActivitySurvey.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if (scheme.equalsIgnoreCase("SQuestion_Link")) {
            Intent intent = new Intent();
            intent.putExtra("selected_survey_id", urlID);
            intent.putExtra("survey_style", true);
            intent.setClass(this, ActivitySurvey.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if (scheme.equalsIgnoreCase("Tip_Link")) {
            Intent intent = new Intent();
            intent.putExtra("selected_tip_id", urlID);
            intent.setClass(this, ActivityTip.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else {
            // Every other scheme opens ActivityConversation; a scheme not named below still opens
            // it, just without an ID extra.
            Intent intent = new Intent(this, ActivityConversation.class);
            if (scheme.equalsIgnoreCase("Question_Link")) {
                intent.putExtra("selected_post_ID", urlID);
            } else if (scheme.equalsIgnoreCase("Answer_Link")) {
                // Answer_Link and SQAnswer_Link share the "selected_answer_ID" key.
                intent.putExtra("selected_answer_ID", urlID);
            } else if (scheme.equalsIgnoreCase("SQAnswer_Link")) {
                intent.putExtra("selected_answer_ID", urlID);
            } else if (scheme.equalsIgnoreCase("Comment_Link")) {
                intent.putExtra("selected_comment_ID", urlID);
            } else if (scheme.equalsIgnoreCase("Conversation_Link")) {
                intent.putExtra("selected_conversation_ID", urlID);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
    }

    /**
     * Inner class, so it reads the activity's myFeeds directly and calls loadFeed on row clicks.
     */
    public class FeedAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return myFeeds.size();
        }

        @Override
        public Object getItem(int position) {
            return myFeeds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by the position stored in the view tag
            // instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.d("ActivityUserPost", "getView");
            View currentRowView = convertView;
            // A recycled view is reused only if it carries a tag; every view this method returns
            // is tagged with its position, so its own rows are always reusable.
            if (currentRowView == null || currentRowView.getTag() == null) {
                LayoutInflater inflater = LayoutInflater.from(ActivityUserPost.this);
                currentRowView = inflater.inflate(R.layout.list_item_feed, null);
            }
            // Final copy so the touch listener can press and click the whole row.
            final View selectedView = currentRowView;

            LinearLayout parentLayout = (LinearLayout) currentRowView.findViewById(R.id.layout_parent);
            // The background depends on the row's place in the list: with 3 feeds, position 0 gets
            // bg_feed_top, 1 bg_feed_middle and 2 bg_feed_bottom; a single feed gets
            // bg_round_social.
            if (myFeeds.size() > 1) {
                if(position == 0) {
                    parentLayout.setBackgroundResource(R.drawable.bg_feed_top);
                } else if(position == myFeeds.size() - 1) {
                    parentLayout.setBackgroundResource(R.drawable.bg_feed_bottom);
                } else {
                    parentLayout.setBackgroundResource(R.drawable.bg_feed_middle);
                }
            } else {
                parentLayout.setBackgroundResource(R.drawable.bg_round_social);
            }
            parentLayout.invalidate();

            final SocialFeed feed = myFeeds.get(position);
            // A null entry leaves the recycled row's old contents in place, though it still gets
            // the new tag and listeners below.
            if (feed != null) {
                SmartImageView imageV = (SmartImageView) currentRowView.findViewById(R.id.imageButton_profile);
                imageV.setImageUrl(feed.getUserInfo().getPhotoURLString());
                imageV.setTag(feed.getUserInfo());
                imageV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                ((TextView) currentRowView.findViewById(R.id.textView_username)).setText(feed.getUserInfo().getDisplayName());
                TextView messageTextView = ((TextView) currentRowView.findViewById(R.id.textView_feed_message));
                // Feeds with links get clickable spans whose taps are posted to clickHandler;
                // LinkMovementMethod lets the TextView dispatch taps to those spans.
                if(feed.getLinks() != null && feed.getLinks().size() > 0) {
                    SpannableString formattedMessage = TextManipulationUtil.formatLinksToReadableAndClickable(feed.getFeedStringWithFeedType(),
                            feed.getLinks(), clickHandler);
                    messageTextView.setText(formattedMessage);
                    messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    messageTextView.setText(feed.getFeedStringWithFeedType());
                }
                // On touch down the whole row is shown pressed. On touch up the listener checks
                // whether the touch hit a link; returning false leaves that tap to the movement
                // method. Other actions return false.
                messageTextView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            selectedView.setPressed(true);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            boolean isClickingURL = false;
                            TextView messageTV = ((TextView)v);
                            // Web URL spans are checked only when the text has any; the text is
                            // cast to SpannableString for that check.
                            URLSpan[] links = messageTV.getUrls();
                            Layout layout = messageTV.getLayout();
                            if (links != null && links.length > 0) {
                                SpannableString messageString = (SpannableString)messageTV.getText();
                                isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString,
                                        layout, links, event);
                            }
                            // Hits on the feed's own link text are checked against the plain feed
                            // string.
                            boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, event, feed.getFeedStringWithFeedType());
                            // a touch outside any link acts as a click on the whole row
                            if(!isClickingURL && !isClickingLink) {
                                selectedView.performClick();
                                selectedView.setPressed(true);
                                return true;
                            }
                            return false;
                        }
                        return false;
                    }
                });
                SmartImageView mediaImageView = (SmartImageView) currentRowView.findViewById(R.id.imageview_preview_for_feed);
                // Cleared and hidden first so a recycled row does not keep the previous feed's
                // preview image.
                mediaImageView.setImageUrl(null);
                final View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);
                mediaImageView.setVisibility(View.GONE);
                mediaImageBg.setVisibility(View.GONE);
                // The preview and its background are shown only for feeds with a media item.
                if (feed.hasMediaItem()) {
                    mediaImageView.setImageUrl(feed.getSmallImageURLString());
                    mediaImageView.setTag(feed);
                    mediaImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    mediaImageView.setVisibility(View.VISIBLE);
                    mediaImageBg.setVisibility(View.VISIBLE);
                }
                ((TextView) currentRowView.findViewById(R.id.textView_group_name)).setText(feed.getGroupName());
                ((TextView) currentRowView.findViewById(R.id.textView_created_time)).setText(SocialUtility.shortened_displayTimeFromTime(feed.getCreatedDate()));
            }

            // Position read back by loadFeed; the tag also marks the view as reusable for the
            // check at the top.
            currentRowView.setTag(position);
            // Also fired through performClick when the message text is tapped away from any link.
            currentRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadFeed(v);
                }
            });
            currentRowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves long presses unconsumed.
                    return false;
                }
            });
            return currentRowView;
        }
    }

    private void loadFeed(View v) {
        Log.d("ActivityUserPost", "loadFeed");
        // The row position is recovered by parsing the tag's string form.
        int position = Integer.valueOf(v.getTag().toString());
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        SocialFeed feed = myFeeds.get(position);
        // Chooses the screen from the content type: tips go to ActivityTip, the two survey
        // question types to ActivitySurvey (the style variant adds survey_style true), and
        // questions, answers, comments and survey-style answers to ActivityConversation. The whole
        // feed is passed as a parcelable under a key that depends on the target screen.
        if (feed.getContentType() ==
                SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE) {
            extras.putParcelable("selected_tip_feed", feed);
            intent.putExtras(extras);
            intent.setClass(this, ActivityTip.class);
        } else if (feed.getContentType() ==
                SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE) {
            extras.putParcelable("selected_survey_feed", feed);
            intent.putExtras(extras);
            intent.setClass(this, ActivitySurvey.class);
        } else if (feed.getContentType() ==
                SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE) {
            extras.putParcelable("selected_survey_feed", feed);
            extras.putBoolean("survey_style", true);
            intent.putExtras(extras);
            intent.setClass(this, ActivitySurvey.class);
        } else if (feed.getContentType() ==
                SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE) {
            extras.putParcelable("selected_feed", feed);
            intent.putExtras(extras);
            intent.setClass(this, ActivityConversation.class);
        } else if (feed.getContentType() ==
                SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE) {
            extras.putParcelable("selected_feed", feed);
            intent.putExtras(extras);
            intent.setClass(this, ActivityConversation.class);
        } else if (feed.getContentType() ==
                SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE) {
            extras.putParcelable("selected_feed", feed);
            intent.putExtras(extras);
            intent.setClass(this, ActivityConversation.class);
        } else if (feed.getContentType() ==
                SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE) {
            extras.putParcelable("selected_feed", feed);
            intent.putExtras(extras);
            intent.setClass(this, ActivityConversation.class);
        }
        // Opening a detail screen plays the push animations, matching the pop animations used on
        // back.
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }
}
