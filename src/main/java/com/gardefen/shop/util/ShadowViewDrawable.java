package com.gardefen.shop.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A view background: a rounded rectangle of one color with a blurred shadow around it. The
 * rectangle is inset by the shadow radius on the sides the ShadowProperty names, leaving room for
 * the shadow there. Needs a software layer, as the shadow layer is not drawn in hardware.
 */
public class ShadowViewDrawable extends Drawable {
	private final ShadowProperty property;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float rx;
	private final float ry;

	public ShadowViewDrawable(ShadowProperty property, int color, float rx, float ry) {
		this.property = property;
		this.rx = rx;
		this.ry = ry;
		paint.setColor(color);
		paint.setShadowLayer(property.getShadowRadius(), property.getShadowDx(), property.getShadowDy(),
				property.getShadowColor());
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		int side = property.getShadowSide();
		int r = property.getShadowRadius();
		rect.set(bounds.left + ((side & ShadowProperty.LEFT) != 0 ? r : 0),
				bounds.top + ((side & ShadowProperty.TOP) != 0 ? r : 0),
				bounds.right - ((side & ShadowProperty.RIGHT) != 0 ? r : 0),
				bounds.bottom - ((side & ShadowProperty.BOTTOM) != 0 ? r : 0));
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(rect, rx, ry, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
