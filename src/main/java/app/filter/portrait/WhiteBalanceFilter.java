/*
 * White balance from a touched point. A single button toggles picking mode. applyFilter takes the
 * latest touch point, or keeps the previous one, and passes it with the picking flag to a native
 * routine. That routine's boolean result becomes isChanged.
 */
package app.filter.portrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import app.filter.ImageFilter;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class WhiteBalanceFilter extends ImageFilter {
	
	/**
	 * Holds the last picked point across calls. reset sets it to (-1, -1), and that pair reaches
	 * the native call until a touch is recorded.
	 */
	private Point pickedPoint = new Point();
	private boolean applied = false;
	/**
	 * Starts false here, but reset turns it on. Each request for button 0's flags toggles it.
	 */
	private boolean picking = false;

	public WhiteBalanceFilter(Context context, String name, String title) {
		super(context, name, title);
	}

	@Override
	public int getButtonCount() {
		return 1;
	}

	@Override
	public boolean isButtonEnabled(int option) {
		return option == 0;
	}

	@Override
	public int getIconId(int option) {
		return 0;
	}

	@Override
	public String getHint() {
		return LocaleManager.getString2(getContext(), 550);
	}

	@Override
	public String getButtonLabel(Context context, int option) {
		return (option == 0) ? LocaleManager.getString2(context, 165) : "";
	}

	@Override
	public boolean requiresTouch() {
		return true;
	}

	@Override
	public boolean isButtonSelected(int option) {
		return option == 0 && picking;
	}

	@Override
	public int getButtonFlags(int option) {
		if (option == 0) {
			// Asking for the flags also flips picking, so each call switches the mode.
			picking = !picking;
			return 2;
		}
		return 0;
	}

	@Override
	public int getFlags() {
		return 1;
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		int[] pickResult = getTouchPoint();
		// With no new touch, the previous point is reused, so repeated renders keep the same
		// reference point.
		if (pickResult != null) {
			pickedPoint.x = pickResult[0];
			pickedPoint.y = pickResult[1];
		}

		// The native boolean is stored so that isChanged reflects whether the last run reported a
		// change.
		applied = LNativeFilter.applyWhiteBalance(source, dest, pickedPoint.x, pickedPoint.y, picking);

		return null;
	}

	@Override
	public void reset() {
		pickedPoint.set(-1, -1);
		applied = false;
		picking = true;
	}

	@Override
	public boolean isChanged() {
		return applied;
	}
}
