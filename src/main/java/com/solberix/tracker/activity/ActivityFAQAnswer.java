/*
 * Shows one FAQ entry from the question and answer extras that ActivityFAQ.clickAnswer sends, with
 * the question upper-cased in the device's default locale.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.Locale;

public class ActivityFAQAnswer extends SuperActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_faq_answer);

		TextView questionTextView = (TextView) findViewById(R.id.textview_question);
		TextView answerTextView = (TextView) findViewById(R.id.textview_answer);
		
		Bundle b = getIntent().getExtras();
		
		if (b != null){
			String question = b.getString("question");
			String answer = b.getString("answer");
			// The default locale is passed so case rules follow the user's language.
			questionTextView.setText(question.toUpperCase(Locale.getDefault()));
			answerTextView.setText(answer);
		}
	}

	@Override
	protected void applySkin() {

		// Read again on every resume so the current skin colours the title bar and back button.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_faq_answer_titlebar);
		setBackgroundById(R.id.button_faq_answer_back);

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/*---------------------------------- Click Method ----------------------------------*/
	
	public void backClick(View v){
		// The layout's back button behaves like the system back key.
		onBackPressed();
	}
}
