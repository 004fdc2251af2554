// Stand-in for the guide-overlay library (not served by any registry): a round hole enclosing the view.
package zhy.com.highlight.shape;

import android.graphics.Path;
import android.graphics.RectF;

public class CircleLightShape implements LightShape {
	@Override
	public void addTo(Path path, RectF target) {
		float radius = Math.max(target.width(), target.height()) / 2f;
		path.addCircle(target.centerX(), target.centerY(), radius, Path.Direction.CW);
	}
}
