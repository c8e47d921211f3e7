/*
 * Shows a dialog for reordering a list through a caller-supplied DraggableListAdapter. It has a
 * title row with a reset button, a divider and a recycler view bound to that adapter. The listener
 * gets onReset only after the reset confirmation is accepted, onConfirm when button 0 is pressed,
 * and onDismiss through the dialog's dismiss callback.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import app.activity.imageoptions.AlertDialogs;
import lib.ui.widget.DraggableListAdapter;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class OrderDialog {

	/**
	 * Callbacks from showOrderDialog. The reorder state itself lives in the caller's adapter.
	 */
	public interface OrderDialogListener {
		void onReset();

		void onConfirm();

		void onDismiss();
	}

	public static void showOrderDialog(final Context context
			, final DraggableListAdapter adapter
			, final OrderDialogListener listener) {

		MessageDialog dialog = new MessageDialog(context);

		LinearLayout rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);

		LinearLayout topRow = new LinearLayout(context);
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		topRow.setGravity(Gravity.CENTER_VERTICAL);
		topRow.setMinimumHeight(ViewUtils.getMinimumButtonHeight(context));
		rootView.addView(topRow);

		TextView titleView = ViewUtils.newStartAlignedTextView(context);
		titleView.setText(LocaleManager.getString2(context, 174));
		// Zero width with weight 1 lets the title take the leftover width, pushing the separator
		// and reset button to the end.
		topRow.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		TextView separatorView = ViewUtils.newStartAlignedTextView(context);
		separatorView.setText("|");
		separatorView.setTextColor(LocaleManager.getColorCompat(context, R.color.common_mask_medium));
		topRow.addView(separatorView);

		ImageButton resetButton = ViewUtils.newPlainCompatViewH(context);
		resetButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_reset));
		TooltipCompat.setTooltipText(resetButton, LocaleManager.getString2(context, 53));
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset asks for confirmation first. The Runnable, and so listener.onReset, runs
				// only through the confirm path of this dialog; the last argument is a string
				// identifier passed through as given.
				AlertDialogs.showConfirmDialog(context
						, LocaleManager.getString2(context, 54)
						, LocaleManager.getString2(context, 53)
						, LocaleManager.getString2(context, 47)
						, null
						, new Runnable() {
					@Override
					public void run() {
						listener.onReset();
					}
				}
						, "Reset.OrderDialog");
			}
		});

		resetButton.setBackgroundResource(R.drawable.widget_button_bg_borderless);
		TooltipCompat.setTooltipText(resetButton, LocaleManager.getString2(context, 53));
		topRow.addView(resetButton, new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 64)
				, LinearLayout.LayoutParams.WRAP_CONTENT));

		// A 1 dp full-width divider with an 8 dp gap below it, separating the title row from the
		// list.
		ImageView horizontalDiderView = ViewUtils.newPlainCompatViewI(context);
		horizontalDiderView.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_mask_medium));
		LinearLayout.LayoutParams horizontalDiderParam
				= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 1));
		horizontalDiderParam.bottomMargin = LocaleManager.dpToPx(context, 8);
		rootView.addView(horizontalDiderView, horizontalDiderParam);

		RecyclerView recyclerView = ViewUtils.newVerticalRecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		// Besides being set as the adapter, it is given this recycler view through
		// attachToRecyclerView.
		adapter.attachToRecyclerView(recyclerView);
		// Weight 1 lets the list take the remaining height inside the vertical root.
		rootView.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
				, LinearLayout.LayoutParams.WRAP_CONTENT
				, 1.0f));

		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dlg, int button) {
				// Every button dismisses the dialog, but only button 0 reports a confirm.
				dlg.dismiss3();

				if (button == 0) {
					listener.onConfirm();
				}
			}
		});
		// Registered separately from the button listener, so onDismiss is tied to the dialog's
		// dismissal rather than to a particular button.
		dialog.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog dlg) {
				listener.onDismiss();
			}
		});
		dialog.setCustomView(rootView);
		dialog.setSizeLimits(420, 0);
		dialog.show();
	}

}
