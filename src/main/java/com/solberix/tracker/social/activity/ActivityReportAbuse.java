/*
 * Lets a user report a post, answer, comment or conversation taken from the launching intent's
 * extras, by picking one of three abuse categories and typing a reason. onCreate reads the extras,
 * fills the summary labels through updateUI and builds one selectable row per category through
 * iterateMyGroups. Tapping a row changes selectedAbuseType, which is the index sent to the server.
 * submitClick checks account status, first name and age, then shows a touch-blocking overlay and
 * calls sendReportRequest, which stores the request in requestsPerformed under its request-type
 * name. requestComplete and requestFailed remove that entry, hide the overlay and show a dialog,
 * and onPause cancels any entries still recorded.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityReportAbuse extends SuperActivity  implements SocialWebServiceManagerCallback
{
    /**
     * Labels of the selectable abuse categories, in display order; a row's position in this list
     * is the integer sent as the abuse type.
     */
    private ArrayList<String> abuseTypes;
    /**
     * Index into abuseTypes of the highlighted row; it starts at 0, so the first category is
     * preselected.
     */
    private int selectedAbuseType;
    /**
     * These four targets come from the intent extras and any of them may be null; updateUI and
     * sendReportRequest each use the first non-null one in their own check order.
     */
    private SocialPost post;
    private SocialAnswer answer;
    private SocialComment comment;
    private SocialConversation conversation;
    private EditText reasonEditText;
    private View loadingView;
    /**
     * Pending requests keyed by request-type name, so a second request of the same type replaces
     * the earlier entry; the callbacks remove entries and onPause cancels any that remain.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;
    /**
     * Row currently drawn highlighted, set while the rows are built so onClickReason can reset it
     * to white.
     */
    private View currentlySelectedRowView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_abuse);

        selectedAbuseType = 0;
        requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        abuseTypes = new ArrayList<>();
        abuseTypes.add(getString(R.string.abuse_type_profanity));
        abuseTypes.add(getString(R.string.abuse_type_spam));
        abuseTypes.add(getString(R.string.abuse_type_underage));

        reasonEditText = (EditText) findViewById(R.id.textview_report_reason);
        reasonEditText.setMaxLines(4);

        // Without extras all four targets stay null, and updateUI then leaves every label empty.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            post = b.getParcelable("selected_post");
            answer = b.getParcelable("selected_answer");
            comment = b.getParcelable("selected_comment");
            conversation = b.getParcelable("selected_conversation");
        }

        loadingView = findViewById(R.id.layout_loading);
        // Returning true consumes every touch while the overlay is visible, so the form cannot be
        // used during a request.
        loadingView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);

        // The labels depend on the targets read above, so this call has to come after the extras
        // are read.
        updateUI();
        iterateMyGroups();
    }

    public void onResume()
    {
        super.onResume();

        applySkin();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancels requests still in flight so that no callback updates this screen after it leaves
        // the foreground; the map itself is not cleared here.
        if (requestsPerformed.size() > 0)
        {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }
    }

    /**
     * Runs on every resume and rereads the skin name, then reapplies backgrounds to the title bar
     * and its two buttons.
     */
    protected void applySkin()
    {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_abuse_titlebar);
        setBackgroundById(R.id.button_abuse_back);
        setBackgroundById(R.id.button_abuse_right);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        // Zero means no enter animation for the screen revealed underneath, while this one leaves
        // with the dismiss animation.
        overridePendingTransition(0, R.anim.dismiss_out);
    }

    /**
     * reqType is the key the request was stored under; only the four report types show the
     * thank-you dialog, and its OK button closes this screen.
     */
    public void requestComplete(Object obj, String reqType)
    {
        Log.d("ActivityReportAbuse", "requestComplete");

        // Removing the key first means a later onPause will not try to cancel a request that has
        // already finished.
        requestsPerformed.remove(reqType);
        loadingView.setVisibility(View.INVISIBLE);

        if (reqType.equalsIgnoreCase("reportAbuseForConversationWithID") ||
                reqType.equalsIgnoreCase("reportAbuseForPostWithID") ||
                reqType.equalsIgnoreCase("reportAbuseForAnswerWithID") ||
                reqType.equalsIgnoreCase("reportAbuseForCommentWithID"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String text = getString(R.string.thank_you_reporting_text);
            builder.setMessage(text);

            builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    ActivityReportAbuse.this.onBackPressed();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Chooses the message by precedence: no connection first, then HTTP 422 as an already-reported
     * item, and the generic error otherwise.
     */
    public void requestFailed(Object obj, String reqType)
    {
        Log.d("ActivityReportAbuse", "requestFailed");

        requestsPerformed.remove(reqType);
        loadingView.setVisibility(View.INVISIBLE);

        if (reqType.equalsIgnoreCase("reportAbuseForConversationWithID") ||
                reqType.equalsIgnoreCase("reportAbuseForPostWithID") ||
                reqType.equalsIgnoreCase("reportAbuseForAnswerWithID") ||
                reqType.equalsIgnoreCase("reportAbuseForCommentWithID"))
        {
            // obj is cast to SocialHttpResponse; when it is null and the device is online, the
            // generic message is kept.
            SocialHttpResponse resp  = (SocialHttpResponse) obj;

            String errorMessage = getString(R.string.report_abuse_error_message);
            if (!ApplicationPeriodTrackerLite.hasInternetConnection())
            {
                errorMessage = getString(R.string.activity_log_in_internet_connection);
            }
            else if (resp != null && resp.getStatusCode() == 422)
            {
                errorMessage = getString(R.string.report_abuse_redundant_message);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(R.string.dialog_delete_OK, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    public void backClick(View v)
    {
        onBackPressed();
    }

    /**
     * An active account must have a non-empty first name and an age above zero before anything is
     * sent, an inactive account only gets a notice, and any other status opens sign-up or log-in.
     * Example: an active user with a name but age 0 gets the age prompt and no request.
     */
    public void submitClick(View v)
    {
        FirebaseAnalytics.getInstance(this).logEvent("report_abuse", null);

        Log.d("ActivityReportAbuse", "submitClick");
        UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
        if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
        {
            UserProfile user = UserAccountEngine.userInfo;
            if (user.getFirstName() != null && !user.getFirstName().isEmpty())
            {
                // An age of zero or below counts as not set.
                if (user.getAge() <= 0)
                    showCompleteProfileAgeAlert();
                else
                {
                    // The overlay is shown before sending. An encoding failure or a missing
                    // connection in sendReportRequest hides it again, and requestComplete or
                    // requestFailed hides it otherwise.
                    loadingView.setVisibility(View.VISIBLE);
                    sendReportRequest();
                }
            }
            else
            {
                showCompleteProfileAlert();
            }
        }
        else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_inactive_account_text));
            builder.setPositiveButton(R.string.dialog_delete_OK, null);
            builder.setNegativeButton(R.string.dialog_btn_cancel, null);
            builder.setCancelable(true);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
            showLoginSignup();
    }

    /**
     * OK opens the profile-name screen; the report is not resent on return, so the user has to tap
     * submit again.
     */
    private void showCompleteProfileAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = getString(R.string.complete_profile_text);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent(ActivityReportAbuse.this, ActivityUpdateProfileName.class);
                startActivity(i);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as the name prompt, but OK opens the age options screen instead.
     */
    private void showCompleteProfileAgeAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String text = getString(R.string.complete_profile_age_text);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent(ActivityReportAbuse.this, ActivityAgeOptions.class);
                startActivity(i);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Uses the present animations rather than the push animations used for the profile screens.
     */
    private void showLoginSignup()
    {
        Intent intent = new Intent(ActivityReportAbuse.this, ActivitySignupLogin.class);
        startActivity(intent);

        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    /**
     * Checks the targets in the order conversation, answer, comment, post and labels only the
     * first non-null one; when none is set, all three labels are set to empty strings.
     */
    private void updateUI()
    {
        Log.d("ActivityReportAbuse", "updateUI");

        TextView typeValue = (TextView) findViewById(R.id.textview_type_value);
        TextView authorValue = (TextView) findViewById(R.id.textview_author_value);
        TextView subjectValue = (TextView) findViewById(R.id.textview_subject_value);

        String type = "";
        String author = "";
        String subject = "";
        if (conversation != null)
        {
            type = getString(R.string.chat_reply_text);
            author = conversation.getUserInfo().getDisplayName();
            subject = conversation.getContent();
        }

        else if (answer != null)
        {
            type = getString(R.string.survey_answer_text);
            author = answer.getUserInfo().getDisplayName();
            subject = answer.getContent();
        }

        else if (comment != null)
        {
            type = getString(R.string.tip_comment_text);
            author = comment.getUserInfo().getDisplayName();
            subject = comment.getContent();
        }

        else if (post != null)
        {
            // Posts show their title rather than their content.
            author = post.getUserInfo().getDisplayName();
            subject = post.getTitle();

            // Standard and survey-style questions share the question label, survey questions get
            // their own label, and every other post type is labelled as a tip.
            if (post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION
                    || post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION)
                type = getString(R.string.question_text);
            else if (post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION)
                type = getString(R.string.survey_question_text);
            else
                type = getString(R.string.tip_title);
        }

        typeValue.setText(type);
        authorValue.setText(author);
        subjectValue.setText(subject);
    }

    /**
     * Reports the first non-null target in the order conversation, post, answer, comment, with the
     * selected category index and the typed reason. Each request is stored under the same name
     * that the callbacks compare reqType against.
     */
    private void sendReportRequest()
    {
        Log.d("ActivityReportAbuse", "sendReportRequest");

        if (ApplicationPeriodTrackerLite.hasInternetConnection())
        {
            if (conversation != null)
            {
                // If building the request throws UnsupportedEncodingException, no callback will
                // follow, so the catch hides the overlay itself.
                try
                {
                    PerformNetworkRequest request = SocialWebServiceManager.reportAbuseForConversationWithID(conversation.getUniqueID(), selectedAbuseType, reasonEditText.getText().toString(), this);
                    requestsPerformed.put("reportAbuseForConversationWithID", request);
                }
                catch (UnsupportedEncodingException e) {loadingView.setVisibility(View.INVISIBLE);}
            }
            else if (post != null)
            {
                try
                {
                    PerformNetworkRequest request = SocialWebServiceManager.reportAbuseForPostWithID(post.getUniqueID(), selectedAbuseType, reasonEditText.getText().toString(), this);
                    requestsPerformed.put("reportAbuseForPostWithID", request);
                }
                catch (UnsupportedEncodingException e) {loadingView.setVisibility(View.INVISIBLE);}
            }
            else if (answer != null)
            {
                try
                {
                    PerformNetworkRequest request = SocialWebServiceManager.reportAbuseForAnswerWithID(answer.getUniqueID(), selectedAbuseType, reasonEditText.getText().toString(), this);
                    requestsPerformed.put("reportAbuseForAnswerWithID", request);
                }
                catch (UnsupportedEncodingException e) {loadingView.setVisibility(View.INVISIBLE);}
            }
            else if (comment != null)
            {
                try
                {
                    PerformNetworkRequest request = SocialWebServiceManager.reportAbuseForCommentWithID(comment.getUniqueID(), selectedAbuseType, reasonEditText.getText().toString(), this);
                    requestsPerformed.put("reportAbuseForCommentWithID", request);
                }
                catch (UnsupportedEncodingException e) {loadingView.setVisibility(View.INVISIBLE);}
            }
        }

        else
        {
            // No request is made on this path, so no callback will hide the overlay that
            // submitClick showed.
            loadingView.setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Builds one tappable row per abuse type inside a fresh vertical container, tags each row with
     * its index and highlights the row that matches selectedAbuseType.
     */
    private void iterateMyGroups()
    {
        Log.d("ActivityReportAbuse", "iterateMyGroups");

        int position = 0;

        // Inflate a selectable row for each abuse type
        LinearLayout layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static_abuse_type);
        LayoutInflater inflaterStatic = getLayoutInflater();
        View separatorViewStatic = null;
        LinearLayout mainStatic  = new LinearLayout(this);
        mainStatic.setOrientation(LinearLayout.VERTICAL);
        mainStatic.removeAllViews();
        // Clearing the host first keeps repeated calls from stacking containers on top of each
        // other.
        layoutForInflateStatic.removeAllViews();
        layoutForInflateStatic.addView(mainStatic);

        for(String reasonSelected : abuseTypes)
        {
            final View rowViewStatic = inflaterStatic.inflate(R.layout.list_item_title_value, null,true);

            rowViewStatic.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onClickReason(v);
                }
            });

            // The tag holds the row's index, which onClickReason reads back as the new
            // selectedAbuseType.
            rowViewStatic.setTag(position);
            separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_social, null,true);

            TextView generic_viewTitle = (TextView) rowViewStatic.findViewById(R.id.textview_generic_title);
            generic_viewTitle.setText(reasonSelected);

            rowViewStatic.setBackgroundColor(Color.WHITE);
            if (selectedAbuseType == position)
            {
                rowViewStatic.setBackgroundColor(0xD8D8D8D8); //(216, 216, 216, 216)
                // Because selectedAbuseType starts at 0, the first row becomes the tracked
                // highlighted row.
                currentlySelectedRowView = rowViewStatic;
            }

            position++;
            mainStatic.addView(rowViewStatic);
            // A separator is added after every row, and the last one is removed after the loop so
            // that separators sit only between rows.
            mainStatic.addView(separatorViewStatic);
        }

        mainStatic.removeView(separatorViewStatic);
    }

    /**
     * Moves the highlight by resetting the previous row to white and storing the tapped row's tag
     * as selectedAbuseType. Example: tapping the third row sets it to 2.
     */
    private void onClickReason(View v)
    {
        currentlySelectedRowView.setBackgroundColor(Color.WHITE);

        int position = Integer.valueOf(v.getTag().toString());
        selectedAbuseType = position;
        currentlySelectedRowView = v;

        currentlySelectedRowView.setBackgroundColor(0xD8D8D8D8); //(216, 216, 216, 216)
    }
}
