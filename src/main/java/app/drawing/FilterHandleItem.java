package app.drawing;

import android.content.Context;

/**
 * Base of the on-photo handles the filters place (RadialItem, CenterOutput, ReferenceOutput,
 * StretchOverlay): they lie over the whole image, in image pixels.
 */
public abstract class FilterHandleItem extends PhotoItem {

	protected FilterHandleItem(Context context) {
		super(context);
	}

	/** A host that only gives the image size (as the anchor) lays the item out over it too. */
	@Override
	public void setAnchor(int width, int height) {
		super.setAnchor(width, height);
		if (getWidth() == 0 && getHeight() == 0 && width > 0 && height > 0) {
			onLayout(0, 0, width, height);
		}
	}

	/** Lays the item over the image (left, top, right, bottom in image pixels). */
	@Override
	public void onLayout(int left, int top, int right, int bottom) {
		setBounds(left, top, right, bottom);
	}
}
