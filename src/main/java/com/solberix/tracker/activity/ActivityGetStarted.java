/*
 * Runs the first-launch welcome screen, with a start button and a clickable invite link. The link
 * covers the part of the invite text after its first comma, and tapping it reaches ClickHandler,
 * which opens partner login. Both child screens are started with request code 10001, and a
 * RESULT_OK from either one closes this screen as well. The link shows only when the app language
 * is English.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.lang.ref.WeakReference;

public class ActivityGetStarted extends SuperActivity
{
    /**
     * Passed to makeLinkClickable as the target for link taps; it holds the activity only through
     * a weak reference.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getstarted);

        int start;
        int end;

        SpannableString ss = new SpannableString(getString(R.string.get_started_invite));

        // add clickable text to the end, after comma, start after comma + 1
        int indInvite = ss.toString().indexOf(",");
        // The link starts one character past the first comma and runs to the end of the text. For
        // "Hi, tap here" the comma is at index 2, so the link spans 3 to 12. With no comma,
        // indexOf returns -1 and the whole text becomes the link.
        start = indInvite + 1;
        end = ss.length();

        CommonUtils.makeLinkClickable(ss, start, end, clickHandler);
        CommonUtils.highlightWithColor(ss, Color.BLUE, start, end);
        CommonUtils.underlineText(ss, start, end);
        TextView specialclickHere = (TextView)this.findViewById(R.id.textView_clickhere);
        specialclickHere.setText(ss);
        specialclickHere.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        if (CommonUtils.isLanguageEnglish()) {
            this.findViewById(R.id.textView_clickhere).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the link but keeps its space in the layout, so the layout does not
            // shift between languages.
            this.findViewById(R.id.textView_clickhere).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void applySkin(){
        skinName = ApplicationPeriodTrackerLite.getSkin();
    }


    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected void onDestroy() {
        DisplayLogger.instance().debugLog(true, "**** GetStarted","onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both buttons use 10001, so a RESULT_OK from either child screen closes this screen too.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                // Close GetStarted too
                finish();
            }
        }
    }

    public void onClickGetStarted(View view) {
        Intent intent = new Intent(this, ActivityFirstLaunchSignup.class);
        startActivityForResult(intent, 10001);
	}

    public void onClickClickHere(View view) {}

    /**
     * Reached only through ClickHandler, from a tap on the link.
     */
    private void clickHere(){
        Intent intent = new Intent(this, ActivityPartnerLogin.class);
        startActivityForResult(intent, 10001);
    }

    private static class ClickHandler extends Handler {
        WeakReference<ActivityGetStarted> parentReference;

        public ClickHandler(ActivityGetStarted parent){
            this.parentReference = new WeakReference<ActivityGetStarted>(parent);
        }

        /**
         * Every message is treated as a link tap, whatever its contents.
         */
        public void handleMessage(Message msg) {
            DisplayLogger.instance().debugLog(true, "ActivityGetStarted", "clickHere");
            ActivityGetStarted activity = parentReference.get();
            activity.clickHere();
        }
    }
}
