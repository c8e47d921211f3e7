/*
 * Abstract base for color picker views laid out as a LinearLayout. Subclasses report changes
 * through notifyChanged, which passes an index and the picker to the registered listener and
 * prints, rather than rethrows, anything the listener throws.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

abstract class PickerBase extends LinearLayout {
	private Listener listener;

	public PickerBase(Context context) {
		super(context);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	abstract public void setColor(int color);

	abstract public void refresh();

	abstract public String getName();

	abstract public String getTitle();

	abstract public Drawable getIcon();

	public void notifyChanged(int index) {
		if (listener != null) {
			try {
				listener.onChanged(index, this);
			} catch (Throwable ignored) {
				ignored.printStackTrace();
			}
		}
	}

	public interface Listener {
		public void onChanged(int index, PickerBase picker);
	}
}
