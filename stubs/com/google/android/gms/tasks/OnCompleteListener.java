/*
 * Stand-in for Google Play services' OnCompleteListener (play-services-tasks, not served by Maven Central):
 * told when a Task completes.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
