/*
 * Tests MessageDialog inside an activity. One test builds a two-button dialog with a title and
 * message and clicks a button; the other builds a choice list and clicks a row. Both find the
 * shown dialog through ShadowDialog.getLatestDialog and call ShadowLooper.idleMainLooper after the
 * click, so posted callbacks have run before the checks. The button listener closes the dialog
 * itself with dismiss3.
 */
package lib.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.guru.rummy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

	/** widget_dialog inflates; slot 0 is button1, slot 1 button2; a click reaches the listener with its slot. */
	@Test
	public void showsTitleMessageAndButtonsAndReportsTheClickedSlot() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] clicked = {-1};
		final boolean[] dismissed = {false};
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitleAndMessage("Title", "Message");
		dialog.setButtonLabel(0, "Yes");
		dialog.setButtonLabel(1, "No");
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog d, int which) {
				clicked[0] = which;
				// The later checks that the dialog is no longer showing and that the dismiss
				// callback ran both depend on this call.
				d.dismiss3();
			}
		});
		dialog.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog d) {
				dismissed[0] = true;
			}
		});
		dialog.show();

		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("Title", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		assertEquals("Message", ((TextView) shown.findViewById(R.id.message)).getText().toString());
		Button yes = shown.findViewById(R.id.button1);
		Button no = shown.findViewById(R.id.button2);
		assertEquals("Yes", yes.getText().toString());
		assertEquals("No", no.getText().toString());

		// button2 holds slot 1, so the listener should receive which = 1.
		no.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, clicked[0]);
		assertFalse(shown.isShowing());
		assertTrue(dismissed[0]);
	}

	/** A list dialog reports the chosen row through the choice listener. */
	@Test
	public void choiceListReportsTheSelectedRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] chosen = {-1};
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setItems(new String[]{"a", "b", "c"}, 0);
		dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(MessageDialog d, int index) {
				chosen[0] = index;
			}
		});
		dialog.show();
		Dialog shown = ShadowDialog.getLatestDialog();
		androidx.recyclerview.widget.RecyclerView list = findRecycler(shown.getWindow().getDecorView());
		// Zero measure specs mean unspecified size; the 600x600 layout then binds the rows, so
		// position 2 has a view holder to click.
		list.measure(0, 0);
		list.layout(0, 0, 600, 600);
		// Index 2 is the row "c"; the listener gets the row's position.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, chosen[0]);
	}

	/**
	 * Searches the dialog's view tree depth-first for the first RecyclerView; returns null if
	 * there is none.
	 */
	private static androidx.recyclerview.widget.RecyclerView findRecycler(android.view.View v) {
		if (v instanceof androidx.recyclerview.widget.RecyclerView) {
			return (androidx.recyclerview.widget.RecyclerView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				androidx.recyclerview.widget.RecyclerView r = findRecycler(g.getChildAt(i));
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}
