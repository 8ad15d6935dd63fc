/*
 * Draws four L-shaped corner marks inside the view's padded area, forming a viewfinder-style
 * frame. onSizeChanged computes the padded rectangle and the mark length, and onDraw uses both;
 * before the first size change the rectangle is empty and the length is zero. The stroke width
 * comes from display density, and setBorderColor repaints with a new colour.
 */
package ru.rennezo.beat24.payments.create;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class CameraBordersView extends View {

	private final Paint paint;
	private final Rect rect;

	private int borderLength;
	private float borderStrokeSize;

	public CameraBordersView(Context context) {
		super(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new Rect();
		borderLength = 0;
		borderStrokeSize = 0;
		init();
	}

	public CameraBordersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new Rect();
		borderLength = 0;
		borderStrokeSize = 0;
		init();
	}

	public CameraBordersView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new Rect();
		borderLength = 0;
		borderStrokeSize = 0;
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CameraBordersView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new Rect();
		borderLength = 0;
		borderStrokeSize = 0;
		init();
	}

	private void init() {
		// Four density-independent pixels: at a density of 2 this is 8 px, so half a stroke is 4
		// px.
		borderStrokeSize = 4 * getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(borderStrokeSize);
		paint.setAlpha(127);
		paint.setColor(0x55BABABA);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// top left
		canvas.drawLine(rect.left + borderStrokeSize / 2, rect.top, rect.left + borderLength + borderStrokeSize / 2, rect.top, paint);
		// The half-stroke offsets make each vertical stroke start at the horizontal stroke's outer
		// edge and each horizontal stroke begin where the vertical stroke's width ends, so every
		// corner is filled square without overlap.
		canvas.drawLine(rect.left, rect.top - borderStrokeSize / 2, rect.left, rect.top + borderLength - borderStrokeSize / 2, paint);

		// bottom left
		canvas.drawLine(rect.left + borderStrokeSize / 2, rect.bottom, rect.left + borderLength + borderStrokeSize / 2, rect.bottom, paint);
		canvas.drawLine(rect.left, rect.bottom + borderStrokeSize / 2, rect.left, rect.bottom - borderLength + borderStrokeSize / 2, paint);

		// top right
		canvas.drawLine(rect.right - borderLength - borderStrokeSize / 2, rect.top, rect.right - borderStrokeSize / 2, rect.top, paint);
		canvas.drawLine(rect.right, rect.top - borderStrokeSize / 2, rect.right, rect.top + borderLength - borderStrokeSize / 2, paint);

		// bottom right
		canvas.drawLine(rect.right - borderLength - borderStrokeSize / 2, rect.bottom, rect.right - borderStrokeSize / 2, rect.bottom, paint);
		canvas.drawLine(rect.right, rect.bottom + borderStrokeSize / 2, rect.right, rect.bottom - borderLength + borderStrokeSize / 2, paint);
	}

	public void setBorderColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// getDrawingRect includes scroll offsets; padding is then removed so the marks sit inside
		// it.
		getDrawingRect(rect);
		rect.left += getPaddingLeft();
		rect.top += getPaddingTop();
		rect.right -= getPaddingRight();
		rect.bottom -= getPaddingBottom();

		// The mark length is 30% of the shorter side: a 600 by 400 padded area gives 120 px.
		int s = rect.width() > rect.height() ? rect.height() : rect.width();

		borderLength = (int) (s * 0.3);
	}

}
