/*
 * Small working replacement of android-smart-image-view's SmartImageView (com.loopj.android, not served by
 * Maven Central): an ImageView that downloads the image at the URL it is given on a background thread and
 * shows it on the main thread. A null URL clears the image; a newer URL wins over a download still running.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {

    private static final int LOADER_THREADS = 4;
    private static final ExecutorService loader = Executors.newFixedThreadPool(LOADER_THREADS);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The URL whose image this view should show; a download for any other URL is dropped.
    private String imageUrl;

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        imageUrl = url;
        setImageDrawable(null);
        if (url == null) {
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(imageUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w("SmartImageView", "could not load " + url + ": " + e);
            return null;
        }
    }
}
