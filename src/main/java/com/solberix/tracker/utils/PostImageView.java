/*
 * Displays a drawable through an image matrix that the user can pan with one finger and zoom with
 * a pinch, keeping the image within bounds. onMeasure sets the starting scale and centring and
 * records the bitmap size. The touch listener passes every event to the scale detector and then
 * handles drags, taps and pointer lifts. ScaleListener updates saveScale and the displayed size,
 * which getNewDeltaWithConstraint uses to clamp translations. The mode field is shared by both
 * listeners so that a drag does not move the image during a pinch.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PostImageView extends ImageView  {

    Matrix matrix;
    ScaleGestureDetector mScaleDetector;
    Context context;
    /**
     * Current displayed size of the image in view pixels, updated by onMeasure and after each
     * scale step; the pan limits are computed from it.
     */
    protected float origWidth, origHeight;
    int oldMeasuredWidth, oldMeasuredHeight;

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    // Remember some things for zooming
    public PointF last = new PointF();
    public PointF start = new PointF();
    int mode = NONE;

    /**
     * onMeasure replaces minScale with the initial fitting scale, so zooming out stops at the
     * starting size.
     */
    float minScale = 1f;
    float maxScale = 3f;
    /**
     * Scratch buffer for the nine matrix values, reused on every event.
     */
    float[] m;

    int viewWidth, viewHeight;
    /**
     * Tap threshold in pixels: a gesture that ends less than this far from its start on both axes
     * counts as a click.
     */
    static final int CLICK = 3;
    /**
     * Zoom factor relative to the bitmap's intrinsic size, starting from the scale chosen in
     * onMeasure.
     */
    float saveScale = 1f;
    int saveBmWidth = 0;
    int saveBmHeight = 0;

    public PostImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public PostImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    public Matrix getAdjustedMatrix() {
        return this.matrix;
    }//getAdjustedMatrix

    public float getScaleValue() {
        return saveScale;
    }//getScaleValue


    public float getOrigWidth() {
        return origWidth;
    }//getOrigWidth

    public float getOrigHeight() {
        return origHeight;
    }//getOrigHeight

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        m = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);


        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees the event first, so onScaleBegin can switch mode to ZOOM
                // before the move case checks for DRAG.
                mScaleDetector.onTouchEvent(event);

                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        last.set(curr);
                        start.set(last);
                        mode = DRAG;

                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;

                            // The raw finger movement is clamped so the image edges cannot be
                            // pulled inside the view.
                            float[] fixTrans = getNewDeltaWithConstraint(deltaX, deltaY);
                            float fixTransX = fixTrans[0];
                            float fixTransY = fixTrans[1];

                            matrix.postTranslate(fixTransX, fixTransY);


                            matrix.getValues(m);

                            last.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        int xDiff = (int) Math.abs(curr.x - start.x);
                        int yDiff = (int) Math.abs(curr.y - start.y);
                        // Movement under CLICK pixels on both axes, for example 2 by 1, is treated
                        // as a tap and forwarded to performClick.
                        if (xDiff < CLICK && yDiff < CLICK)

                            performClick();
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Ending a pinch resets mode to NONE, so the remaining finger does not pan
                        // until a new ACTION_DOWN resets last and start.
                        mode = NONE;

                        float deltaX = 0f;
                        float deltaY = 0f;

                        // Passing a zero delta through the clamp moves the image back inside
                        // bounds if the pinch left it out of range.
                        float[] fixTrans = getNewDeltaWithConstraint(deltaX, deltaY);
                        float fixTransX = fixTrans[0];
                        float fixTransY = fixTrans[1];

                        matrix.postTranslate(fixTransX, fixTransY);

                        break;
                }


                // The matrix is applied on every event, which also picks up changes made by the
                // scale listener.
                setImageMatrix(matrix);
                invalidate();

                return true;
            }

        });

    }


    public void setMaxZoom(float x) {
        maxScale = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }//onScaleBegin

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The gesture factor is accumulated into saveScale. When the result leaves the range
            // minScale to maxScale, the factor is recomputed so the matrix lands exactly on the
            // limit: saveScale 2.8 with factor 1.2 gives 3.36, which is capped at 3, so the
            // applied factor is 3/2.8, about 1.07.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // While the scaled image is no larger than the view on either axis, it scales about
            // the view centre and stays centred; once it exceeds the view on both axes, it scales
            // about the fingers' focus point.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

            recomputeImageDimension();
            return true;
        }//onScale
    }//ScaleListener

    /**
     * The half-gap is subtracted twice and so cancels out, leaving origWidth equal to saveScale
     * times the bitmap width; at scale 2, a 600-pixel bitmap gives 1200.
     */
    private void recomputeImageDimension() {
        float newWidth = saveScale * saveBmWidth;
        float newHeight = saveScale * saveBmHeight;
        float redundantYSpace = (float) viewHeight - newHeight;
        float redundantXSpace = (float) viewWidth - newWidth;
        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;
        origWidth = viewWidth - 2 * redundantXSpace;
        origHeight = viewHeight - 2 * redundantYSpace;

    }//recomputeImageDimension

    /**
     * Clamps a proposed translation so the left edge stays at or left of 0 and the right edge at
     * or right of viewWidth. Example: with viewWidth 1000, origWidth 1500 and translation -200, a
     * deltaX of -400 would reach -600, past the -500 limit, so deltaX becomes -300. Vertically the
     * same rule applies, with both limits shifted by half the difference between view height and
     * view width.
     */
    private float[] getNewDeltaWithConstraint(float deltaX, float deltaY) {
        float[] delta = new float[2];
        matrix.getValues(m);
        float saveTransX = m[Matrix.MTRANS_X];
        float saveTransY = m[Matrix.MTRANS_Y];

        if (saveTransX + deltaX > 0) {
            deltaX = -saveTransX;
        } else if (saveTransX + deltaX < viewWidth - origWidth) {
            deltaX = viewWidth - origWidth - saveTransX;
        }

        float offsetY = ((float)(viewHeight - viewWidth))/2f;
        if (saveTransY + deltaY > offsetY) {
            deltaY = -saveTransY+offsetY;
        }else if(saveTransY + deltaY < viewHeight - origHeight - offsetY){
            deltaY =viewHeight - origHeight - offsetY- saveTransY;
        }

        delta[0] = deltaX;
        delta[1] = deltaY;

        return delta;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);


        // Skipping unchanged sizes keeps a re-measure from resetting the user's zoom and pan; zero
        // sizes are skipped because nothing can be fitted.
        if ((oldMeasuredWidth == viewWidth && oldMeasuredHeight == viewHeight)
                || viewWidth == 0 ||viewHeight == 0)
            return;


        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() == 0 || d.getIntrinsicHeight() == 0)
            return;

        // The size is recorded only after a drawable is found, so a measure that ran before an
        // image was set does not block the fit on a later pass.
        oldMeasuredHeight = viewHeight;
        oldMeasuredWidth = viewWidth;


        int bmWidth = d.getIntrinsicWidth();
        int bmHeight = d.getIntrinsicHeight();

        saveBmWidth = bmWidth;
        saveBmHeight = bmHeight;

        // Example: a 1080-wide view and a 540 by 960 bitmap give scaleX 2 and scaleY 1.125; the
        // larger value, 2, becomes the scale, the minimum zoom and saveScale.
        float scaleX = (float) viewWidth / (float) bmWidth;
        float scaleY = (float) viewWidth / (float) bmHeight;
        float scale = Math.max(scaleX,scaleY);
        saveScale = scale;
        minScale = scale;

        matrix.setScale(scale, scale);

        // Half the leftover space on each axis centres the image; the value is negative when the
        // scaled image is larger than the view.
        float redundantYSpace = (float)viewHeight - (scale * (float)bmHeight);
        float redundantXSpace = (float)viewWidth - (scale * (float)bmWidth);
        redundantYSpace /= (float)2;
        redundantXSpace /= (float)2;


        matrix.postTranslate(redundantXSpace, redundantYSpace);
        origWidth = viewWidth - 2 * redundantXSpace;
        origHeight = viewHeight - 2 * redundantYSpace;

        setImageMatrix(matrix);

    }//onMeasure
}//PostImageView
