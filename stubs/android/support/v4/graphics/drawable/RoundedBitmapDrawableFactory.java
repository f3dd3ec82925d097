/*
 * Small working replacement of support-compat's RoundedBitmapDrawableFactory (newer than support-v4 r7; not
 * served by Maven Central): makes the RoundedBitmapDrawable of a bitmap.
 */
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class RoundedBitmapDrawableFactory {

    private RoundedBitmapDrawableFactory() {
    }

    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        // A null bitmap throws here; the library's accepts it.
        return new RoundedBitmapDrawable(res, bitmap);
    }
}
