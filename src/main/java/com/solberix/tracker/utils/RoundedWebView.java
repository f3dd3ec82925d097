package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView with rounded corners: after the page is drawn, the corners outside a rounded
 * rectangle are painted over with the mask colour, which should be the colour behind the view.
 */
public class RoundedWebView extends WebView {

	private static final int CORNER_RADIUS_DP = 10;

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path maskPath = new Path();
	private final RectF viewRect = new RectF();

	public RoundedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Transparent until setMaskColor is given a colour, so drawing the mask changes nothing by
		// default.
		maskPaint.setColor(Color.TRANSPARENT);
	}

	/**
	 * Takes a colour such as "#ffffff"; an empty or missing one leaves the corners unmasked.
	 */
	public void setMaskColor(String maskColor) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot read.
		maskPaint.setColor(TextUtils.isEmpty(maskColor) ? Color.TRANSPARENT : Color.parseColor(maskColor));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The canvas moves with the page, so the corners are placed at the scroll position.
		float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
		viewRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());

		maskPath.reset();
		// 10 dp at density 3.0 gives a 30 px corner radius.
		maskPath.addRoundRect(viewRect, radius, radius, Path.Direction.CW);
		// The inverse fill paints everything outside the rounded rectangle, which is only the four
		// corners.
		maskPath.setFillType(Path.FillType.INVERSE_WINDING);

		canvas.save();
		// An inverse path has no outer edge, so the clip keeps the paint inside the visible area.
		canvas.clipRect(viewRect);
		canvas.drawPath(maskPath, maskPaint);
		canvas.restore();
	}
}
