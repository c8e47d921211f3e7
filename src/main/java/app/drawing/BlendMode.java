package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.widget.TextView;

import com.guru.rummy.R;

import app.activity.imageoptions.AppLinks;
import app.res.LocaleManager;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.SeparatedButtonBar;

import java.util.ArrayList;

public final class BlendMode {

	private static ArrayList<BlendEntry> blendModes;

	static {
		blendModes = new ArrayList<>();
		// List order is part of the contract: picker positions, select and isMultiply's index 2
		// all rely on it. Normal has no xfermode, so applyTo clears the paint's transfer mode.
		blendModes.add(new BlendEntry("normal", 317, PorterDuff.Mode.SRC_OVER, null));
		blendModes.add(new BlendEntry("screen", 318, PorterDuff.Mode.SCREEN, new PorterDuffXfermode(PorterDuff.Mode.SCREEN)));
		blendModes.add(new BlendEntry("multiply", 319, PorterDuff.Mode.MULTIPLY, new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)));
		blendModes.add(new BlendEntry("darken", 320, PorterDuff.Mode.DARKEN, new PorterDuffXfermode(PorterDuff.Mode.DARKEN)));
		blendModes.add(new BlendEntry("lighten", 321, PorterDuff.Mode.LIGHTEN, new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)));
		blendModes.add(new BlendEntry("overlay", 322, PorterDuff.Mode.OVERLAY, new PorterDuffXfermode(PorterDuff.Mode.OVERLAY)));
		blendModes.add(new BlendEntry("add", 323, PorterDuff.Mode.ADD, new PorterDuffXfermode(PorterDuff.Mode.ADD)));
	}

	// currently selected blend entry index
	private int index = 0;

	// modern setting format carries a "v2:" prefix
	public String serialize() { return "v2:" + blendModes.get(index).name; }

	/**
	 * Any value without the prefix falls back to normal.
	 */
	public void deserialize(String stored) {
		// prefixed form names the entry directly, otherwise a legacy value falls back to normal
		if (stored.startsWith("v2:")) {
			select(stored.substring(3));
		} else {
			select("");
		}
	}

	// selects the entry matching a persisted name, defaulting to normal
	public void select(String key) {
		for (int i = 0; i < blendModes.size(); i++) {
			if (blendModes.get(i).name.equals(key)) {
				index = i;
				return;
			}
		}
		// Unknown or empty keys select normal; e.g. "v2:hue" deserializes to normal.
		index = 0;
	}

	// copies another selection
	public void copyFrom(BlendMode other) { index = other.index; }

	// builds name and label pairs for every blend mode
	public static ArrayList<androidx.core.util.Pair<String, String>> buildOptions(Context context) {
		ArrayList<androidx.core.util.Pair<String, String>> options = new ArrayList<>();
		for (BlendEntry entry : blendModes) {
			// Options follow list order, so a position here matches the index the picker uses.
			options.add(androidx.core.util.Pair.create(entry.name, entry.getLabel(context)));
		}
		return options;
	}

	// persisted name of the selected entry
	public String getName() { return blendModes.get(index).name; }

	// localized label of the selected entry
	public String getLabel(Context context) { return blendModes.get(index).getLabel(context); }

	// applies the blend transfer to a paint
	public void applyTo(Paint paint) { paint.setXfermode(blendModes.get(index).xfermode); }

	// fills the canvas with a color using the selected blend mode
	public void drawBackground(Canvas canvas, int color) { canvas.drawColor(color, blendModes.get(index).mode); }

	// whether multiply blending is active
	public boolean isMultiply() { return index == 2; }

	// removes any blend transfer from a paint
	public static void clearMode(Paint paint) { paint.setXfermode(null); }

	// shows a lightweight single-choice list with a trailing help action, notifying on selection
	public void showPicker(final Context context, final TextView target, final ObjectChangeListener notify, final PhotoItem layer) {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		ArrayList<MessageDialog.ChoiceItem> items = new ArrayList<>();
		int count = blendModes.size();
		for (int i = 0; i < count; i++) {
			items.add(new MessageDialog.ChoiceItem(blendModes.get(i).getLabel(context)));
		}
		dialog.setItemList(items, index);
		dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(MessageDialog w, int choice) {
				// Dismissed first; a throwing listener is caught and printed, so it cannot keep
				// the dialog open.
				w.dismiss();
				// choice is a position in items, built in list order, so it is a valid index.
				index = choice;
				if (target != null) {
					target.setText(getLabel(context));
				}
				if (notify != null) {
					try {
						notify.onObjectChanged(layer);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			}
		});
		SeparatedButtonBar bar = new SeparatedButtonBar(context);
		bar.addButton(LocaleManager.getString2(context, 316), R.drawable.ic_help, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLinks.openFaq(context, "blend-modes");
			}
		});
		dialog.setContentView(bar, true);
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog w, int button) {
				// The button only closes the dialog; selection is applied on choice.
				w.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * One row of the static table: persisted name, label id and the mode in both filling and paint
	 * form.
	 */
	private static class BlendEntry {

		// stored name
		private String name;
		// id of the user-facing label
		private int labelId;
		// porter duff mode used when filling a canvas
		private PorterDuff.Mode mode;
		// transfer mode for paints, null for normal
		private PorterDuffXfermode xfermode;

		public BlendEntry(String name, int labelId, PorterDuff.Mode mode, PorterDuffXfermode xfermode) {
			this.name = name;
			this.labelId = labelId;
			this.mode = mode;
			this.xfermode = xfermode;
		}

		// returns the localized label
		public String getLabel(Context context) { return LocaleManager.getString2(context, labelId); }

	}

}
