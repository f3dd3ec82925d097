/*
 * A passcode lock screen that, depending on the state given in its launching intent, either
 * records a new four-digit passcode entered twice plus a secret question, or checks a typed
 * passcode against the stored one. Digit clicks build pin and length and fill four star views, and
 * the fourth digit schedules validatePasscode. Each wrong entry raises a persisted failure count,
 * and that count selects a lockout in minutes. The lockout end is stored both as a wall-clock
 * Calendar and as elapsed realtime, and a blocking overlay plus a countdown timer hold input until
 * it ends. After five or more recorded reboots, the current time is fetched from a server and the
 * reply returns through RequestHandler into processDelayForToday.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The two set states, 1 and 2, allow back navigation. The two entry states, 3 and 4, hide the back
 * button, ignore back presses and offer a reset through the secret question.
 */
public class ActivitySetPasscode extends SuperActivity {

    /**
     * Intent extra key holding one of the STATE_* values; when the extra is absent, onCreate falls
     * back to 1, which is STATE_SET_FIRST.
     */
    public static final String TAG_STATE = "state";

    /**
     * STATE_SET_FIRST hands its pin to a new instance in STATE_SET_SECOND, which compares the two
     * entries; STATE_ENTER and STATE_RESUME check the typed pin against the stored passcode.
     */
    public static final int STATE_SET_FIRST = 1;
    public static final int STATE_SET_SECOND = 2;
    public static final int STATE_ENTER = 3;
    public static final int STATE_RESUME = 4;

    /**
     * Intent extra key that carries the first entry from the STATE_SET_FIRST instance to the
     * STATE_SET_SECOND instance.
     */
    private final String TAG_PIN = "pin";

    /**
     * Number of digits typed so far; after each increment it also indexes the star view for that
     * digit.
     */
    private int length;
    private String pin;
    /**
     * Filled from index 1, with index 0 left empty, so that the nth digit marks pins[n] without an
     * offset.
     */
    private TextView[] pins;
    private int state;

    private TextView enterPasscodeTextView;
    private TextView failedAttemptsTextView;
    private LinearLayout blockLayout;

    /**
     * Set only while an exact-time lockout countdown runs; it is reset to null when the timer
     * finishes or is cancelled.
     */
    private CountDownTimer countDownTimer;

    /**
     * Pending server requests keyed by request name, so that onPause can cancel them and the reply
     * handler can remove them.
     */
    private Map<String, NetworkRequest> requestsMap;
    /**
     * Created once per activity instance and used as the reply target for server requests.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);

    /**
     * Used only to run validation shortly after the fourth digit is typed.
     */
    final Handler delayHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_passcode);
        enterPasscodeTextView = (TextView) findViewById(R.id.textview_enter_passcode);
        failedAttemptsTextView = (TextView) findViewById(R.id.textview_failed_attempts);
        Log.d("LOG",
                "ActivitySetPasscode onCreate");
        requestsMap = new HashMap<String, NetworkRequest>();

        blockLayout =
                (LinearLayout) findViewById(R.id.layout_block_view);

        // Consumes every touch, so while this overlay is visible the keypad beneath it receives no
        // input during a lockout.
        blockLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        pins = new TextView[5];
        pins[1] = (TextView) findViewById(R.id.passcode_1);
        pins[2] = (TextView) findViewById(R.id.passcode_2);
        pins[3] = (TextView) findViewById(R.id.passcode_3);
        pins[4] = (TextView) findViewById(R.id.passcode_4);

        // A missing extra starts the first step of setting a passcode.
        state =
                getIntent().getIntExtra(TAG_STATE,
                        1);

        pin = "";
        length = 0;
    }

    @Override
protected void applySkin() {
    skinName =
            ApplicationPeriodTrackerLite.getSkin();
    // The skin name is re-read on every resume, so a skin changed elsewhere is applied when the
    // user returns to this screen.
    setBackgroundById(R.id.layout_set_passcode_titlebar);
    setBackgroundById(R.id.button_set_passcode_back);
}

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        Log.d("LOG",
                "ActivitySetPasscode onResume");
        // Entry states show the reset button and run the lockout check; set states show the back
        // button and the plain prompt, with no lockout check.
        if (state == ActivitySetPasscode.STATE_RESUME || state == ActivitySetPasscode.STATE_ENTER) {
            ((TextView) findViewById(R.id.textview_title)).setText(R.string.passcode_enter);
            findViewById(R.id.imagebutton_reset_password).setVisibility(View.VISIBLE);
            findViewById(R.id.button_set_passcode_back).setVisibility(View.GONE);
            checkForPasscodeDelay();
        } else {
            findViewById(R.id.button_set_passcode_back).setVisibility(View.VISIBLE);
            startEnterPasswordStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer and pending requests stop here; onResume rebuilds any lockout for the entry
        // states from the stored end time, so nothing is lost by cancelling.
        cancelCountDownTimer();
        WebServiceManager.cancelAllServerRequests(requestsMap);
    }

    @Override
    public void onBackPressed() {
        // In the entry states the back press does nothing, so the lock screen cannot be dismissed
        // without a passcode or a reset.
        if (state == ActivitySetPasscode.STATE_ENTER || state == ActivitySetPasscode.STATE_RESUME) {
        } else {
            super.onBackPressed();
        }
    }

    public void backClick(View v) {
        onBackPressed();
    }

    public void deleteNumClick(View v) {
        // Clears the star at the current length before decrementing it; for example, with 3 digits
        // typed it blanks pins[3] and leaves length at 2. Nothing happens when no digit is typed.
        if (length > 0 && length < 5) {
            pin = pin.substring(0, pin.length() - 1);
            pins[length].setText("");
            length--;
        }
    }

    public void passcodeNumClick(View v) {
        // The digit comes from the clicked view's tag. A star is drawn only while length stays
        // below 5, and validation is scheduled only when length reaches exactly 4.
        String tag = (String) v.getTag();
        pin = pin + tag;
        length++;
        if (length < pins.length) {
            pins[length].setText("*");
            if (length == 4) {
                // Validation runs 50 ms later, after this click handler has returned and the
                // fourth star has been set.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        validatePasscode();
                    }
                }, 50);
            }
        }
    }

    private void validatePasscode() {
        switch (state) {
            case STATE_SET_FIRST:
                // switch to second state
                Intent intent = new Intent(this, ActivitySetPasscode.class);
                intent.putExtra(ActivitySetPasscode.TAG_STATE, ActivitySetPasscode.STATE_SET_SECOND);
                intent.putExtra(TAG_PIN, pin);
                startActivity(intent);
                finish();
                break;
            case STATE_SET_SECOND:
                // passcode is set, let's get secret question
                String pinFirst = getIntent().getStringExtra(TAG_PIN);
                if (pin.equals(pinFirst)) {
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.dialog_set_secret_question);
                    dialog.setTitle(R.string.dialog_security_title);
                    final EditText editQuestion = (EditText) dialog.findViewById(R.id.dialog_edit_security_question);
                    final EditText editAnswer = (EditText) dialog.findViewById(R.id.dialog_edit_security_answer);
                    Button ok = (Button) dialog.findViewById(R.id.button_ok);
                    Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
                    ok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Each field is checked separately, so leaving both empty shows two
                            // dialogs, and the values are saved only when both are non-empty.
                            boolean flag = true;
                            String question = editQuestion.getText().toString();
                            if (question.equals("")) {
                                flag = false;
                                getDialogNeutral(getString(R.string.info),
                                        getString(R.string.please_enter_question), getString(R.string.button_ok),
                                        null).show();
                            }

                            String answer = editAnswer.getText().toString();
                            if (answer.equals("")) {
                                flag = false;
                                getDialogNeutral(getString(R.string.info),
                                        getString(R.string.please_enter_answer), getString(R.string.button_ok),
                                        null).show();
                            }

                            if (flag) {
                                ApplicationPeriodTrackerLite.setSecretQuestion(question);
                                ApplicationPeriodTrackerLite.setSecretAnswer(answer);
                                // Protection is switched on with the confirmed pin only after the
                                // question and answer are stored, and the app-paused time is
                                // stamped with the wall-clock time.
                                ApplicationPeriodTrackerLite.setPasswordProtect(true, pin);
                                dialog.dismiss();
                                ApplicationPeriodTrackerLite.setAppPaused(System.currentTimeMillis());
                                finish();
                            }
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                } else {
                    showDoesNotMatchPasscodeDialog();
                }
                break;
            case STATE_ENTER:
                // On a match the stored lockout values are cleared and result code 1222 is
                // returned to the caller; unlike STATE_RESUME, no app-paused time is stamped.
                String enteredPin = ApplicationPeriodTrackerLite.getPasscode();
                if (pin.equals(enteredPin)) {
                    //do not set app paused for this case
                    processCorrectAttempt();
                    setResult(1222);
                    finish();
                } else {
                    // A wrong pin updates the failure count and may start a lockout;
                    // processErrorAttempts also clears the typed digits.
                    processErrorAttempts();
                }
                break;
            case STATE_RESUME:
                String enteredPiN = ApplicationPeriodTrackerLite.getPasscode();
                if (pin.equals(enteredPiN)) {
                    // Stamps the unlock time before clearing the counters, then closes the screen.
                    ApplicationPeriodTrackerLite.setAppPaused(System.currentTimeMillis());
                    processCorrectAttempt();
                    finish();
                } else {
                    processErrorAttempts();
                }
                break;
        }
    }

    /**
     * Returns the keypad to empty and blanks all four stars, indices 1 to 4.
     */
    public void clearNums() {
        pin = "";
        length = 0;
        for (int i = 1; i < 5; i++) {
            pins[i].setText("");
        }
    }

    /**
     * Shows the stored secret question. A correct answer turns protection off with an empty pin,
     * clears all lockout counters and opens ActivityHome; a wrong answer closes the dialog and
     * shows an error.
     */
    public void resetPassword(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_reset_password);
        dialog.setTitle(R.string.dialog_reset_password_title);
        final EditText editAnswer = (EditText) dialog.findViewById(R.id.dialog_edit_security_answer);
        Button reset = (Button) dialog.findViewById(R.id.button_reset);
        Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
        TextView question = (TextView) dialog.findViewById(R.id.dialog_text_question);
        question.setText(ApplicationPeriodTrackerLite.getSecretQuestion());
        reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean flag = true;
                String answer = editAnswer.getText().toString();
                // An empty answer only shows a prompt and keeps the dialog open, without calling
                // checkQuestion.
                if (answer.equals("")) {
                    flag = false;
                    getDialogNeutral(getString(R.string.info),
                            getString(R.string.please_enter_answer), getString(R.string.button_ok),
                            null).show();
                }
                if (flag) {
                    if (ApplicationPeriodTrackerLite.checkQuestion(answer)) {
                        ApplicationPeriodTrackerLite.setPasswordProtect(false, "");
                        dialog.dismiss();
                        processCorrectAttempt();
                        Intent intent = new Intent(ActivitySetPasscode.this, ActivityHome.class);
                        startActivity(intent);
                        finish();
                    } else {
                        dialog.dismiss();
                        showAnswerNoMatchDialog();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lockout display: the overlay blocks the keypad, the message shows the wait, and the stored
     * failure count is shown.
     */
    private void startDelayStatus(int delayTime) {
        showBlockingView(true);
        showTryAgainMessage(delayTime);
        showHideFailedAttempt(ApplicationPeriodTrackerLite.getPasscodeAttempsNumber());
    }

    /**
     * Unlocked display: passing 0 hides the failed-attempts label.
     */
    private void startEnterPasswordStatus() {
        showBlockingView(false);
        showEnterPasscode();
        showHideFailedAttempt(0);
    }

    private void showHideFailedAttempt(int attempts) {
        // Zero or a negative count hides the label; 1 uses the singular string, and any other
        // count is formatted into the plural string.
        if (attempts > 0) {
            if (attempts == 1) {
                failedAttemptsTextView.setText(getString(R.string.passcode_delay_failed_attempt));
            } else {
                failedAttemptsTextView.setText(getString(R.string.passcode_delay_failed_attempts,
                        attempts));
            }
            failedAttemptsTextView.setVisibility(View.VISIBLE);
        } else {
            failedAttemptsTextView.setVisibility(View.GONE);
        }
    }

    private void showBlockingView(boolean show) {
        if (show) {
            blockLayout.setVisibility(View.VISIBLE);
        } else {
            blockLayout.setVisibility(View.GONE);
        }
    }

    private void showTryAgainMessage(int time) {
        String text;

        // Input is in minutes. 0 or 1 gives the one-minute text, and up to 60 gives a minute
        // count. Above that, the hours are rounded up: 90 gives 1 with remainder 30, shown as 2
        // hours, and 720 gives exactly 12 hours.
        if (time == 1 || time == 0) {
            text = getString(R.string.passcode_try_again_1_minute);
        } else if (time <= 60) {
            text = getString(R.string.passcode_try_again_in_minutes, time);
        } else {
            int hours = time / 60;
            int remainder = time % 60;
            if (remainder > 0) {
                hours += 1;
            }
            text = getString(R.string.passcode_try_again_in_hours, hours);
        }

        enterPasscodeTextView.setText(text);
    }

    private void showEnterPasscode() {
        enterPasscodeTextView.setText(R.string.passcode_enter);
    }

    private void showAnswerNoMatchDialog() {
        AlertDialog dialog = getDialogNeutral(getString(R.string.error),
                getString(R.string.answer_no_match), getString(R.string.button_ok),
                null);
        dialog.show();
    }

    private void showDoesNotMatchPasscodeDialog() {
        AlertDialog dialog = getDialogNeutral(getString(R.string.error),
                getString(R.string.passcode_no_match),
                getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadActivityToReEnterPasscode();
                    }
                });
        dialog.show();
    }

    //reload this ActivitySetPasscode to RE-ENTER passcode
    private void loadActivityToReEnterPasscode() {
        // Restarts at STATE_SET_FIRST, so both entries of the new passcode are typed again from
        // the start.
        Intent intent = new Intent(this, ActivitySetPasscode.class);
        intent.putExtra(TAG_STATE, ActivitySetPasscode.STATE_SET_FIRST);
        intent.putExtra(TAG_PIN, pin);
        startActivity(intent);
        finish();
    }

    private void checkForPasscodeDelay() {
        //after repeated reboots the current time is taken from the server instead of the device clock;
        //without internet the delay is shown in minutes
        if (isCurrentDateFromServer()) {
            // The server reply arrives later through RequestHandler and then goes to
            // processCorrectResponse or processErrorResponse. Without a connection, the wait is
            // derived from the failure count alone and no countdown runs.
            if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
                getCurrentDateFromS3();
            } else {
                int delayTime = getDelayInMinute();
                startDelayStatus(delayTime);
            }
        } else {
            // With fewer than five recorded reboots, the device clock supplies the current time.
            Calendar now = Calendar.getInstance();
            processDelayForToday(now);
        }
    }

    private void processDelayForToday(Calendar today) {
        // With no stored end time, delayPair stays null and the screen unlocks. An exact_time
        // delay shows the remaining minutes and starts a countdown; an elapse_time delay shows the
        // full delay for the current count and starts no timer.
        boolean hasDelay = false;
        String timeType = "";
        Pair<String, Boolean> delayPair = null;
        Calendar endOfDelay = ApplicationPeriodTrackerLite.getPasscodeDelayTimeEnd();
        if (endOfDelay != null) {
            delayPair = isPasswordStillHasDelay(today, endOfDelay);
        }
        if (delayPair != null) {
            timeType = delayPair.first;
            hasDelay = delayPair.second;
        }
        if (hasDelay) {
            if (timeType.equalsIgnoreCase("exact_time")) {
                long remaindingDelay = getDelayRemaining(today, endOfDelay);
                // Integer division truncates, so 150000 ms remaining is shown as 2 minutes.
                startDelayStatus((int) remaindingDelay / (60 * 1000));
                activateCountDownTimer(today, endOfDelay);
            } else {
                int delayTime = getDelayInMinute();
                startDelayStatus(delayTime);
            }
        } else {
            startEnterPasswordStatus();
        }
    }

    private boolean isCurrentDateFromServer() {
        // Server time is used once the stored reboot count reaches 5.
        return (ApplicationPeriodTrackerLite.getRealElapsedTimeIsRebootedCount() >= 5);
    }

    private void getCurrentDateFromS3() {
        // The request is registered under the same name the handler later removes, so onPause can
        // cancel it while it is pending.
        NetworkRequest request = WebServiceManager.getS3ServerTime(requestHandler,
                "getS3ServerTime");
        WebServiceManager.addServerRequest(requestsMap,
                "getS3ServerTime",
                request);
    }

    //first param is timeType. it is the way the delay is calculated: exact_time/elapse_time
    //second param tells whether the delay is still active
    private Pair<String, Boolean> isPasswordStillHasDelay(Calendar todayCalendar,
            Calendar delayEndCalendar) {
        // The check has two steps. A current time before the stored end is an exact_time delay.
        // Otherwise, the elapsed realtime since the failure is compared with the delay for the
        // current count: with 8 failures the delay is 15 minutes, or 900000 ms, so if the wall
        // clock has passed the end but only 300000 ms have elapsed, an elapse_time delay still
        // holds.
        boolean hasDelay = false;
        int delayTime = getDelayInMinute();
        String timeType = "exact_time";
        if (todayCalendar.before(delayEndCalendar)) {
            hasDelay = true;
        } else {
            long timeElapse = ApplicationPeriodTrackerLite.getRealElapsedTimeForPasscodeDelay();
            long currentElapsedTime = SystemClock.elapsedRealtime();
            // A smaller elapsed realtime than the stored one means the elapsed clock restarted. In
            // that case no delay is reported, and at 10 or more failures the reboot is recorded
            // instead.
            if ((currentElapsedTime - timeElapse) < 0) {
                //device was rebooted
                //but first check number of failed attempts, does it has to have delay or not
                if (ApplicationPeriodTrackerLite.getPasscodeAttempsNumber() >= 10) {
                    //need to set this elapsed rebooted time that user rebooted once by force
                    ApplicationPeriodTrackerLite.setRebootedRealElapsedTime();
                }
            } else {
                //set to minute to check the elapsed time
                if ((currentElapsedTime - timeElapse) < (delayTime * 60 * 1000)) {
                    hasDelay = true;
                    timeType = "elapse_time";
                }
            }
        }
        return new Pair<String, Boolean>(timeType, hasDelay);
    }

    private long getDelayRemaining(Calendar todayCalendar, Calendar delayEndCalendar) {
        // Returns 0 when either Calendar is null, and a negative value once the end time has
        // passed.
        return delayEndCalendar != null && todayCalendar != null ?
                delayEndCalendar.getTimeInMillis() - todayCalendar.getTimeInMillis() : 0;
    }

    private void activateCountDownTimer(Calendar todayCalendar, Calendar delayEndCalendar) {
        //only set the exact timer
        long futureTimeInMilliSecond = getDelayRemaining(todayCalendar, delayEndCalendar);
        // Only a positive remaining time starts a timer, so an end time already passed leaves
        // countDownTimer null.
        if (futureTimeInMilliSecond > 0) {

            // Ticks are requested every millisecond, but the message is refreshed only when the
            // remaining time is an exact multiple of 60000 ms.
            countDownTimer = new CountDownTimer(futureTimeInMilliSecond, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (millisUntilFinished % (60 * 1000) == 0) {
                        if (millisUntilFinished > 0) {
                            showTryAgainMessage((int) (millisUntilFinished / (60 * 1000)));
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Reset before unlocking, so a later cancelCountDownTimer does not touch a
                    // timer that has already finished.
                    countDownTimer = null;
                    startEnterPasswordStatus();
                }
            }.start();
        }
    }

    private void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void processErrorAttempts() {
        int errorAttempts = ApplicationPeriodTrackerLite.getPasscodeAttempsNumber();
        // The incremented count is persisted before getDelayInMinute reads it, so the delay
        // matches the new count; for example, the 6th failure locks the screen for 1 minute.
        errorAttempts++;
        ApplicationPeriodTrackerLite.setFailedAttemptsToOpenPasscode(errorAttempts);
        int delayTime = getDelayInMinute();
        if ((delayTime > 0)) {
            // The end is stored both as a wall-clock time and as elapsed realtime, the two values
            // that isPasswordStillHasDelay later compares.
            Calendar minuteAfterNow = Calendar.getInstance();
            minuteAfterNow.add(Calendar.MINUTE, delayTime);
            ApplicationPeriodTrackerLite.setPasscodeDelayTimeEnd(minuteAfterNow);
            ApplicationPeriodTrackerLite.setRealElapsedTimeForPasscodeDelay(SystemClock.elapsedRealtime());
            startDelayStatus(delayTime);
            activateCountDownTimer(Calendar.getInstance(), minuteAfterNow);
        } else {
            // Below six failures there is no lockout, so only the failure count is shown.
            showHideFailedAttempt(errorAttempts);
        }
        //no matter what, need to clear all numbers
        clearNums();
    }

    private void processCorrectAttempt() {
        // All three stored values are cleared, so the next failure counts from one and the reboot
        // count drops below the server-time threshold.
        ApplicationPeriodTrackerLite.setClearPasscodeDelayTimeEnd();
        ApplicationPeriodTrackerLite.setClearFailedAttempToOpenPasscode();
        ApplicationPeriodTrackerLite.setClearRealElapsedTimeIsRebooted();
    }

    private int getDelayInMinute() {
        int delayTime = 0;
        // Failure counts 1 to 5 give 0 minutes, then 6 gives 1, 7 gives 5, 8 gives 15, 9 gives 60,
        // and 10 or more gives 720 minutes, which is 12 hours.
        int errorAttempts = ApplicationPeriodTrackerLite.getPasscodeAttempsNumber();
        //the delay starts at the 6th failed attempt and grows with each further one
        if (errorAttempts == 6) {
            delayTime = 1;
        } else if (errorAttempts == 7) {
            delayTime = 5;
        }else if (errorAttempts == 8 ) {
            delayTime = 15;
        }else if (errorAttempts == 9 ) {
            delayTime = 60;
        }else if (errorAttempts >= 10) {
            delayTime = 720;
        }
        return delayTime;
    }

    private void processCorrectResponse(String requestName, String response) {
        DisplayLogger.instance()
                .debugLog(false, "***** ActivitySetPasscode",
                        "processCorrectResponse->" + requestName);

        DisplayLogger.instance()
                .debugLog(true, "***** ActivitySetPasscode",
                        "processCorrectResponse->" + response);

        // Only the server-time request is handled, and the parsed server date stands in for the
        // current time. A null response takes the error path, and a date that cannot be parsed
        // leaves the screen unchanged.
        if (requestName.equalsIgnoreCase("getS3ServerTime")) {
            final String serverTime = (String) response;
            if (serverTime != null) {
                Date serverDate = WebServiceManager.convertServerStringTimeToDate(serverTime);
                if (serverDate != null) {
                    Calendar today = Calendar.getInstance();
                    today.setTime(serverDate);
                    processDelayForToday(today);
                }
            } else {
                processErrorResponse("getS3ServerTime");
            }
        }
    }

    private void processErrorResponse(String requestName) {
        DisplayLogger.instance()
                .debugLog(true, "***** ActivitySetPasscode",
                        "processErrorResponse->" + requestName);

        // Falls back to the failure-count delay in minutes, with no exact end and no countdown.
        if (requestName.equalsIgnoreCase("getS3ServerTime")) {
            //set timer with minutes instead
            int delayTime = getDelayInMinute();
            startDelayStatus(delayTime);
        }
    }

    /*
     * Handler of incoming messages from request
     */
    private static class RequestHandler extends Handler {

        /**
         * Held weakly, so a reply still queued on this handler does not keep the activity alive.
         */
        WeakReference<ActivitySetPasscode> parentWeakReference;

        public RequestHandler(ActivitySetPasscode parent) {
            parentWeakReference = new WeakReference<ActivitySetPasscode>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivitySetPasscode parent = parentWeakReference.get();
            int status;
            // A null or cancelled message is only logged. Other replies carry a map with
            // http_status, request_name and input_stream, and status 200 or 201 counts as success.
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                @SuppressWarnings("unchecked") Map<String, Object> resp =
                        (Map<String, Object>) msg.obj;
                status =
                        Integer.valueOf(resp.get("http_status")
                                .toString());
                String requestType = String.valueOf(resp.get("request_name"));
                if (status == 200 || status == 201) {
                    String line = resp.get("input_stream").toString();
                    parent.processCorrectResponse(requestType, line);
                } else {
                   parent.processErrorResponse(requestType);
                }

                // The entry is removed under the fixed server-time name after either outcome, so
                // onPause has nothing left to cancel for it.
                WebServiceManager.removeServerRequest(parent.requestsMap,
                        "getS3ServerTime", false);

            } else {
                DisplayLogger.instance()
                        .debugLog(true, "***** Partner Engine", "request has been cancelled->");
            }
        }
    }
}
