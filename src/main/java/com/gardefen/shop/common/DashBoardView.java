package com.gardefen.shop.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial: a 240 degree arc, open at the bottom, filled from the left in proportion to the value
 * given to cgangePer (0 to 1), with the value as a percentage in its middle.
 */
public class DashBoardView extends View {

	private static final float START_ANGLE = 150f;
	private static final float SWEEP_ANGLE = 240f;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float percent;

	public DashBoardView(Context context) {
		this(context, null);
	}

	public DashBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStrokeWidth(10 * density);
		textPaint.setColor(Color.parseColor("#E8554E"));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(24 * density);
	}

	/** Sets the filled share of the dial, 0 to 1; values outside are clamped. */
	public void cgangePer(float per) {
		percent = Math.max(0f, Math.min(1f, per));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = arcPaint.getStrokeWidth();
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(w, h) - stroke;
		if (size <= 0) {
			return;
		}
		float left = getPaddingLeft() + (w - size) / 2f;
		float top = getPaddingTop() + (h - size) / 2f;
		oval.set(left, top, left + size, top + size);
		arcPaint.setColor(Color.parseColor("#EEEEEE"));
		canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
		if (percent > 0) {
			arcPaint.setColor(Color.parseColor("#E8554E"));
			canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * percent, false, arcPaint);
		}
		String text = Math.round(percent * 100) + "%";
		float baseline = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, oval.centerX(), baseline, textPaint);
	}
}
