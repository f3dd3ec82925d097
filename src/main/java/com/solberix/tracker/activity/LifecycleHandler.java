/*
 * Counts started activities across the whole app to detect moving to and from the background. Each
 * start raises a shared counter and each stop lowers it. A stop that reaches zero runs the
 * application's background operation, and a later resume runs its resume operation when the
 * application reports a return from the background.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.DisplayLogger;

/**
 * This class provides implementation for handling of Activity lifecycle methods.
 * It counts started activities and triggers the application's resume and background operations.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks{
    /**
     * Activities currently between start and stop, shared by every instance. Example: A starts
     * (1), B starts (2), A stops (1), B stops (0) and triggers the background operation.
     */
    private static int activityActive=0;
    private boolean logger=true;
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
     DisplayLogger.instance().debugLog(logger,"LifecycleHandler","onActivityResumed->"+activityActive);
     // Ordinary resumes between activities only log; resume work waits for the application's
     // background flag.
     if(ApplicationPeriodTrackerLite.isFromBackground()){
         ApplicationPeriodTrackerLite.performResumeOperation();
     }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DisplayLogger.instance().debugLog(logger,"LifecycleHandler","onActivityPaused");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityActive++;
        DisplayLogger.instance().debugLog(logger,"LifecycleHandler","onActivityStarted->"+activityActive);

    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityActive--;
        DisplayLogger.instance().debugLog(logger,"LifecycleHandler","onActivityStopped->"+activityActive);

        // Only the stop that empties the count means the app left the foreground; switching
        // activities starts the next before stopping the previous one.
        if(activityActive==0){
            ApplicationPeriodTrackerLite.performToBackgroundOperation();
        }

    }
}
