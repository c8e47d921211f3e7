package app.drawing;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * The outline of a text or shape object used as a mask: the path in the object's own frame,
 * its bounds there, and the stroke size an outline of it is measured against.
 */
public class MaskSource {

	public final PhotoItem item;
	public final Path path;
	public final RectF bounds;
	public final float strokeSize;

	public MaskSource(PhotoItem item, Path path, float left, float top, float width, float height, float strokeSize) {
		this.item = item;
		this.path = path;
		this.bounds = new RectF(left, top, left + width, top + height);
		this.strokeSize = strokeSize;
	}
}
