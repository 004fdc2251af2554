// Stand-in for the guide-overlay library (not served by any registry): a dimmed layer over the
// activity's content with a hole around each named view and the caller's tip layout beside it.
// With enableNext() the tips show one at a time and next() moves on; after the last one (or
// without enableNext) next() removes the layer. A tap on the layer calls the click callback.
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnPosCallback;
import zhy.com.highlight.shape.LightShape;

public class HighLight implements HighLightInterface {

	private static class Tip {
		final int viewId;
		final int layoutId;
		final OnPosCallback pos;
		final LightShape shape;
		final RectF rect = new RectF();

		Tip(int viewId, int layoutId, OnPosCallback pos, LightShape shape) {
			this.viewId = viewId;
			this.layoutId = layoutId;
			this.pos = pos;
			this.shape = shape;
		}
	}

	private final Activity activity;
	private final List<Tip> tips = new ArrayList<Tip>();
	private final List<Tip> lit = new ArrayList<Tip>();
	private boolean autoRemove = true;
	private boolean oneByOne;
	private int index;
	private OnClickCallback clickCallback;
	private FrameLayout layer;

	public HighLight(Context context) {
		this.activity = (Activity) context;
	}

	public HighLight autoRemove(boolean autoRemove) {
		this.autoRemove = autoRemove;
		return this;
	}

	public HighLight enableNext() {
		this.oneByOne = true;
		return this;
	}

	public HighLight setClickCallback(OnClickCallback callback) {
		this.clickCallback = callback;
		return this;
	}

	/** Calls back once the content view has been laid out (at once, posted, if it already is). */
	public HighLight setOnLayoutCallback(final OnLayoutCallback callback) {
		final View content = content();
		if (content.getWidth() > 0) {
			content.post(new Runnable() {
				@Override
				public void run() {
					callback.onLayouted();
				}
			});
		} else {
			content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					callback.onLayouted();
				}
			});
		}
		return this;
	}

	public HighLight addHighLight(int viewId, int tipLayoutId, OnPosCallback pos, LightShape shape) {
		tips.add(new Tip(viewId, tipLayoutId, pos, shape));
		return this;
	}

	public boolean isShowing() {
		return layer != null;
	}

	@Override
	public HighLight show() {
		if (layer != null || tips.isEmpty()) {
			return this;
		}
		layer = new FrameLayout(activity) {
			private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);

			{
				dim.setColor(0xCC000000);
				setWillNotDraw(false);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				Path path = new Path();
				path.setFillType(Path.FillType.INVERSE_WINDING);
				for (Tip tip : lit) {
					tip.shape.addTo(path, tip.rect);
				}
				canvas.drawPath(path, dim);
			}
		};
		layer.setClickable(true);
		layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickCallback != null) {
					clickCallback.onClick();
				}
				if (autoRemove) {
					remove();
				}
			}
		});
		content().addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		index = 0;
		display();
		return this;
	}

	@Override
	public HighLight next() {
		if (layer == null) {
			return this;
		}
		index++;
		if (!oneByOne || index >= tips.size()) {
			remove();
		} else {
			display();
		}
		return this;
	}

	@Override
	public void remove() {
		if (layer != null) {
			((ViewGroup) layer.getParent()).removeView(layer);
			layer = null;
		}
		lit.clear();
	}

	private void display() {
		ViewGroup content = content();
		lit.clear();
		layer.removeAllViews();
		List<Tip> shown = oneByOne ? tips.subList(index, index + 1) : tips;
		int[] origin = new int[2];
		int[] at = new int[2];
		content.getLocationInWindow(origin);
		for (Tip tip : shown) {
			View target = activity.findViewById(tip.viewId);
			if (target == null) {
				continue;
			}
			target.getLocationInWindow(at);
			float left = at[0] - origin[0];
			float top = at[1] - origin[1];
			tip.rect.set(left, top, left + target.getWidth(), top + target.getHeight());
			View tipView = LayoutInflater.from(activity).inflate(tip.layoutId, layer, false);
			tipView.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.AT_MOST));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tip.pos.place(tip.rect, tipView.getMeasuredWidth(), tipView.getMeasuredHeight(), content.getWidth(),
					content.getHeight(), lp);
			layer.addView(tipView, lp);
			lit.add(tip);
		}
		layer.invalidate();
	}

	private ViewGroup content() {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}
}
