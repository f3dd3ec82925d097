/*
 * Android Handler bound to a caller-chosen Looper that also carries one
 * SocialWebServiceManagerCallback, set and read through its accessors, with no message handling of
 * its own.
 */
package com.solberix.tracker.social.activity;

import android.os.Handler;
import android.os.Looper;

public class SocialWebServiceHandler extends Handler {
    private SocialWebServiceManagerCallback callbackAssigned;
    public SocialWebServiceHandler(Looper looper) {
        super(looper);
    }

    public void setSocialWebServiceManagerCallback(SocialWebServiceManagerCallback callback) {
        callbackAssigned = callback;
    }
    public SocialWebServiceManagerCallback getCallback() {
        return  callbackAssigned;
    }

}
