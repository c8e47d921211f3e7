package app.drawing;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Snaps an item dragged over one picture (the editor's photo, the image layer editor's bitmap) to
 * the picture's edges and centre, as the page's alignment guides say, and shows the guide lines.
 */
public abstract class PictureGuides extends BaseLayerView {

	public PictureGuides(Context context) {
		super(context);
		setGuides("");
	}

	/** The picture's bounds, from (0, 0). */
	protected abstract RectF getPictureBounds();

	@Override
	protected void scaleLayers(PhotoItem item, float scale) {
		final RectF r = new RectF();
		item.getRotatedBounds(r);
		scaleInBounds(r, getPictureBounds(), scale);
	}

	@Override
	protected void scaleLayersAt(PhotoItem item, PointF point, float scale) {
		scaleInBoundsAt(point.x, point.y, getPictureBounds(), scale);
	}
}
