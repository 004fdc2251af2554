// Stand-in for the guide-overlay library (not served by any registry): the shape of the lit hole.
package zhy.com.highlight.shape;

import android.graphics.Path;
import android.graphics.RectF;

public interface LightShape {
	/** Adds the hole around the lit view's rectangle to the overlay's path. */
	void addTo(Path path, RectF target);
}
