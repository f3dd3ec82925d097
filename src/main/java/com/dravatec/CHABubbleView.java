/*
 * Draws a rounded speech bubble behind a message TextView, with a small triangular arrow rising
 * from the top edge near the right corner. The view starts with a light gray fill, then
 * setParameters styles the text, sets the color and corner radius, and measures the text to size
 * the bubble. It then precomputes every edge, arc rectangle and arrow point into fields, and
 * onDraw only joins those stored points into one closed path. The stored coordinates are not
 * recalculated after a resize, so setParameters must run again whenever the text or style changes.
 */
package com.dravatec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

/**
 * Custom view for Bubble UI.
 */

public class CHABubbleView extends RelativeLayout {

	private TextView messageTextView;
	
	private float viewWidth;
	private float viewHeight;
	
	private int backgroundColor;
	/**
	 * Size constants are in dp and are multiplied by the screen density once, when the instance is
	 * created.
	 */
	private final float ARROW_HEIGHT = (15 * CommonUtils.getDensity());
	private final float ARROW_WIDTH = (15 * CommonUtils.getDensity());
	private float arcRADIUS = (10 * CommonUtils.getDensity());
	private final float LINE_AFTER_ARROW_WIDTH = (10 * CommonUtils.getDensity());
	private final int TEXTVIEW_MARGIN = (int)(5 * CommonUtils.getDensity());
	private final float BUBBLE_XORIGIN = 0;
	/**
	 * Top edge of the bubble body; the strip above it, ARROW_HEIGHT tall, holds only the arrow.
	 */
	private float bubbleYOrigin;
	
	private Paint paint;
	private Path fillPath;
	
	private float bubbleFirstTopLineStartX;
	private float bubbleFirstTopLineStopX;
	private float bubbleSecondTopLineStartX;
	private float bubbleSecondTopLineStopX;
	private float bubbleTopLineY;
	
	private float bubbleBottomLineStartX;
	private float bubbleBottomLineStopX;
	private float bubbleBottomLineY;
	
	private float arcLeftStartX;
	private float arcLeftStartY;
	private float arcLeftStopX;
	private float arcLeftStopY;
	
	private float arcRightStartX;
	private float arcRightStartY;
	private float arcRightStopX;
	private float arcRightStopY;
	
	private RectF arcTopLeft;
	private RectF arcBottomLeft;
	
	private RectF arcTopRight;
	private RectF arcBottomRight;
	
	
	LayoutInflater inflater;
	
	public CHABubbleView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		init();
	}
	
	public CHABubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
    }
	
	/**
     * onLayout method.
     * @param changed boolean
     * @param l int
     * @param t int
     * @param r int
     * @param b int
     */
	@Override
	protected void  onLayout   (boolean changed, int l, int t, int r, int b){
		if (changed) {
		   // Only reacts to a changed layout, and shifts the text down by ARROW_HEIGHT so it sits
		   // inside the body rather than in the arrow strip.
		   messageTextView.layout(TEXTVIEW_MARGIN, (int)(TEXTVIEW_MARGIN + ARROW_HEIGHT),(r), (b));
		}
	}
	
	
	/**
     * Method to change the parameters of text view.
     * @param message String
     * @param textColor String
     * @param textSize float
     */
	public void setMessageTextViewParameters(String message, String textColor,
			float textSize) {
		messageTextView.setText("odtrackerlite DInputTransportvityHome mHardwareRenderer.destroy()lajgljsad gljsadg asdglkajs dgljasd glkasdjg lksajdg klasdjg klsadgj skladgj skadlgj lskadgj lksdagjsd");
		// Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as an
		// unknown color name.
		messageTextView.setTextColor(Color.parseColor(textColor));
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		messageTextView.setBackgroundColor(Color.TRANSPARENT);
		messageTextView.invalidate();
	}
	
	/**
     * Method to set background parameters.
     * @param radius float
     * @param bgColor String
     */
	public void setBackgroundParameters(float radius, String bgColor) {
		backgroundColor = Color.parseColor(bgColor);
		// The radius is given in dp and scaled to pixels here; it only reaches the drawn shape
		// after generateCoordinates runs again.
		arcRADIUS =  (radius * CommonUtils.getDensity());
	}
	
	/**
     * Method to set the parameters of background and textview.
     * @param radius float
     * @param backgroundColor string
     * @param textColor string
     * @param textSize float
     */
	public void setParameters(float radius, String backgroundColor, 
								String message, String textColor, 
								float textSize) {
		// Order matters: the text size must be applied before measuring, and both the radius and
		// the dimensions must be set before generateCoordinates reads them.
		setMessageTextViewParameters(message, textColor, textSize);
		setBackgroundParameters(radius,backgroundColor);
		computeViewDimensions();
		generateCoordinates();
		this.invalidate();
	}
	
	private void init(){
		backgroundColor = Color.LTGRAY;
		paint = new Paint();
		fillPath = new Path();
		arcTopLeft = new RectF();
		arcBottomLeft = new RectF();
		arcTopRight = new RectF();
		arcBottomRight = new RectF();
		// A ViewGroup skips onDraw by default, so without this call the bubble shape would never
		// be painted.
		this.setWillNotDraw(false);
		// Attaching to this view (the last argument) makes the inflated layout a child, so the
		// text view is found under it.
		View v = inflater.inflate(R.layout.layout_cha_bubble_view, this, true);
		messageTextView = (TextView) v.findViewById(R.id.textview_cha_message);
	}
	
	private void computeViewDimensions(){
		// Passing 0 for both specs means UNSPECIFIED, which gives the text's natural single-line
		// width.
		messageTextView.measure(0, 0);
		
		int h = messageTextView.getMeasuredHeight();
		int w = messageTextView.getMeasuredWidth();
		
		if (w > CommonUtils.getDeviceWidth()) {
			// Example: with density 2 the margin is 10 px, so on a 1080 px screen the text width
			// is clamped to 1080 - 80 = 1000 px.
			w = CommonUtils.getDeviceWidth() - TEXTVIEW_MARGIN * 8;
			// Measure again at the clamped width so the height covers the wrapped lines.
			messageTextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			h = messageTextView.getMeasuredHeight();
		}
		
		// The body height is the text plus top and bottom margins, with the arrow strip added
		// above.
		viewHeight = h + ARROW_HEIGHT + TEXTVIEW_MARGIN * 2;
		viewWidth = TEXTVIEW_MARGIN * 2 + w;
	}
	
	/**
     * Method to generate the coordinates of the bubble arcs and possible paths to be boubble.
     *
     */
	private void generateCoordinates(){
		/* generate arc coordinates */
		bubbleYOrigin = ARROW_HEIGHT;
		arcTopLeft.set(BUBBLE_XORIGIN, bubbleYOrigin, BUBBLE_XORIGIN+ arcRADIUS*2,bubbleYOrigin+ arcRADIUS*2);
		arcBottomLeft.set(BUBBLE_XORIGIN,(viewHeight - arcRADIUS * 2), BUBBLE_XORIGIN + arcRADIUS*2,viewHeight);
		arcTopRight.set((viewWidth - arcRADIUS * 2), bubbleYOrigin , viewWidth, bubbleYOrigin + arcRADIUS*2);
		arcBottomRight.set((viewWidth - arcRADIUS * 2), (viewHeight - arcRADIUS * 2), viewWidth, viewHeight);
		
		/* generate bubble (arrow) coordinates */
		bubbleFirstTopLineStartX = BUBBLE_XORIGIN + (arcRADIUS);
		// Places the arrow at the right end of the top edge. Example at density 1 with width 100:
		// 100 - 10 - 15 - 10 = 65, the arrow tip is at 72.5, its right foot at 80, and the second
		// top line ends at 90, where the top-right arc begins.
		bubbleFirstTopLineStopX  = viewWidth - LINE_AFTER_ARROW_WIDTH - (ARROW_WIDTH) - (arcRADIUS);
		bubbleTopLineY = bubbleYOrigin;
		
		bubbleSecondTopLineStartX = bubbleFirstTopLineStopX + ARROW_WIDTH;
		bubbleSecondTopLineStopX = bubbleSecondTopLineStartX + LINE_AFTER_ARROW_WIDTH;
		
		bubbleBottomLineStartX = BUBBLE_XORIGIN + (arcRADIUS);
		bubbleBottomLineStopX  = viewWidth   - (arcRADIUS);
		bubbleBottomLineY = viewHeight;
		
		arcLeftStartX = bubbleFirstTopLineStopX;
		arcLeftStopX = bubbleFirstTopLineStopX + ARROW_WIDTH /2.0f;
		arcLeftStartY = bubbleTopLineY;
		// The arrow tip touches y = 0, the top of the view.
		arcLeftStopY = (float) 0.0;
		
		arcRightStartX = arcLeftStopX;
		arcRightStopX = arcLeftStartX + ARROW_WIDTH;
		arcRightStartY = arcLeftStopY;
		arcRightStopY =   bubbleTopLineY;	
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		int desiredWidth = (int)viewWidth;
		// The height adds ARROW_HEIGHT on top of viewHeight. Before setParameters runs, both
		// stored sizes are zero, so the view measures 0 wide.
		int desiredHeight = (int)(viewHeight + ARROW_HEIGHT);
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Set the dimensions
	    setMeasuredDimension(desiredWidth, desiredHeight);

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(backgroundColor);
		paint.setStrokeWidth(1.0f);
		
		// start from an empty path so redraws do not stack duplicate contours
		fillPath.reset();
		fillPath.moveTo(bubbleFirstTopLineStartX, bubbleTopLineY);
		fillPath.lineTo(bubbleFirstTopLineStopX, bubbleTopLineY);
		fillPath.lineTo(arcLeftStopX, arcLeftStopY);
		fillPath.lineTo(arcRightStopX, arcRightStopY);
		fillPath.lineTo(bubbleSecondTopLineStopX, bubbleTopLineY);
		// The path goes clockwise. Each arcTo continues the contour with a line to the arc's
		// start, so the four 90° sweeps make the rounded corners between the straight edges.
		fillPath.arcTo(arcTopRight, 270, 90);
		
		
		fillPath.lineTo(viewWidth, viewHeight - arcRADIUS);
		fillPath.arcTo(arcBottomRight, 0, 90);
		
		fillPath.lineTo(bubbleBottomLineStopX, bubbleBottomLineY);
		fillPath.arcTo(arcBottomLeft, 90, 90);
		
		fillPath.lineTo(BUBBLE_XORIGIN,bubbleTopLineY + arcRADIUS);
		fillPath.arcTo(arcTopLeft, 180, 90);
		
		fillPath.close();
		fillPath.setFillType(Path.FillType.EVEN_ODD);
		canvas.drawPath(fillPath, paint);
	}
}
