package com.solberix.tracker.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (the host's part and no more): builds the launcher activity that the
 * manifest names, follows each activity the app starts, prints the texts on each screen and saves a PNG of it in
 * target/start/. The arguments are labels to tap, one a screen, in order ("-" taps nothing there). The app is then
 * closed and started a second time on the same install.
 */
public class StartApp {

    /**
     * Caps the screens followed per start, so activities that keep starting one another still end.
     */
    private static final int MAX_SCREENS = 10;

    public static void main(String[] args) {
        // JUnitCore builds Run itself and can pass it no arguments, so the labels travel in a
        // property, one per line.
        System.setProperty("start.taps", String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon: leave explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The app's data folder of a device, /data/data/<package>/, which Android makes at install and the app writes its
     * backup files to; Robolectric keeps the app's data elsewhere, so it is made here as a device does. Returns the
     * folders it made, innermost first, for removeFolders (the start and the tests share both).
     */
    public static List<File> makeDeviceDataFolder(Context context) {
        // Built as a path string; the /data/data/ path is outside Robolectric's own data folders.
        File dataDir = new File("/data/data/" + context.getPackageName());
        List<File> made = new ArrayList<>();
        // Each missing folder is recorded as the walk climbs to the first one that exists,
        // innermost first. removeFolders then deletes children before parents and never touches
        // folders that already existed.
        for (File folder = dataDir; !folder.exists(); folder = folder.getParentFile()) {
            made.add(folder);
        }
        // When the folder already exists, nothing is recorded and mkdirs is not called.
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IllegalStateException("cannot make " + dataDir);
        }
        return made;
    }

    /** Removes the folders that makeDeviceDataFolder made, with the files the app wrote in them: the install goes away. */
    public static void removeFolders(List<File> made) {
        for (File folder : made) {
            // listFiles gives null when the folder cannot be listed.
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            folder.delete();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Run {

        /**
         * Stays empty if start fails before making folders, so uninstall then removes nothing.
         */
        private List<File> madeFolders = List.of();

        @After
        public void uninstall() {
            removeFolders(madeFolders);
        }

        @Test
        public void start() throws Exception {
            String taps = System.getProperty("start.taps", "");
            // Splitting an empty string would give one empty label, hence the check. The copy is
            // needed because remove(0) fails on the fixed-size list from Arrays.asList.
            List<String> labels = new ArrayList<>(taps.isEmpty() ? List.of() : Arrays.asList(taps.split("\n")));
            File out = new File(System.getProperty("start.out", "target/start"));
            out.mkdirs();
            Context context = RuntimeEnvironment.getApplication();
            madeFolders = makeDeviceDataFolder(context);
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The second start runs on the data the first one left; labels are tapped only in the
            // first.
            for (int run = 1; run <= 2; run++) {
                System.out.println("=== start " + run);
                List<ActivityController<? extends Activity>> opened = new ArrayList<>();
                Intent next = launch;
                // Stops when no activity was started, the intent names no component, or
                // MAX_SCREENS is reached.
                for (int screen = 1; next != null && next.getComponent() != null && screen <= MAX_SCREENS; screen++) {
                    Class<? extends Activity> type =
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
                    // Newest first, so screens are closed in reverse order of opening.
                    opened.add(0, controller);
                    Activity activity = controller.get();
                    settle(activity);
                    show(activity, new File(out, "start" + run + "-" + screen + "-" + type.getSimpleName() + ".png"));
                    if (run == 1 && !labels.isEmpty()) {
                        tap(activity, labels.remove(0));
                    }
                    // getNextStartedActivity takes the intent off the queue, so each one is
                    // followed once.
                    next = shadowOf(activity).getNextStartedActivity();
                }
                // The app is closed before the next start: its screens go away, the install stays.
                for (ActivityController<? extends Activity> controller : opened) {
                    controller.pause().stop().destroy();
                }
                // Runs work posted by the destroys before the next start.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Lets the screen run: its posted work, and up to a few seconds of its own timers (the splash waits on a thread). */
        private static void settle(Activity activity) throws InterruptedException {
            // 30 steps of 100 ms. idleFor moves the looper's clock, while the sleep gives real
            // threads (the splash's) real time.
            for (int waited = 0; waited < 3000; waited += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                // peek rather than get, so the started intent is still there for the loop in
                // start.
                if (activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null) {
                    break;
                }
                Thread.sleep(100);
            }
        }

        private static void show(Activity activity, File png) throws Exception {
            System.out.println("--- " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("  [dialog]");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            // At least 1, because createBitmap rejects a zero width or height, as for a view not
            // laid out.
            int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("  (saved " + png + ")");
        }

        private static void printTexts(View view) {
            // Hidden views are skipped with all their children.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.toString().trim().length() > 0) {
                    // Newlines are flattened so each text prints as one line.
                    System.out.println("  " + text.toString().trim().replace('\n', ' '));
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }

        private static void tap(Activity activity, String label) throws InterruptedException {
            if (label.equals("-")) {
                return;
            }
            // The window is searched first, then the showing dialogs; the first match wins.
            View target = find(activity.getWindow().getDecorView(), label);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (target == null && dialog.isShowing()) {
                    target = find(dialog.getWindow().getDecorView(), label);
                }
            }
            if (target == null) {
                throw new IllegalStateException("no \"" + label + "\" on " + activity.getClass().getSimpleName());
            }
            System.out.println("  [tap \"" + label + "\"]");
            // A label's TextView often has no click handler while its container does, so the click
            // climbs parents until one handles it. It stops at the root, whose parent is not a
            // View.
            while (!target.performClick() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            // Lets the tap's effects run, such as a started activity or a dialog, before the
            // screen is left.
            settle(activity);
        }

        private static View find(View view, String label) {
            if (!view.isShown()) {
                return null;
            }
            // Matches the whole trimmed text, ignoring case, depth first among shown views.
            if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), label);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
