/*
 * Shows message and confirm dialogs that the user can silence for good by ticking a checkbox. The
 * public methods pick labels and call showDialogInternal. It first looks up the dialog's id in the
 * comma-separated setting Config.DoNotShowAgain; a listed id runs the action at once and shows
 * nothing. Otherwise it builds the message, an optional help button and the checkbox, and runs the
 * action from the first button or, in single-button mode, from the dismiss callback. Ticking the
 * box and pressing the first button appends the id to the setting.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import base.settings.SettingsStore;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.SeparatedButtonBar;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.filesaver.Template;

public class AlertDialogs {

    // MENU Alert Dialog
    public static void showMenuDialog(Context c, String menuTitle, boolean isFull, Runnable onDismiss, String doNotShowId) {
        // The template string is picked by isFull, and its menu placeholder is filled with
        // menuTitle before rendering.
        Template t = new Template(LocaleManager.getString2(c, isFull ? 331 : 330));
        t.setValue("menu", menuTitle);
        String message = t.render();

        // The suppression id gets a .Back suffix, so an id of Crop is stored and matched as
        // Crop.Back and stays apart from other dialogs that share the base id.
        showDialogInternal(c, message, LocaleManager.getString2(c, isFull ? 333 : 332), LocaleManager.getString2(c, 47), null, false, onDismiss, doNotShowId + ".Back");
    }

    public static void showConfirmDialog(Context c, String message, String buttonLabel1, String buttonLabel2, String faqId, Runnable onDismiss, String doNotShowId) {
        showDialogInternal(c, message, buttonLabel1, buttonLabel2, faqId, false, onDismiss, doNotShowId);
    }

    // Message with a single button and a do-not-show-again checkbox; the action runs when the dialog is dismissed
    public static void showDoNotShowAgainDialog(Context c, String message, Runnable onDismiss, String doNotShowId) {
        // Passing true for runActionOnDismiss, with no second label, gives one button that only
        // closes the dialog; the action then comes from the dismiss callback.
        showDialogInternal(c, message, LocaleManager.getString2(c, 44), null, null, true, onDismiss, doNotShowId);
    }

    // Internal Common Method
    private static void showDialogInternal(Context c, String message, final String buttonLabel1, String buttonLabel2, final String faqId, final boolean runActionOnDismiss, final Runnable onDismiss, final String doNotShowId) {
        // The setting holds ids joined by commas; doNotShows is kept for the click handler, which
        // appends to this snapshot rather than reading the setting again.
        String doNotShows = SettingsStore.getInstance().getString("Config.DoNotShowAgain", "").trim();
        String[] doNotShowArray = doNotShows.split(",");
        // Already marked as do-not-show-again: run the action directly
        for (String iterable_element : doNotShowArray) {
            // Both sides are trimmed, so a stored value of A, B still matches an id of B.
            if (iterable_element.trim().equals(doNotShowId.trim())) {
                if (onDismiss != null) {
                    // Failures in the action are printed and swallowed so the caller carries on.
                    try {
                        onDismiss.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        }

        LinearLayout ll = new LinearLayout(c);
        ll.setMinimumWidth(LocaleManager.dpToPx(c, 280));
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = ViewUtils.newStartAlignedTextView(c);
        tv.setText(message);
        tv.setPadding(0, 0, 0, LocaleManager.dpToPx(c, 8));
        ll.addView(tv);

        SeparatedButtonBar sbb = new SeparatedButtonBar(c);
        ll.addView(sbb);

        if (faqId != null) {
            sbb.addButton(LocaleManager.getString2(c, 57), R.drawable.ic_help, new View.OnClickListener() {
                public void onClick(View v) {
                    AppLinks.openFaq(c, faqId);
                }
            });
        }

        final CheckBox cbNow = ViewUtils.newStartCenteredView(c);
        cbNow.setText(LocaleManager.getString2(c, 335));
        sbb.addCheckBox(cbNow);

        MessageDialog dlg = new MessageDialog(c);
        dlg.setButtonLabel(1, buttonLabel2);
        dlg.setButtonLabel(0, buttonLabel1);
        // A null second label hides the second button, leaving a single button.
        dlg.setButtonVisible(1, buttonLabel2 != null);

        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dlg, int id) {
                // Only button 0 confirms; any other button just closes the dialog without running
                // the action or saving the checkbox.
                if (id == 0) {
                    dlg.dismiss3();

                    // In single-button mode this is skipped so the action runs once, from the
                    // dismiss callback, not twice.
                    if (!runActionOnDismiss && onDismiss != null) {
                        try {
                            onDismiss.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (cbNow.isChecked()) {
                        String items = "";
                        // Appends to the value read when the dialog opened: a stored A plus id B
                        // saves A,B, and an empty setting saves just B.
                        if (doNotShows.length() > 0) {
                            items = doNotShows + ",";
                        }
                        items += doNotShowId.trim();
                        SettingsStore.getInstance().putString("Config.DoNotShowAgain", items);
                    }
                } else {
                    dlg.dismiss3();
                }
            }
        });

        // Single-button mode: run the action on any dismissal
        if (runActionOnDismiss) {
            if (onDismiss != null) {
                dlg.setDismissCallback(new MessageDialog.DismissCallback() {
                    @Override
                    public void onDialogDismissed(MessageDialog dialog) {
                        try {
                            onDismiss.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        dlg.setCustomView(ll);
        dlg.setPaddingMode(2);
        dlg.show();
    }

}
