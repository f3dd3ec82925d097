/*
 * Callback pair reporting a request's result or its error, together with the name of the method
 * concerned.
 */
package com.solberix.tracker.social.activity;

public interface SocialWebServiceManagerCallback {
        public abstract void requestComplete(Object result, String methodName);
        public abstract void requestFailed(Object error,String methodName);
}
