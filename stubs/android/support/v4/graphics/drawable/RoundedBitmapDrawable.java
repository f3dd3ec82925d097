/*
 * Small working replacement of support-compat's RoundedBitmapDrawable (newer than support-v4 r7; not served
 * by Maven Central): a BitmapDrawable that draws its bitmap, scaled to its bounds, with rounded corners.
 */
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Unlike the library's class, which extends Drawable, this is a BitmapDrawable.
 */
public class RoundedBitmapDrawable extends BitmapDrawable {

    private final BitmapShader shader;
    private final Matrix shaderMatrix = new Matrix();
    private final RectF bitmapRect = new RectF();
    private final RectF drawRect = new RectF();
    private float cornerRadius;

    RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        drawRect.set(getBounds());
        shaderMatrix.setRectToRect(bitmapRect, drawRect, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(shaderMatrix);
        Paint paint = getPaint();
        Shader previous = paint.getShader();
        paint.setShader(shader);
        canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, paint);
        paint.setShader(previous);
    }
}
