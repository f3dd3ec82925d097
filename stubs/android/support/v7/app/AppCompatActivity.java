/*
 * Stand-in for appcompat-v7's AppCompatActivity (com.android.support:appcompat-v7, not served by Maven Central).
 * The app only extends it and uses the FragmentActivity part (getSupportFragmentManager, DialogFragment.show),
 * so it is support-v4 r7's FragmentActivity under the appcompat name.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Needs no Theme.AppCompat theme, unlike the library's class, which throws without one.
 */
public class AppCompatActivity extends FragmentActivity {
}
