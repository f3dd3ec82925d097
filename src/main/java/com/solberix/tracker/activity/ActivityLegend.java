/*
 * Shows the legend screen and renders its second disclaimer text entirely in italics. The skin is
 * reapplied on each resume, and both the done and the home click leave the screen through back
 * navigation.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivityLegend extends SuperActivity {
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_legend);
		
		String italicLegendString = getString( R.string.legend_disclaimer_text2 );
		TextView disclaimer2TextView = (TextView)findViewById(R.id.textview_disclaimer_text2);
		SpannableString disclaimerSpannableString = new SpannableString( italicLegendString );
		// The span runs from 0 to the string's full length, so the whole disclaimer is italic, not
		// just part of it.
		disclaimerSpannableString.setSpan(new StyleSpan( android.graphics.Typeface.ITALIC ), 0, italicLegendString.length(), 0);
		disclaimer2TextView.setText( disclaimerSpannableString );

        
    }

    public void  doneClick( View view ) {
        this.onBackPressed();
    }
    
    @Override
	protected void applySkin() {
		// Runs on every resume, so a skin chosen on another screen shows here on return.
		skinName = ApplicationPeriodTrackerLite.getSkin();	
		setBackgroundById(R.id.layout_legend_titlebar);
		setBackgroundById(R.id.button_add_note_cancel);
	}

	@Override
	protected void onResume( ) {
		super.onResume( );
		applySkin();
	}

	public void homeClick(View view) {
		onBackPressed();
	}


}
