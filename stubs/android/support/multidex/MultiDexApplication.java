/*
 * Stand-in for the support library's MultiDexApplication (com.android.support:multidex, not served by Maven
 * Central): a plain android.app.Application, since this build is not split into several dex files.
 */
package android.support.multidex;

import android.app.Application;

/**
 * Installs no secondary dex files, unlike the library's class.
 */
public class MultiDexApplication extends Application {
}
