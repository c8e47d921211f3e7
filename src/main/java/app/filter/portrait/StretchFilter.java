/*
 * Perspective stretch driven by a four-corner overlay. createOverlay makes the StretchOverlay, and
 * syncValues builds the matrix from its corners and marks the points as set. The three buttons
 * toggle full frame, undo (clears active) and apply (sets active). While active, applyFilter
 * rebuilds the matrix and warps natively; otherwise it copies the source. The overlay must exist
 * before syncValues or an active applyFilter runs.
 */
package app.filter.portrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.guru.rummy.R;

import app.drawing.PhotoItem;
import app.drawing.StretchOverlay;

import app.filter.ImageFilter;

import app.res.LocaleManager;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

public class StretchFilter extends ImageFilter {

	/**
	 * Set only by createOverlay. updateMatrix reads its corners and writes its center, so the
	 * overlay is required before any matrix is built.
	 */
	private StretchOverlay overlay;
	private Matrix transform = new Matrix();
	/**
	 * A single Paint is reused for the plain copy drawn whenever the stretch is not active.
	 */
	private final Paint paint = createPaint();

	/**
	 * When true, the warp's source rectangle is the whole image instead of the corners' bounding
	 * box.
	 */
	private boolean fullFrame = false;
	/**
	 * Set by the apply button and cleared by undo and reset. It decides whether applyFilter warps,
	 * and is what isChanged reports.
	 */
	private boolean active = false;
	/**
	 * Set by syncValues; until then the apply button stays disabled.
	 */
	private boolean pointsSet = false;

	public StretchFilter(Context context, String name, String title) {
		super(context, name, title);
	}

	@Override
	public int getButtonCount() {
		return 3;
	}

	@Override
	public boolean hasOverlay() {
		return true;
	}

	@Override
	public int getIconId(int option) {
		switch (option) {
		case 0: return R.drawable.ic_stretch;
		case 1: return R.drawable.ic_undo;
		case 2: return R.drawable.ic_menu_apply;
		}
		return 0;
	}

	@Override
	public String getHint() {
		return LocaleManager.getString2(getContext(), 551);
	}

	@Override
	public boolean isButtonEnabled(int option) {
		switch (option) {
		case 0:
			return true;
		case 1:
			return active;
		case 2:
			// Apply is offered only after syncValues has run and while the stretch is not already
			// active.
			return !active && pointsSet;
		}
		return false;
	}

	@Override
	public int getButtonFlags(int option) {
		switch (option) {
		case 0:
			// Asking for button 0's flags also flips fullFrame, so each call toggles it. The
			// returned code is 11 while active and 1 otherwise.
			fullFrame = !fullFrame;
			return (active ? 11 : 1);
		case 1:
			active = false;
			return 6;
		case 2:
			active = true;
			return 10;
		}

		return 0;
	}

	@Override
	public String getButtonLabel(Context context, int option) {
		switch (option) {
		case 0:
			return "";
		case 1:
			return "";
		case 2:
			return "";
		}
		return "";
	}

	@Override
	public PhotoItem createOverlay(Context context) {
		overlay = new StretchOverlay(context, 1);
		return overlay;
	}

	@Override
	public void reset() {
		// reset clears the state and the matrix but keeps the existing overlay object.
		fullFrame = false;
		active = false;
		pointsSet = false;
		transform.reset();
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		if (active) {
			boolean highQuality = isFinalOutput();
			updateMatrix(source.getWidth(), source.getHeight());
			float[] values = new float[9];
			// Matrix.getValues fills the nine entries in row-major order, which is the layout
			// passed to the native warp.
			transform.getValues(values);
			LNativeFilter.applyPerspective(source, dest, values, highQuality);
		} else {
			// When not active, dest is cleared to transparent and the source is drawn unscaled at
			// 0,0, so dest becomes a plain copy.
			Canvas c = new Canvas(dest);
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			BitmapUtils.drawBitmap(c, source, 0, 0, paint, false);
			BitmapUtils.releaseCanvas(c);
		}
		return null;
	}
	
	private void updateMatrix(int width, int height) {
		transform.reset();
		PointF corners[] = overlay.getCorners();

		// source frame: whole image, or the bounding box of the selected quad
		float left, top, right, bottom;
		if (fullFrame) {
			left = top = 0;
			right = width;
			bottom = height;
		} else {
			// Starts the bounding box at corner 0 and widens it with corners 1 to 3. For example,
			// x values 10, 90, 80 and 5 give left 5 and right 90.
			left = right = corners[0].x;
			top = bottom = corners[0].y;
			for (int i = 1; i < 4; i++) {
				if (corners[i].x < left)
					left = corners[i].x;
				else if (corners[i].x > right)
					right = corners[i].x;
				if (corners[i].y < top)
					top = corners[i].y;
				else if (corners[i].y > bottom)
					bottom = corners[i].y;
			}
		}

		// Maps the integer rectangle (left, top, width, height) onto the quad, passing the corners
		// in the order 0, 1, 3, 2.
		MatrixUtil.setPerspectiveMatrix(transform, (int)left, (int)top,
				(int)(right - left), (int)(bottom - top),
				corners[0].x, corners[0].y,
				corners[1].x, corners[1].y,
				corners[3].x, corners[3].y,
				corners[2].x, corners[2].y);

		// The image center is run through the new matrix and given to the overlay, so the
		// overlay's center follows the warp.
		float center[] = new float[] {width / 2f, height / 2f};
		transform.mapPoints(center);
		overlay.setCenter(center[0], center[1]);
	}

	@Override
	public boolean isButtonSelected(int option) {
		return (option == 0) && fullFrame;
	}

	@Override
	public int syncValues(int x, int y) {
		// x and y are used as the image width and height for the matrix. After this call, apply
		// can be enabled.
		updateMatrix(x, y);
		pointsSet = true;
		return 1;
	}

	@Override
	public boolean isChanged() {
		return active;
	}
}
