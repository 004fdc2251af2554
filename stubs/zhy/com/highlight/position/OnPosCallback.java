// Stand-in for the guide-overlay library (not served by any registry): places a tip beside a lit view.
package zhy.com.highlight.position;

import android.graphics.RectF;
import android.widget.FrameLayout;

public interface OnPosCallback {
	/** Sets lp's leftMargin/topMargin for a tip of the given size next to target (all in overlay pixels). */
	void place(RectF target, int tipWidth, int tipHeight, int parentWidth, int parentHeight, FrameLayout.LayoutParams lp);
}
