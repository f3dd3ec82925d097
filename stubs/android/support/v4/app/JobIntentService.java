/*
 * Small working replacement of support-compat's JobIntentService (newer than support-v4 r7; not served by
 * Maven Central). enqueueWork starts the service; the service hands each intent to onHandleWork on one
 * background thread, in order, and stops itself once that work is done.
 */
package android.support.v4.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {

    private ExecutorService worker;

    /**
     * Ignores jobId and always calls startService; the library uses JobScheduler on API 26+.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                onHandleWork(intent);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        worker.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
