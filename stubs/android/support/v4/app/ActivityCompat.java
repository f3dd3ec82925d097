/*
 * Small working replacement of the support library's ActivityCompat. It takes the place of support-v4 r7's
 * class of the same name, which lacks the runtime-permission calls: it keeps the member r7's own classes call
 * (startActivities, from TaskStackBuilder) and adds the ones the app calls, each handed on to the framework
 * Activity / Context.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityCompat {

    public static boolean startActivities(Activity activity, Intent[] intents) {
        activity.startActivities(intents);
        return true;
    }

    /**
     * Here and below, API 23 framework calls; the library's also run on earlier versions.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
