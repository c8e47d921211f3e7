package app.drawing;

import android.content.Context;
import android.graphics.PointF;
import android.widget.Button;

import java.util.ArrayList;

import app.res.LocaleManager;
import lib.ui.widget.MessageDialog;

/**
 * One of nine anchor points of an area: horizontal and vertical are -1 (left/top), 0 (centre)
 * or 1 (right/bottom). The code is (vertical + 1) * 3 + (horizontal + 1), 0 top-left to 8
 * bottom-right. Built with allowDefault, it also has an unset state ("default", code -1) in
 * which resolve keeps the caller's own position. Serialized as "h,v", or "" when unset.
 */
public class AnchorPosition {

	private final boolean allowDefault;
	private boolean set;
	private int horizontal = 0;
	private int vertical = 0;

	public AnchorPosition(boolean allowDefault) {
		this.allowDefault = allowDefault;
		this.set = !allowDefault;
	}

	public boolean isDefault() {
		return !set;
	}

	public int getHorizontal() {
		return set ? horizontal : 0;
	}

	public int getVertical() {
		return set ? vertical : 0;
	}

	public int getCode() {
		return set ? (vertical + 1) * 3 + (horizontal + 1) : -1;
	}

	public void setPosition(int horizontal, int vertical) {
		this.horizontal = Math.min(Math.max(horizontal, -1), 1);
		this.vertical = Math.min(Math.max(vertical, -1), 1);
		this.set = true;
	}

	/** A code outside 0..8 is the default (or the centre when there is no default). */
	public void setCode(int code) {
		if (code < 0 || code > 8) {
			horizontal = vertical = 0;
			set = !allowDefault;
			return;
		}
		setPosition(code % 3 - 1, code / 3 - 1);
	}

	public void set(AnchorPosition src) {
		horizontal = src.horizontal;
		vertical = src.vertical;
		set = src.set || !allowDefault;
	}

	public String serialize() {
		return set ? horizontal + "," + vertical : "";
	}

	/** Reads serialize's form, or a bare code; anything else gives the default. */
	public void parse(String s) {
		if (s != null) {
			String[] p = s.trim().split(",");
			try {
				if (p.length == 2) {
					setPosition(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
					return;
				}
				if (p.length == 1 && !p[0].isEmpty()) {
					setCode(Integer.parseInt(p[0]));
					return;
				}
			} catch (NumberFormatException ignored) {
			}
		}
		setCode(-1);
	}

	/**
	 * Top-left corner of a w x h box placed at this anchor inside an area of areaWidth x
	 * areaHeight; unset keeps (defLeft, defTop).
	 */
	public PointF resolve(float areaWidth, float areaHeight, float defLeft, float defTop, float w, float h) {
		if (!set) return new PointF(defLeft, defTop);
		float left = horizontal < 0 ? 0 : horizontal > 0 ? areaWidth - w : (areaWidth - w) / 2f;
		float top = vertical < 0 ? 0 : vertical > 0 ? areaHeight - h : (areaHeight - h) / 2f;
		return new PointF(left, top);
	}

	public String getLabel(Context context) {
		return getLabel(context, getCode());
	}

	/** "vertical - horizontal" (e.g. top - left), the centre alone; -1 is the default label. */
	public static String getLabel(Context context, int code) {
		if (code < 0 || code > 8) return LocaleManager.getString2(context, 116);
		int h = code % 3, v = code / 3;
		if (h == 1 && v == 1) return LocaleManager.getString2(context, 104);
		String hs = LocaleManager.getString2(context, h == 0 ? 103 : h == 1 ? 104 : 105);
		String vs = LocaleManager.getString2(context, v == 0 ? 106 : v == 1 ? 107 : 108);
		return vs + " - " + hs;
	}

	/** A list of the nine anchors (plus the default first when allowed); a pick sets the button. */
	public void showPicker(final Context context, String title, final Button button) {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleAndMessage(title, null);
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		final int first = allowDefault ? -1 : 0;
		ArrayList<MessageDialog.ChoiceItem> items = new ArrayList<>();
		for (int code = first; code <= 8; code++) {
			items.add(new MessageDialog.ChoiceItem(getLabel(context, code)));
		}
		dialog.setItemList(items, getCode() - first);
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog d, int which) {
				d.dismiss3();
			}
		});
		dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(MessageDialog d, int which) {
				d.dismiss3();
				setCode(which + first);
				if (button != null) button.setText(getLabel(context));
			}
		});
		dialog.show();
	}
}
