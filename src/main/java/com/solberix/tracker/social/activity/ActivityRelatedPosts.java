/*
 * Shows a paged list of posts, answers and comments related to a search text, and opens a tip,
 * survey, conversation or profile screen when a row or avatar is tapped. The first page and its
 * display text arrive in the launch extras, or in the saved state after recreation. While
 * finalPage is false the adapter adds a loading row. Drawing that row calls
 * fetchRelatedPostsOfGroup, which advances the page number and sends a request; requestComplete
 * then appends the items and highlights and refreshes the list. isFetching and
 * relatedPostPageNumber are shared by these paths, and a failure, a missing connection or onPause
 * steps both back.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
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
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the results of the requests it sends with itself as the callback, through
 * requestComplete and requestFailed, matched by request type string.
 */
public class ActivityRelatedPosts extends SuperActivity implements SocialWebServiceManagerCallback {
    /** PRIVATE FIELDS */
    private String searchText;

    /**
     * Last page number requested. The list given at launch counts as page 1, so the first fetch
     * asks for page 2.
     */
    private int relatedPostPageNumber;
    /**
     * True once the server reports no page after the current one. It drops the trailing loading
     * row from the adapter count.
     */
    private boolean finalPage;
    /**
     * Passed unchanged to the related-posts request together with the group's unique ID.
     */
    private boolean allGroups;
    /**
     * Guards the loading row, so repeated getView calls while a request is pending send only one
     * request.
     */
    private boolean isFetching;
    private SocialGroup group;
    private ListView listView;

    /**
     * Mixed list of SocialPost, SocialAnswer and SocialComment objects; list row positions index
     * straight into it.
     */
    private ArrayList<Object> relatedPosts;
    /**
     * Maps an item's unique ID to the text shown for it; each new page merges its highlights in.
     */
    private HashMap<Object,Object> textForHighlight;

    /**
     * Pending requests keyed by request type. A second request of the same type replaces the
     * entry, and onPause cancels whatever is still here.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;

    private RelatedPostAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_related_posts);
        Log.d("ActivityRelatedPosts", "onCreate");
        // Saved state is read in preference to the launch extras, so a recreated activity keeps
        // the pages already loaded and its page counter.
        if(savedInstanceState != null) {
            Log.d("ActivityRelatedPosts", "getting saved instance");
            relatedPostPageNumber = savedInstanceState.getInt("relatedPostPageNumber");
            finalPage = savedInstanceState.getBoolean("finalPage");
            isFetching = savedInstanceState.getBoolean("isFetching");
            allGroups = savedInstanceState.getBoolean("allGroups");
            searchText = savedInstanceState.getString("searchText");
            textForHighlight = (HashMap<Object,Object>)savedInstanceState.getSerializable("textForHighlight");
            relatedPosts = (ArrayList<Object>) savedInstanceState.getSerializable("relatedPosts");
            group = savedInstanceState.getParcelable("group");
        } else {
            Bundle b = getIntent().getExtras();
            if(b != null){
                relatedPosts = (ArrayList<Object>) b.getSerializable("com.solberix.tracker.related_posts");
                textForHighlight = (HashMap<Object,Object>) b.getSerializable("com.solberix.tracker.highlight_text");
                searchText = b.getString("com.solberix.tracker.search_text");
                finalPage = b.getBoolean("com.solberix.tracker.final_page");
                group = b.getParcelable("com.solberix.tracker.social_group");
                allGroups = b.getBoolean("com.solberix.tracker.all_groups");

            }
            // A fresh launch starts at page 1 with no fetch in progress, because the extras
            // already hold the first page.
            relatedPostPageNumber = 1;
            isFetching = false;

        }
        // Requests are not kept across recreation, so the map starts empty on every create.
        requestsPerformed = new HashMap<String, PerformNetworkRequest>();

        adapter = new RelatedPostAdapter(this);
        listView = (ListView) findViewById(R.id.listview_relatedpost_page);
        listView.setAdapter(adapter);

    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys here must match those read in onCreate; renaming one on only one side loses that
        // field on recreation.
        savedInstanceState.putInt("relatedPostPageNumber", relatedPostPageNumber);
        savedInstanceState.putBoolean("finalPage", finalPage);
        savedInstanceState.putBoolean("isFetching", isFetching);
        savedInstanceState.putBoolean("allGroups", allGroups);
        savedInstanceState.putString("searchText", searchText);
        savedInstanceState.putSerializable("textForHighlight", textForHighlight);
        savedInstanceState.putSerializable("relatedPosts", relatedPosts);
        savedInstanceState.putParcelable("group", group);
    }

    @Override
    public void onResume() {
        super.onResume();
        applySkin();
        // Redrawing after a pause lets a visible loading row start a new fetch, since onPause may
        // have cleared isFetching.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests are cancelled when the activity leaves the foreground; their callbacks
        // then never run, so the page step and isFetching are undone here.
        if(requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
            // Only the related-posts request moves the page counter, so only its presence undoes
            // the step.
            if(requestsPerformed.containsKey("getRelatedPostsWithText")) {
                relatedPostPageNumber--;
                isFetching = false;
            }
            // Emptied so the next pause cancels only requests made after this one.
            requestsPerformed.clear();
        }

    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_relatedposts_titlebar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    @Override
	public void requestComplete(final Object obj, final String reqType) {
        Log.d("ActivityRelatedPosts", "requestComplete");
        // The entry is removed for every request type before checking the type, so the map holds
        // only requests still waiting.
        requestsPerformed.remove(reqType);

        if(reqType.equalsIgnoreCase("getRelatedPostsWithText") && obj != null) {
            isFetching = false;
            // The result is a map with items, finalContents and highlights entries.
            Map<Object,Object> data = (Map<Object,Object>) obj;
            ArrayList<Object> items = (ArrayList<Object>) data.get("items");
            relatedPosts.addAll(items);

            // finalContents is compared with the page just fetched. For example, after fetching
            // page 2 a value of 3 keeps the loading row (finalPage false), while 2 or less marks
            // the last page.
            int nextPage = Integer.valueOf(data.get("finalContents").toString());
            if(nextPage > relatedPostPageNumber) {
                finalPage = false;
            } else {
                finalPage = true;
            }

            // Highlights are merged before the refresh because getView looks up each row's text by
            // unique ID.
            textForHighlight.putAll((Map<Object,Object>) data.get("highlights"));


            adapter.notifyDataSetChanged();
        }
	}

	@Override
	public void requestFailed(final Object obj, final String reqType) {
        Log.d("ActivityRelatedPosts", "requestFailed");
        requestsPerformed.remove(reqType);

        if(reqType.equalsIgnoreCase("getRelatedPostsWithText")) {
            // The page number was advanced before the request was sent, so a failed request steps
            // it back and the next request retries the same page. isFetching is cleared so the
            // loading row can retry.
            relatedPostPageNumber--;
            isFetching = false;
        }
    }

    public void backClick(View v) {
        onBackPressed();
    }

    private void loadUserInfo(View v) {
        // The tag is the UserProfile stored on the avatar in getView.
        UserProfile user = (UserProfile)v.getTag();
        Intent i = new Intent();
        i.putExtra("selected_user", user.getUniqueID());
        i.setClass(this, ActivityPublicProfile.class);
        startActivity(i);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    private void loadPostDetails(final View v) {
        Log.d("ActivityRelatedPosts", "loadPostDetails");
        // The row's tag is its list position, set at the end of getView.
        int position = Integer.valueOf(v.getTag().toString());
        Object object = relatedPosts.get(position);

        Intent i = new Intent();
        Bundle b = new Bundle();
        // Types are matched by exact class, so an instance of a subclass matches none of these
        // branches.
        if(object.getClass() == SocialPost.class) {
            final SocialPost post = (SocialPost) object;
            // Tips open ActivityTip. Both survey kinds open ActivitySurvey, with survey_style true
            // for the style variant, and every other post type opens ActivityConversation.
            if(post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_TIP) {
                b.putParcelable("selected_tip_post", post);
                i.setClass(this, ActivityTip.class);
            } else if(post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION) {
                b.putParcelable("selected_survey_post", post);
                i.setClass(this, ActivitySurvey.class);
            } else if(post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION) {
                b.putParcelable("selected_survey_post", post);
                b.putBoolean("survey_style", true);
                i.setClass(this, ActivitySurvey.class);
            } else {
                b.putParcelable("selected_post", post);
                i.setClass(this, ActivityConversation.class);
            }
        } else if(object.getClass() == SocialAnswer.class) {
            SocialAnswer answer = (SocialAnswer) object;
            // Answers and comments are wrapped in a SocialFeed and handed to the conversation
            // screen under selected_feed.
            SocialFeed feed = new SocialFeed();
            // Answer type 0 maps to the plain answer content type and 1 to the survey-style answer
            // type; any other value leaves the content type unset.
            if(answer.getAnswerType() == 0) {
                feed.setContentType(SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE);
            } else if(answer.getAnswerType() == 1) {
                feed.setContentType(SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE);
            }
            feed.setMessage(answer.getContent());
            feed.setCreatedDate(answer.getCreatedDate());
            feed.setUserInfo(answer.getUserInfo());
            // The answer's unique ID goes in as the feed target; the comment branch below sets no
            // target.
            feed.setTargetId(answer.getUniqueID());

            b.putParcelable("selected_feed", feed);
            i.setClass(this, ActivityConversation.class);
        } else if(object.getClass() == SocialComment.class) {
            SocialComment comment = (SocialComment) object;
            SocialFeed feed = new SocialFeed();
            feed.setContentType(SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE);
            feed.setMessage(comment.getContent());
            feed.setCreatedDate(comment.getCreatedDate());
            feed.setUserInfo(comment.getUserInfo());

            b.putParcelable("selected_feed", feed);
            i.setClass(this, ActivityConversation.class);
        }

        i.putExtras(b);
        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    private void fetchRelatedPostsOfGroup() {
        Log.d("ActivityRelatedPosts", "fetchRelatedPostsOfGroup");
        // Both are set before the request is sent, so a getView pass that runs while it is pending
        // does not start a second one; the failure paths step the counter back.
        isFetching = true;
        relatedPostPageNumber += 1;

        loadMorePostsForPage(relatedPostPageNumber);
    }

    private void loadMorePostsForPage(int pageNum) {
        Log.d("ActivityRelatedPosts", "loadMorePostsForPage-searchText->" + searchText);
        // group is dereferenced here and in the request, so it must have been set from the extras
        // or the saved state.
        Log.d("ActivityRelatedPosts", "loadMorePostsForPage-group.getUniqueID()->" + group.getUniqueID());
        // Without a connection no request is sent and a dialog is shown. The page number is
        // stepped back and isFetching cleared, so the loading row can fetch again later.
        if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
            PerformNetworkRequest request = SocialWebServiceManager.getRelatedPostsWithText(searchText, group.getUniqueID(), allGroups, pageNum, this);
            // Stored under the key that onPause and the callbacks use to recognise this request.
            requestsPerformed.put("getRelatedPostsWithText", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            relatedPostPageNumber--;
            isFetching = false;
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Static, and holding the activity only through a WeakReference, so the adapter does not keep
     * the activity alive. Each method reads the activity's fields through it and expects the
     * reference to still be set.
     */
    public static class RelatedPostAdapter extends BaseAdapter {
        private final WeakReference<ActivityRelatedPosts> parentWeakReference;

        public RelatedPostAdapter(ActivityRelatedPosts relatedPost) {
            parentWeakReference = new WeakReference<ActivityRelatedPosts>(relatedPost);
        }

        @Override
        public int getCount() {
            ActivityRelatedPosts relatedPostActivity = parentWeakReference.get();
            int size = relatedPostActivity.relatedPosts.size();
            // While more pages exist, one extra row is counted for the loading indicator: 20 items
            // with finalPage false give 21 rows, the last at position 20.
            return size + (relatedPostActivity.finalPage ? 0 : 1);
        }

        @Override
        public Object getItem(final int position) {
            ActivityRelatedPosts relatedPostActivity = parentWeakReference.get();
            // The loading row's position has no item, so it yields null.
            return (position >= relatedPostActivity.relatedPosts.size()) ? null : relatedPostActivity.relatedPosts.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports ID 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ActivityRelatedPosts relatedPostActivity = parentWeakReference.get();
            Log.d("ActivityRelatedPosts", "getView");
            View currentRowView = convertView;
            // the extra last row shows a loading indicator and triggers fetching the next page
            if(relatedPostActivity.relatedPosts.size() > 0
                    && position == relatedPostActivity.relatedPosts.size()) {
                LayoutInflater inflater = LayoutInflater.from(relatedPostActivity);
                currentRowView = inflater.inflate(R.layout.list_item_loading, null);
                // A null tag marks this view as the loading row, so the check below inflates a new
                // post layout instead of reusing it.
                currentRowView.setTag(null);
                if(relatedPostActivity.isFetching == false) {
                    relatedPostActivity.fetchRelatedPostsOfGroup();
                }
            } else {
                // A recycled view is reused only when it carries a post row's position tag.
                // Loading rows (null tag) and views tagged add_post are replaced by a fresh post
                // layout.
                if(currentRowView == null
                        || currentRowView.getTag() == null
                        || currentRowView.getTag().toString().contains("add_post")) {
                    LayoutInflater inflater = LayoutInflater.from(relatedPostActivity);
                    currentRowView = inflater.inflate(R.layout.list_item_post, null);
                }

                final View selectedView = currentRowView;
                LinearLayout l = (LinearLayout) currentRowView.findViewById(R.id.layout_parent);
                // With more than one item, the last row takes the bottom background only when no
                // loading row follows it. A single item always takes the bottom background.
                if(relatedPostActivity.relatedPosts.size() > 1) {
                    if(position == relatedPostActivity.relatedPosts.size()-1
                            && relatedPostActivity.finalPage == true) {
                        l.setBackgroundResource(R.drawable.bg_feed_bottom);
                    } else {
                        l.setBackgroundResource(R.drawable.bg_feed_middle);
                    }
                } else {
                    l.setBackgroundResource(R.drawable.bg_feed_bottom);
                }
                l.invalidate();

                Object object = relatedPostActivity.relatedPosts.get(position);
                UserProfile profile = null;
                String prefix = "";
                Date createdDate = null;
                String uniqueID = null;

                // Each item type supplies the author, date and ID, plus a label prefix: surveys
                // and tips get a title prefix, type-0 answers the answer prefix and comments the
                // comment prefix. Other posts have none.
                if(object.getClass() == SocialPost.class) {
                    final SocialPost post = (SocialPost) object;
                    profile = post.getUserInfo();
                    createdDate = post.getCreatedDate();
                    uniqueID = post.getUniqueID();

                    if(post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION) {
                        prefix = relatedPostActivity.getString(R.string.survey_title) + ": ";
                    } else if(post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_TIP) {
                        prefix = relatedPostActivity.getString(R.string.tip_title) + ": ";
                    }

                } else if(object.getClass() == SocialAnswer.class) {
                    SocialAnswer answer = (SocialAnswer) object;
                    profile = answer.getUserInfo();
                    createdDate = answer.getCreatedDate();
                    uniqueID = answer.getUniqueID();
                    if(answer.getAnswerType() == 0) {
                        prefix = relatedPostActivity.getString(R.string.survey_answer_prefix) + ": ";
                    }
                } else if(object.getClass() == SocialComment.class) {
                    SocialComment comment = (SocialComment) object;
                    profile = comment.getUserInfo();
                    createdDate = comment.getCreatedDate();

                    prefix = relatedPostActivity.getString(R.string.tip_comment_prefix) + ": ";
                    uniqueID = comment.getUniqueID();
                }

                if(object!=null) {
                    SmartImageView imageV = (SmartImageView) currentRowView.findViewById(R.id.imageButton_profile);
                    imageV.setImageUrl(profile.getPhotoURLString());
                    imageV.setBackgroundResource(R.drawable.bg_round_transparent);
                    // The profile is kept in the avatar's tag for loadUserInfo.
                    imageV.setTag(profile);
                    imageV.setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(final View v) {
                            relatedPostActivity.loadUserInfo(v);
                        }
                    });

                    ((TextView) currentRowView.findViewById(R.id.textView_username)).setText(profile.getDisplayName());

                    // The shown text comes from textForHighlight by unique ID, not from the item
                    // itself. A missing entry leaves postContent null, which string concatenation
                    // writes out as null.
                    final String postContent = (String) relatedPostActivity.textForHighlight.get(uniqueID);
                    // The uncoloured string is kept for the link hit test in the touch listener.
                    final String text2 = prefix + postContent;

                    ((TextView) currentRowView.findViewById(R.id.textView_feed_message)).setText(TextManipulationUtil.changeForegroundColorForText(prefix+postContent));
                    ((TextView) currentRowView.findViewById(R.id.textView_feed_message))
                            .setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View arg0, MotionEvent arg1) {
                                    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                                        // Pressing the message text shows the whole row as
                                        // pressed.
                                        selectedView.setPressed(true);

                                    } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                                        // On release, a touch on a web URL span or on a link found
                                        // in text2 returns false so the TextView handles it. Any
                                        // other touch is forwarded as a row click and consumed.
                                        boolean clickedURL = false;
                                        TextView messageTV = (TextView) arg0;

                                        URLSpan[] links = messageTV.getUrls();
                                        Layout layout = messageTV.getLayout();

                                        if (links != null && links.length > 0) {
                                            // The cast expects the coloured text to have been
                                            // stored in the TextView as a SpannableString.
                                            SpannableString messageString = (SpannableString) messageTV
                                                    .getText();
                                            clickedURL = TextManipulationUtil.isTouchingWebURLinTextView(
                                                    messageString, layout, links, arg1);
                                        }
                                        boolean clickedLink = TextManipulationUtil.isTouchingLinkinTextView(layout,
                                                arg1, text2);
                                        if (clickedURL || clickedLink) {
                                            return false;
                                        } else {
                                            selectedView.performClick();
                                            selectedView.setPressed(true);
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });

                    ((TextView) currentRowView.findViewById(R.id.textView_created_time)).setText(SocialUtility.shortened_displayTimeFromTime(createdDate));
                }

                // loadPostDetails reads this position tag, and the non-null tag lets the view be
                // recycled as a post row.
                currentRowView.setTag(position);
                currentRowView.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(final View v) {
                        relatedPostActivity.loadPostDetails(v);
                    }
                });

                currentRowView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Returning false leaves long presses unconsumed.
                        return false;
                    }
                });
            }

            return currentRowView;
        }
    }
}
