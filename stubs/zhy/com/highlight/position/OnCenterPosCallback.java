// Stand-in for the guide-overlay library (not served by any registry): centres the tip on the lit
// view's middle, offset pixels above it when the view sits in the lower half, else below it.
package zhy.com.highlight.position;

import android.graphics.RectF;
import android.widget.FrameLayout;

public class OnCenterPosCallback implements OnPosCallback {
	private final float offset;

	public OnCenterPosCallback(float offset) {
		this.offset = offset;
	}

	@Override
	public void place(RectF target, int tipWidth, int tipHeight, int parentWidth, int parentHeight, FrameLayout.LayoutParams lp) {
		float left = target.centerX() - tipWidth / 2f;
		float top = target.centerY() > parentHeight / 2f ? target.top - offset - tipHeight : target.bottom + offset;
		lp.leftMargin = (int) Math.max(0, Math.min(left, parentWidth - tipWidth));
		lp.topMargin = (int) Math.max(0, Math.min(top, parentHeight - tipHeight));
	}
}
