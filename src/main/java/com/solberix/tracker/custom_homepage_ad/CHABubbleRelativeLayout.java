/*
 * Draws a speech-bubble shape with rounded corners and a small arrow rising from its top edge,
 * with one message TextView inflated inside. setParameters is the entry point: it styles and sizes
 * the text, sets the corner radius and fill colour, then measures the text to get the view size
 * and computes every outline coordinate. onMeasure and onDraw only read those results. All sizes
 * are pixels scaled by device density, and the arrow takes a strip ARROW_HEIGHT tall above the
 * rounded body. setClickStateLook only swaps colours on the existing shape, and resetDrawingParams
 * zeroes the sizes until setParameters runs again.
 */
package com.solberix.tracker.custom_homepage_ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

public class CHABubbleRelativeLayout extends RelativeLayout {

    /**
     * Arrow size in pixels; at density 2 the arrow is 18 px wide and 18 px tall.
     */
    private final float ARROW_HEIGHT = 9 * CommonUtils.getDensity();
    private final float ARROW_WIDTH = 9 * CommonUtils.getDensity();
    private final float BUBBLE_XORIGIN = 0;
    /**
     * Outline coordinates set by generateCoordinates and read by onDraw. The "first" top line runs
     * from the top-left corner to the arrow; the "second" runs from the arrow toward the top-right
     * corner.
     */
    private float bubbleYOrigin, viewWidth, viewHeight, bubbleFirstTopLineStartX, bubbleFirstTopLineStopX, bubbleSecondTopLineStartX, bubbleSecondTopLineStopX,
            bubbleTopLineY, bubbleBottomLineStopX, bubbleBottomLineY, arcLeftStartX, arcLeftStopX, arcRightStopX;
    /**
     * The corner radius defaults to 10 dp and is replaced by setBackgroundParameters.
     */
    private float arcLeftStopY, arcRightStopY, arcRADIUS = 10 * CommonUtils.getDensity();
    /**
     * Length of the straight top edge between the arrow and the top-right corner in left-to-right
     * layouts, which keeps the arrow near the right end.
     */
    private final float LINE_AFTER_ARROW_WIDTH = 3 * CommonUtils.getDensity();

    private int messageTextViewHeight, messageTextViewWidth, backgroundColor;
    private Paint paint;
    private Path fillPath;
    private RectF arcTopLeft, arcBottomLeft, arcTopRight, arcBottomRight;
    private final int leftLayoutMargin  = (int) (7 * CommonUtils.getDensity());
    private final int rightLayoutMargin = (int) (7 * CommonUtils.getDensity());
    private final int TEXTVIEW_MARGIN = (int) (5 * CommonUtils.getDensity());
    private TextView messageTextView;
    LayoutInflater inflater;


    public CHABubbleRelativeLayout(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        init();
    }

    public CHABubbleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places only the message view, and only when this view's bounds change; RelativeLayout's
        // own child layout is not called. The text sits TEXTVIEW_MARGIN in from the left and just
        // below the arrow strip, for example at (10, 28) at density 2.
        if(changed) {
            messageTextView.layout(TEXTVIEW_MARGIN, (int)(TEXTVIEW_MARGIN + ARROW_HEIGHT), messageTextViewWidth + TEXTVIEW_MARGIN, messageTextViewHeight + (int)(TEXTVIEW_MARGIN + ARROW_HEIGHT));
        }
    }

    public void setMessageTextViewParameters(String messageString, String textColor, float textSize){
        messageTextView.setText(messageString);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
        // the colour arguments must be valid colour strings such as "#RRGGBB".
        messageTextView.setTextColor(Color.parseColor(textColor));
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        messageTextView.setBackgroundColor(Color.TRANSPARENT);
        messageTextView.invalidate();
        Rect bounds = new Rect();
        paint.setTextSize(messageTextView.getTextSize());
        // The width comes from the raw glyph bounds at the view's text size, plus 5 units from
        // convertToPixels, and is then capped. Example: device width 1080 at density 2 gives
        // maxWidth 1080 − 14 − 14 = 1052. A measured 1200 becomes 1052 − 20 = 1032, while 300
        // stays 300.
        paint.getTextBounds(messageString, 0, messageString.length(), bounds);
        int bw = bounds.width();
        bw += CommonUtils.convertToPixels(5);
        int maxWidth = CommonUtils.getDeviceWidth() - leftLayoutMargin - rightLayoutMargin;
        if ( bw > maxWidth) {
            bw = maxWidth - (TEXTVIEW_MARGIN * 2);
        }
        messageTextView.setWidth(bw);
    }

    public void setBackgroundParameters(float cornerRadius, String bgColorString){
        backgroundColor = Color.parseColor(bgColorString);
        // The radius arrives in density-independent units and is converted here. It must be set
        // before generateCoordinates builds the corner rectangles.
        arcRADIUS = CommonUtils.getDensity() * cornerRadius;
    }

    public void setParameters(String messageString, String textColor, float textSize, float cornerRadius, String bgColorString){
        // Order matters. The text must be set and sized before computeViewDimensions measures it,
        // and the radius and size must exist before generateCoordinates uses them; invalidate then
        // redraws with the new path.
        setMessageTextViewParameters(messageString, textColor, textSize);
        setBackgroundParameters(cornerRadius, bgColorString);
        computeViewDimensions();
        generateCoordinates();
        invalidate();
    }

    /**
     * Changes only colours, so the shape stays as setParameters last computed it.
     */
    public void setClickStateLook(String textColor, String bgColorString){
        messageTextView.setTextColor(Color.parseColor(textColor));
        backgroundColor = Color.parseColor(bgColorString);
        invalidate();
    }

    public void init() {
        backgroundColor = Color.LTGRAY;
        paint = new Paint();
        fillPath = new Path();
        arcTopLeft = new RectF();
        arcBottomLeft = new RectF();
        arcTopRight = new RectF();
        arcBottomRight = new RectF();
        // ViewGroups skip onDraw by default; clearing this flag lets the bubble outline draw.
        setWillNotDraw(false);

        // Inflates the layout with this view as its attached parent, then keeps the message
        // TextView for later styling.
        View v = inflater.inflate(R.layout.layout_cha_bubble_view, this, true);
        messageTextView = v.findViewById(R.id.textview_cha_message);
    }

    public void resetDrawingParams() {
        arcTopLeft.setEmpty();
        arcBottomLeft.setEmpty();
        arcTopRight.setEmpty();
        arcBottomRight.setEmpty();
        fillPath.reset();
        // paint.reset also clears the style and colour, which onDraw sets again on each draw.
        // After this call the view measures 0 wide and ARROW_HEIGHT tall until setParameters runs
        // again.
        paint.reset();
        viewWidth = 0;
        viewHeight = 0;
        messageTextViewWidth =0;
        messageTextViewHeight = 0;
    }

    private void computeViewDimensions() {
        // Measuring with unspecified specs (0) gives the text's natural size at the width set
        // earlier. Example at density 2: text measuring 100×40 gives viewWidth 100 + 20 = 120 and
        // viewHeight 40 + 18 + 20 = 78.
        messageTextView.measure(0,0);
        messageTextViewHeight = messageTextView.getMeasuredHeight();
        messageTextViewWidth = messageTextView.getMeasuredWidth();
        viewHeight = messageTextViewHeight + ARROW_HEIGHT + (TEXTVIEW_MARGIN*2);
        viewWidth = messageTextViewWidth + (TEXTVIEW_MARGIN*2);
    }

    private void generateCoordinates() {
        bubbleYOrigin = ARROW_HEIGHT;

        // Each corner arc is drawn inside a square of side 2×radius in one corner of the body,
        // whose top is at bubbleYOrigin, not 0.
        arcTopLeft.set(BUBBLE_XORIGIN, bubbleYOrigin, BUBBLE_XORIGIN + arcRADIUS * 2, bubbleYOrigin + arcRADIUS * 2);
        arcBottomLeft.set(BUBBLE_XORIGIN, viewHeight - arcRADIUS * 2, BUBBLE_XORIGIN + arcRADIUS * 2, viewHeight);
        arcTopRight.set(viewWidth - arcRADIUS * 2, bubbleYOrigin, viewWidth, bubbleYOrigin + arcRADIUS * 2);
        arcBottomRight.set(viewWidth - arcRADIUS * 2, viewHeight - arcRADIUS * 2, viewWidth, viewHeight);

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            bubbleFirstTopLineStartX = BUBBLE_XORIGIN + arcRADIUS;
            bubbleFirstTopLineStopX = bubbleFirstTopLineStartX + ARROW_WIDTH;
            bubbleSecondTopLineStartX = bubbleFirstTopLineStopX + ARROW_WIDTH;
            bubbleSecondTopLineStopX = bubbleSecondTopLineStartX + viewWidth - (BUBBLE_XORIGIN + arcRADIUS);
        } else {
            bubbleFirstTopLineStartX = BUBBLE_XORIGIN + arcRADIUS;
            bubbleFirstTopLineStopX = viewWidth - LINE_AFTER_ARROW_WIDTH - ARROW_WIDTH - (BUBBLE_XORIGIN + arcRADIUS);
            bubbleSecondTopLineStartX = bubbleFirstTopLineStopX + ARROW_WIDTH;
            bubbleSecondTopLineStopX = bubbleSecondTopLineStartX + LINE_AFTER_ARROW_WIDTH;
        }

        bubbleTopLineY = bubbleYOrigin;

        bubbleBottomLineStopX = viewWidth - (BUBBLE_XORIGIN + arcRADIUS);
        bubbleBottomLineY = viewHeight;

        arcLeftStartX = bubbleFirstTopLineStopX;
        // The arrow tip is centred over its base at y 0, for example (95, 0) for a base from 86 to
        // 104 at y 18.
        arcLeftStopX = bubbleFirstTopLineStopX + ARROW_WIDTH / 2;
        arcLeftStopY = 0;

        arcRightStopX = arcLeftStartX + ARROW_WIDTH;
        arcRightStopY = bubbleTopLineY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and reports the size computed by setParameters; in
        // the example above that is 120 wide and 78 + 18 = 96 tall.
        int desiredWidth = (int) viewWidth;
        int desiredHeight = (int) (viewHeight + ARROW_HEIGHT);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(backgroundColor);
        paint.setStrokeWidth(1);
        // fillPath is reset at the start of each redraw, so it holds a single copy of the outline.
        fillPath.reset();
        // Traces the outline clockwise: along the top edge to the arrow, up to the tip and back
        // down, on to the top-right corner, then each side and corner in turn. Each arcTo joins
        // its start to the previous point with a straight line.
        fillPath.moveTo(bubbleFirstTopLineStartX, bubbleTopLineY);
        fillPath.lineTo(bubbleFirstTopLineStopX, bubbleTopLineY);
        fillPath.lineTo(arcLeftStopX, arcLeftStopY);
        fillPath.lineTo(arcRightStopX, arcRightStopY);
        fillPath.lineTo(bubbleSecondTopLineStopX, bubbleTopLineY);
        fillPath.arcTo(arcTopRight, 270, 90);
        fillPath.lineTo(viewWidth, viewHeight - arcRADIUS);
        fillPath.arcTo(arcBottomRight,0,90);
        fillPath.lineTo(bubbleBottomLineStopX, bubbleBottomLineY);
        fillPath.arcTo(arcBottomLeft, 90, 90);
        fillPath.lineTo(BUBBLE_XORIGIN, bubbleTopLineY + arcRADIUS);
        fillPath.arcTo(arcTopLeft, 180, 90);
        fillPath.close();

        fillPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(fillPath, paint);
    }
}
