/*
 * Lists posts marked helpful, handed over by the caller in intent extras, and lets the user pick
 * one to link. onCreate reads the group name for the title and a serialized list of SocialFeed.
 * HelpfulPostAdapter renders each post with the author's photo and name, a type-prefixed summary
 * built by getFeedStringWithFeed, and two dates. Each row's add-link button carries its position,
 * which addLink uses to look up the post and return it to the caller as result code 1002 under the
 * "feed_linked" extra.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.solberix.tracker.utils.SocialUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityHelpfulPost extends SuperActivity {

    /**
     * Filled once from the "helpful_posts" extra; it stays empty when that extra is missing.
     */
    private ArrayList<SocialFeed> helpfulPosts;
    private String groupName;
    private HelpfulPostAdapter adapter;
    private ListView listView;

    /* (non-Javadoc)
     * @see com.solberix.tracker.activity.SuperActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_helpful_post);

        // The empty default leaves the title blank when the activity is started without extras.
        groupName = "";
        helpfulPosts = new ArrayList<SocialFeed>();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            groupName = extras.getString("group_name");
            // A null list leaves helpfulPosts empty, so the adapter shows no rows.
            ArrayList<SocialFeed> feeds = (ArrayList<SocialFeed>) extras.getSerializable("helpful_posts");
            if (feeds != null) {
                helpfulPosts.addAll(feeds);
            }
        }

        TextView title = (TextView) findViewById(R.id.textview_titlebar_helpful_post);
        title.setText(groupName);

        adapter = new HelpfulPostAdapter();
        listView = (ListView) findViewById(R.id.listview_helpful_post);
        listView.setAdapter(adapter);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // The skin is applied again on each resume, so a change made elsewhere appears on return.
        applySkin();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /* (non-Javadoc)
     * @see com.solberix.tracker.activity.SuperActivity#applySkin()
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_helpful_post_titlebar);
        setBackgroundById(R.id.button_helpful_post_back);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    // click functions
    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * Each known content type gets a label prefix, and any other type gets none. Survey answers
     * and tip comments append the message body; all other types append the title. For example, a
     * tip titled "Cramps" gives "Tip: Cramps", and a tip comment with the message "Thanks" gives
     * "Tip comment: Thanks".
     */
    private String getFeedStringWithFeed(SocialFeed feed) {
        Log.d("ActivityHelpfulPost", "getFeedStringWithFeed");

        String feedString = "";

        if (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE) {
            feedString = "Survey: ";
        } else if (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE) {
            feedString = "Survey answer: ";
        } else if (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE) {
            feedString = "Tip: ";
        } else if (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE) {
            feedString = "Tip comment: ";
        } else if (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE) {
            feedString = "Answer: ";
        }

        if ((feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE) ||
                (feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE)) {
            feedString = String.format("%s%s", feedString, feed.getMessage());
        } else {
            feedString = String.format("%s%s", feedString, feed.getTitle());
        }

        return feedString;
    }

    private void addLink(View v) {
        Log.d("ActivityHelpfulPost", "addLink");

        // The tag is the row position that getView stored on the button.
        int position = Integer.valueOf(v.getTag().toString());
        SocialFeed feed = helpfulPosts.get(position);

        if (feed != null) {
            // The launching intent is reused as result data, so the caller's extras come back
            // together with the chosen feed.
            Intent intent = getIntent();
            intent.putExtra("feed_linked", feed);

            // The result is set before onBackPressed finishes the activity, so the caller receives
            // it.
            setResult(1002, intent);
            onBackPressed();
        }
    }

    public class HelpfulPostAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return helpfulPosts.size();
        }

        @Override
        public Object getItem(int position) {
            return helpfulPosts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // Rows in this adapter are never given a tag, so each call inflates a new row instead
            // of reusing convertView.
            if (rowView == null || rowView.getTag() == null) {
                LayoutInflater inflater = LayoutInflater.from(ActivityHelpfulPost.this);
                rowView = inflater.inflate(R.layout.item_helpful_post, null);
            }

            TextView markHelpful = (TextView) rowView.findViewById(R.id.textView_marked_helpful);
            SmartImageView imageV = (SmartImageView) rowView.findViewById(R.id.imageButton_profile);
            TextView username = (TextView) rowView.findViewById(R.id.textView_username);
            TextView message = (TextView) rowView.findViewById(R.id.textView_message);
            TextView createdTime = (TextView) rowView.findViewById(R.id.textView_created_time);

            SocialFeed feed = helpfulPosts.get(position);

            if (feed != null) {
                // Dates use month/day/year order in the device's default locale and time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                formatter.setTimeZone(TimeZone.getDefault());

                // Without a created date, the marked-helpful label keeps the text from the
                // inflated layout.
                if (feed.getCreatedDate() != null) {
                    String markedHelpfulDate = formatter.format(feed.getCreatedDate());
                    markHelpful.setText(String.format("%s %s", getString(R.string.marked_helpful_text), markedHelpfulDate));
                }

                // The photo, its tag and the name all come from the feed's author profile.
                imageV.setImageUrl(feed.getUserInfo().getPhotoURLString());
                imageV.setTag(feed.getUserInfo());
                imageV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                username.setText(feed.getUserInfo().getDisplayName());
                message.setText(getFeedStringWithFeed(feed));
                createdTime.setText(SocialUtility.shortened_displayTimeFromTime(feed.getCreatedDate()));

                Button addLinkbutton = (Button) rowView.findViewById(R.id.button_add_link);
                // The position tag lets addLink find the post.
                addLinkbutton.setTag(position);
                addLinkbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addLink(v);
                    }
                });
            }

            // Row taps do nothing, and the long-press handler returns false, so it does not
            // consume the event.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            return rowView;
        }
    }
}
