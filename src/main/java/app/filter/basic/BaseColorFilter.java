/*
 * Fills lookup tables for tone curves. buildCurve computes all 256 entries for one of six mode
 * ids, and any other id gives the identity curve. It then moves each entry back towards identity
 * in proportion to amount. outCurve must hold at least 256 entries.
 */
package app.filter.basic;

import android.content.Context;

import app.filter.ImageFilter;

public abstract class BaseColorFilter extends ImageFilter {
	/**
	 * The mode ids are instance fields, so buildCurve compares against this object's values.
	 */
	public int modeScreen = 1;
	public int modeSquare = 2;
	public int modeSCurve = 3;
	public int modeDodge = 4;
	public int modeBurn = 5;
	public int modeSoftLight = 6;

	public BaseColorFilter(Context context, String name, String text) {
		super(context, name, text);
	}
	
	// Builds a 256-entry tone curve for the mode, blended towards identity when amount < 100
	protected void buildCurve(int mode, int amount, int[] outCurve) {
		for (int i = 0; i < 256; i++) {
			int newValue;
			if (mode == modeScreen) {
				// For example, i=128 gives 255-(127*127>>8) = 255-63 = 192.
				newValue = 255 - ((255 - i) * (255 - i) >> 8);
			} else if (mode == modeSquare) {
				newValue = i * i >> 8;
			} else if (mode == modeSCurve) {
				if (i < 128) {
					// Shifting by 7 makes the two halves meet near the middle. For example, i=64
					// gives 32 and i=192 gives 224.
					newValue = i * i >> 7;
				} else {
					newValue = 255 - ((255 - i) * (255 - i) >> 7);
				}
			} else if (mode == modeDodge) {
				if (i < 255) {
					// For example, i=64 gives 16320/191 = 85, and i=128 gives 257, which is
					// clamped to 255. The i<255 guard avoids division by zero.
					newValue = Math.min(i * 255 / (255 - i), 255);
				} else {
					newValue = 255;
				}
			} else if (mode == modeBurn) {
				if (i > 0) {
					// For example, i=128 gives 255-253 = 2. The i>0 guard avoids division by zero.
					newValue = Math.max(255 - (255 - i) * 255 / i, 0);
				} else {
					newValue = 0;
				}
			} else if (mode == modeSoftLight) {
				if (i < 128) {
					if (i > 0) {
						newValue = Math.max(255 - (255 - i) * 255 / (2 * i), 0);
					} else {
						newValue = 0;
					}
				} else {
					if (i < 255) {
						newValue = Math.min(i * 255 / (255 - 2 * (i - 128)), 255);
					} else {
						newValue = 255;
					}
				}
			} else {
				newValue = i;
			}

			if (amount < 100) {
				// For example, screen mode at i=128 with amount 50 gives (192-128)*50/100+128 =
				// 160. An amount of 0 gives identity.
				newValue = (newValue - i) * amount / 100 + i;
			}
			outCurve[i] = newValue;
		}
	}

}
