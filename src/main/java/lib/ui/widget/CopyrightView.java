package lib.ui.widget;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Centered copyright line: "© from-to contact" (a single year when both are the same).
 */
public class CopyrightView extends AppCompatTextView {

	public CopyrightView(Context context) {
		super(context);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setCopyright(int fromYear, int toYear, String contact) {
		StringBuilder sb = new StringBuilder("\u00a9 ");
		sb.append(fromYear);
		if (toYear > fromYear) {
			sb.append('-').append(toYear);
		}
		if (contact != null && !contact.isEmpty()) {
			sb.append(' ').append(contact);
		}
		setText(sb.toString());
	}
}
