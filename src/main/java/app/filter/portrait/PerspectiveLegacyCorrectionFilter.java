/*
 * Warps the image onto a quad that the user drags in a StretchOverlay. syncValues recomputes
 * transform from the overlay corners for the destination size and pushes a snapshot onto the undo
 * stack. The undo and redo buttons move snapshots between the two stacks and restore corners,
 * center and matrix. applyFilter draws the source through transform, over a faint unwarped copy in
 * non-final renders. createOverlay must run before applyFilter or syncValues, because both use
 * overlay.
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

import app.drawing.PhotoItem;
import app.drawing.StretchOverlay;
import com.guru.rummy.R;
import app.filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;

import java.util.ArrayList;

public class PerspectiveLegacyCorrectionFilter extends ImageFilter {
	/**
	 * This is set only in createOverlay, and the other methods use it without a null check.
	 */
	private StretchOverlay overlay;
	/**
	 * The bottom entry is the initial state and can never be undone: undo needs at least two
	 * entries, and the label shows size-1.
	 */
	private final ArrayList<PerspectiveState> undoStack = new ArrayList<PerspectiveState>();
	private final ArrayList<PerspectiveState> redoStack = new ArrayList<PerspectiveState>();
	/**
	 * An identity matrix here is what isChanged reports as no change.
	 */
	private Matrix transform = new Matrix();
	private final Paint paint;

	private static class PerspectiveState {
		public final Matrix matrix;
		public final PointF[] corners;
		public final PointF center;

		/**
		 * Copies every point and the matrix, so later edits to the overlay or transform leave
		 * stored snapshots intact.
		 */
		public PerspectiveState(PointF[] corners, PointF center, Matrix matrix) {
			int numCorner = corners.length;
			this.corners = new PointF[numCorner];
			for (int i = 0; i < numCorner; i++) {
				this.corners[i] = new PointF(corners[i].x, corners[i].y);
			}
			this.center = new PointF(center.x, center.y);
			this.matrix = new Matrix(matrix);
		}
	}

	public PerspectiveLegacyCorrectionFilter(Context context, String name, String text) {
		super(context, name, text);
		paint = createPaint();
	}

	private void updateTransform(int width, int height) {
		transform.reset();

		// Map the image rectangle onto the quad given by the overlay corners
		PointF[] corners = overlay.getCorners();
		// Passing corners in the order 0,1,3,2 sends the image's top-left, top-right, bottom-right
		// and bottom-left to overlay corners 0, 1, 2 and 3.
		MatrixUtil.setPerspectiveMatrix(transform, 0, 0, width, height, //
				corners[0].x, corners[0].y, //
				corners[1].x, corners[1].y, //
				corners[3].x, corners[3].y, //
				corners[2].x, corners[2].y);

		// Keep center
		float pts[] = new float[] { width / 2f, height / 2f };
		// The image center is mapped through the warp. For example, for 200x100 the point (100,50)
		// is moved, and under perspective it can differ from the average of the corners.
		transform.mapPoints(pts);
		overlay.setCenter(pts[0], pts[1]);
	}

	@Override
	public PhotoItem createOverlay(Context context) {
		overlay = new StretchOverlay(context, 0);
		return overlay;
	}

	@Override
	public boolean isButtonEnabled(int action) {
		boolean can = false;
		if (action == 0) {
			// The initial entry is not counted, so undo is enabled only above one entry.
			can = undoStack.size() > 1;
		} else if (action == 1) {
			can = redoStack.size() > 0;
		}
		return can;
	}

	@Override
	public int getButtonFlags(int action) {
		int ret = 0;
		if (action == 0) {
			// Undo
			if (undoStack.size() > 1) {
				// Move from undo stack to redo stack
				redoStack.add(undoStack.remove(undoStack.size() - 1));

				// Revert top state
				PerspectiveState previous = undoStack.get(undoStack.size() - 1);
				overlay.setCorners(previous.corners);
				overlay.setCenter(previous.center.x, previous.center.y);
				transform.set(previous.matrix);
				// The return is 2 after a state is restored, and 0 when a stack had nothing to
				// move.
				ret = 2;
			}
		} else if (action == 1) {
			// Redo
			if (redoStack.size() > 0) {
				// Move from redo stack to undo stack
				PerspectiveState peek = redoStack.remove(redoStack.size() - 1);
				// The redone state goes back on the undo stack so it can be undone again.
				undoStack.add(peek);

				// Revert top state
				overlay.setCorners(peek.corners);
				overlay.setCenter(peek.center.x, peek.center.y);
				transform.set(peek.matrix);
				ret = 2;
			}
		}
		return ret;
	}

	@Override
	public boolean isChanged() {
		// Only the matrix is checked, not the overlay corners.
		return !transform.isIdentity();
	}

	@Override
	public void reset() {
		// Clearing both stacks lets the next non-final applyFilter record a new initial snapshot.
		transform.reset();
		undoStack.clear();
		redoStack.clear();
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean previewOnly) {
		boolean hasAlpha = isFinalOutput();

		// Keep initial state
		if (!hasAlpha && undoStack.size() <= 0) {
			// The initial state is seeded only by a non-final render when the stack is empty.
			undoStack.add(new PerspectiveState(overlay.getCorners(), overlay.getCenter(), transform));
		}

		Canvas canvas = new Canvas(dst);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		if (!hasAlpha) {
			// The unwarped source is drawn faintly as a reference. Alpha is restored so the warped
			// draw is opaque.
			paint.setAlpha(96);
			BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
			paint.setAlpha(255);
		}

		// Apply transform, use filtering
		canvas.setMatrix(transform);
		// The boolean is true only when the transform does not keep rectangles as rectangles, as
		// with perspective or rotation.
		BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, !transform.rectStaysRect());
		BitmapUtils.releaseCanvas(canvas);

		return null;
	}

	@Override
	public int syncValues(int dstW, int dstH) {
		updateTransform(dstW, dstH);
		
		// Keep state
		undoStack.add(new PerspectiveState(overlay.getCorners(), overlay.getCenter(), transform));
		// Any new edit drops the redo history.
		redoStack.clear();

		return 2;
	}

	@Override
	public String getButtonLabel(Context context, int action) {
		String label = "";
		if (action == 0) { // Undo
			// For example, three undo entries show as " 2 ".
			label = " " + (undoStack.size() - 1) + " ";
		} else if (action == 1) { // Redo
			label = " " + (redoStack.size()) + " ";
		}
		return label;
	}

	@Override
	public int getIconId(int action) {
		int iconRes = 0;
		if (action == 0) { // Undo
			iconRes = R.drawable.ic_undo;
		} else if (action == 1) { // Redo
			iconRes = R.drawable.ic_redo;
		}
		return iconRes;
	}
	
	@Override
	public int getButtonCount() {
		return 2; // Undo + redo
	}

	@Override
	public int getFlags() {
		return 833;
	}

	@Override
	public boolean isPreviewable() {
		return true;
	}

}
