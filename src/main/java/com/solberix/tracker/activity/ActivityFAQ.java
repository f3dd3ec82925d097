/*
 * Shows a list of FAQ questions fetched through SocialWebServiceManager and opens
 * ActivityFAQAnswer for the tapped one. getFAQ stores the pending request in requestsPerformed,
 * and the manager reports back through requestComplete or requestFailed. A completed result
 * becomes faqInfo, which refreshDisplayWithData splits into parallel questions and answers lists
 * that faqAdapter reads. onStop cancels and forgets pending requests, and onStart fetches again
 * only when no data has arrived and nothing is pending. When opened with from_support set, a
 * different layout is used and a footer link composes a support email.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.social.activity.PerformNetworkRequest;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.social.activity.SocialWebServiceManagerCallback;
import com.solberix.tracker.utils.ViewGenerator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityFAQ extends SuperActivity implements SocialWebServiceManagerCallback{

	private ArrayList<String> questions;
	private ArrayList<String> answers;

	/**
	 * Pending requests by key; an empty map is what lets onStart start a new fetch.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;
	/**
	 * Each map holds one entry under the keys question and answer; it stays null until a request
	 * completes.
	 */
	private ArrayList<Map<String, String>> faqInfo;

	private ListView listView;
	private faqAdapter adapter;
	private View footerView;
	private TextView loadingTextView;

	private final FAQHandler backupHandler = new FAQHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestsPerformed = new HashMap<String, PerformNetworkRequest>();

		questions = new ArrayList<String>();
		answers = new ArrayList<String>();

		boolean fromSupport = false;
		Bundle b = getIntent().getExtras();
		// Without extras, or with from_support false, the plain FAQ layout is used.
		if (b != null) {
			fromSupport = b.getBoolean("from_support");
			if(fromSupport){
			    setContentView(R.layout.activity_email_support);				
			}
			else{
			    setContentView(R.layout.activity_faq);
			}
		}
		else{
		    setContentView(R.layout.activity_faq);
		}

		adapter = new faqAdapter(this);

		listView = (ListView) findViewById(R.id.listview_faq_list);

		if(fromSupport){
            Log.d("ActivityFAQ", "fromSupport");
            LayoutInflater inflater = getLayoutInflater();
            // The footer is added before setAdapter below, which older Android versions require
            // for ListView footers.
            footerView = inflater.inflate(R.layout.layout_footer, null, true);
            // Stays hidden until refreshDisplayWithData has questions to show.
            footerView.setVisibility(View.GONE);
            listView.addFooterView(footerView);
            listView.setFooterDividersEnabled(false);

            TextView contactTextView = (TextView) footerView.findViewById(R.id.textview_footer);
            contactTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onClickEmailSupport();
                }
            });
		}

		listView.setAdapter(adapter);

		loadingTextView = (TextView) findViewById(R.id.textview_loading);
		loadingTextView.setVisibility(View.VISIBLE);

		// This puts a request in requestsPerformed, so the onStart that follows onCreate does not
		// start a second fetch.
		getFAQ();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Fetches again only when an earlier onStop cancelled the request before any data came
		// back.
		if (faqInfo == null && requestsPerformed.isEmpty()) {
			loadingTextView.setVisibility(View.VISIBLE);
			getFAQ();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			// The map's values are copied into a list for cancelNetworkRequest; the map is then
			// cleared so onStart sees nothing pending.
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
			requestsPerformed.clear();
		}
	}

	@Override
	protected void applySkin() {

		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_faq_titlebar);
		setBackgroundById(R.id.button_faq_back);

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void requestComplete(Object obj, String requestType) {

		// Removes by the type the manager reports, then casts the result without a check to the
		// list of question and answer maps.
		requestsPerformed.remove(requestType);
		loadingTextView.setVisibility(View.INVISIBLE);

		faqInfo = (ArrayList<Map<String, String>>) obj;
		refreshDisplayWithData();
	}

	@Override
	public void requestFailed(Object obj, String requestType) {
		Log.d("ActivityEditor", "requestFailed");
		requestsPerformed.remove(requestType);
		loadingTextView.setVisibility(View.INVISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.social_activity_backup_custom_dialog_there_was);

		builder.setMessage(text);
		builder.setPositiveButton(R.string.dialog_delete_OK, null);
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/*---------------------------------- Click Method ----------------------------------*/

	public void backClick(View v) {
		onBackPressed();
	}

	/**
	 * pos indexes questions and answers together, which refreshDisplayWithData keeps aligned.
	 */
	private void clickAnswer(int pos){
		Intent i = new Intent(this, ActivityFAQAnswer.class);
		i.putExtra("answer", answers.get(pos));
		i.putExtra("question", questions.get(pos));
		startActivity(i);
	}

	/*---------------------------------- FAQ methods ----------------------------------*/
	private void getFAQ() {
		PerformNetworkRequest request = SocialWebServiceManager.getFAQInformation(
				Locale.getDefault().getLanguage(), this);
		// Stored under a fixed key, so a second call replaces the first entry rather than adding
		// one.
		requestsPerformed.put("editConversationForPostWithID", request);
	}

	/**
	 * Does nothing while faqInfo is null; otherwise it rebuilds both lists from scratch so one
	 * index always gives a matching question and answer, and a missing key adds null.
	 */
	private void refreshDisplayWithData() {

		if (faqInfo != null) {
			questions.clear();
			answers.clear();
			for (Map<String, String> contents : faqInfo) {
				questions.add(contents.get("question"));
				answers.add(contents.get("answer"));
			}
			if (footerView != null)
				footerView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Opens a chooser for apps handling message/rfc822. The subject depends on isDeluxe, and the
	 * body ends with the device maker and model, the OS release and the app's versionName, which
	 * stays empty if the package lookup fails.
	 */
	private void onClickEmailSupport() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL,new String[] { "support@support.example" });
		if (ApplicationPeriodTrackerLite.isDeluxe()) {
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_support_email_subject));
		} else {
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_support_email_subject_lite));
		}

		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String bodyText = String.format("Feedback here:\n\n\nDevice: %s\nOS: %s\nPtracker: %s",Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE,versionName);
		intent.putExtra(Intent.EXTRA_TEXT, bodyText);

		startActivity(Intent.createChooser(intent, ""));
	}

	/*---------------------------------- Adapter ----------------------------------*/

	public static class faqAdapter extends BaseAdapter {

		/**
		 * Weak so the adapter does not keep the activity reachable; each method reads the referent
		 * again.
		 */
		private final WeakReference<ActivityFAQ> parentWeakReference;

		public faqAdapter(ActivityFAQ parent) {
			this.parentWeakReference = new WeakReference<ActivityFAQ>(parent);
		}

		@Override
		public int getCount() {
			ActivityFAQ parentActivity = parentWeakReference.get();
			return parentActivity.questions.size();
		}

		@Override
		public Object getItem(int position) {
			ActivityFAQ parentActivity = parentWeakReference.get();
			return parentActivity.questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ActivityFAQ parentActivity = parentWeakReference.get();

			Log.d("getView", "position->" + position);

			if (convertView == null) {
				// setPadding takes pixels, so the 20 pixel left indent varies in physical size
				// with screen density.
				convertView = ViewGenerator.inflateView(parentActivity, R.layout.list_item_generic);
				((RelativeLayout) convertView.findViewById(R.id.relative_generic_item)).setPadding(20, 0, 0, 0);;
			}

			convertView.setBackgroundColor(Color.WHITE);
			// The tag and the listener are reset on each bind, so a recycled row always opens the
			// question at its current position.
			convertView.setTag(position);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = Integer.valueOf(v.getTag().toString());
					Log.d("getView", "position->" + pos);
					parentActivity.clickAnswer(pos);
				}
			});

			String question = getItem(position).toString();

			if (question != null) {
				TextView genericTextView = (TextView) convertView.findViewById(R.id.textview_generic_name);
				genericTextView.setText(question);
				genericTextView.setTypeface(Typeface.DEFAULT);
				
				TextView genericValueTextView = (TextView) convertView.findViewById(R.id.textview_generic_value);
                // Empties the value column of the shared generic row layout, which this list does
                // not use.
                genericValueTextView.setText("");
			}

			return convertView;
		}
	}

	/*---------------------------------- FAQ Handler ----------------------------------*/

	public static class FAQHandler extends Handler {

		/**
		 * Weak so a queued message does not keep the activity reachable.
		 */
		private final WeakReference<ActivityFAQ> parentWeakReference;

		public FAQHandler(ActivityFAQ parent) {
			this.parentWeakReference = new WeakReference<ActivityFAQ>(parent);
		}

		@Override
		public void handleMessage(Message msg) {

			ActivityFAQ parentActivity = parentWeakReference.get();

			parentActivity.loadingTextView.setVisibility(View.INVISIBLE);

			// A message whose obj text contains process_faq counts as success; anything else,
			// including a null message, shows the error dialog, and any exception from building it
			// is swallowed.
			if (msg != null && msg.obj.toString().contains("process_faq")) {
				parentActivity.refreshDisplayWithData();
			} else {
				try {
					parentActivity.getDialogNeutral(
							parentActivity.getString(R.string.info),
							parentActivity.getString(R.string.activity_backup_custom_dialog_there_was),
							parentActivity.getString(R.string.button_ok), null).show();
				} catch (Exception e) {
				}
			}
		}
	}
}
