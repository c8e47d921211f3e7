/*
 * A page that collects the option views of an image save task and shows them in a scrollable
 * dialog. It remembers the last used settings per task. setHost loads the first stored record for
 * the task's key, wraps it in SaveOptions, and passes it to the task to set up the page. Views
 * added through bindView are kept in order, and findView returns them by that position. When the
 * dialog closes, the settings are recorded under the same key, and the listener is told whether
 * the user confirmed.
 */
package app.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;
import app.res.LocaleManager;
import lib.exception.LException;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

public class TaskHistoryPage extends BasePage {
    private String historyKey;
    private FilterValues historyRecord;
    private SaveOptions saveOptions;

    /**
     * The ids used by findView are positions in this list, in the order bindView added the views.
     */
    private ArrayList<View> pageViews = new ArrayList<>();
    private TextView statusText;

    public TaskHistoryPage(BaseActivity activity) {
        super(activity);
    }

    public void clearViews() {
        pageViews.clear();
        statusText = null;
        // Calls the base class directly, because this class's override reads the task's menu text
        // and would fail on null.
        super.setHost((ImageSaveTask) null);
    }

    @Override // BasePage
    public View findView(int id) {
        return id >= 0 && id < pageViews.size() ? pageViews.get(id) : null;
    }

    @Override // BasePage
    public void bindView(View view) {
        pageViews.add(view);
    }

    @Override // BasePage
    public void setHost(ImageSaveTask imageSaveTask) {
        super.setHost(imageSaveTask);

        pageViews.clear();

        // The key has one part per task. Example: a task whose menu text is X uses
        // "Batch.TaskHistory.X".
        historyKey = "Batch.TaskHistory" + "." + imageSaveTask.getMenuText();
        List<FilterValues> records = SettingsStore.getInstance().getPresets(historyKey);
        // Uses the first stored record if any exist, otherwise a new empty record.
        if (records.size() > 0) {
            historyRecord = records.get(0);
        } else {
            historyRecord = new FilterValues();
        }
        saveOptions = new SaveOptions(historyRecord);

        imageSaveTask.bind(this, getSizeLimit());
        imageSaveTask.loadSettings(historyRecord);
        imageSaveTask.setupPage(this, getActivity());
    }

    @Override // BasePage
    public void display(String error, boolean isError) {
        // Does nothing until showHistoryDialog has created the status text. Errors use the theme's
        // error colour, and other messages use the primary text colour.
        if (statusText != null) {
            statusText.setText(error);
            statusText.setTextColor(LocaleManager.getDialogStyleFromAttr(getContext(), isError ? R.attr.colorError : android.R.attr.textColorPrimary));
        }
    }

    @Override // BasePage
    public void bindData(ImageJob job) {
        // unimplemented
    }

    @Override // BasePage
    public void refresh() {
        // unimplemented
    }

    public interface ResultListener {
        void onResult(boolean saved);
    }

    public void showHistoryDialog(final ResultListener listener) {
        final BaseActivity activity = getActivity();
        final ImageSaveTask saveTask = getHost();

        ScrollView scrollView = new ScrollView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusableInTouchMode(true);
        scrollView.addView(layout, new LinearLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT, 1.0f));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = LocaleManager.dpToPx(activity, 8);

        int size = pageViews.size();
        for (int i = 0; i < size; i++) {
            View view = pageViews.get(i);

            // Each view is detached from any previous parent first, so the same views can be
            // placed in a new dialog each time it opens.
            ViewUtils.detachFromParent(view);
            layout.addView(view, lp);
        }

        statusText = new TextView(activity);
        layout.addView(statusText, lp);

        // A one-element array so the anonymous listeners below can set the flag.
        final boolean[] saved = {false};

        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleAndMessage(saveTask.getOptionsText(), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(activity, 68));
        dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override // MessageDialog.ButtonClickListener
            public void onButtonClicked(MessageDialog messageDialog, int which) {
                if (which == 0) {
                    // Button 0 validates first. On an error, it reports the error and returns
                    // without dismissing, so the dialog stays open for correction.
                    String error = saveTask.validate(TaskHistoryPage.this);
                    if (error != null) {
                        activity.onError(error, (String) null, (LException) null);
                        return;
                    }
                    saved[0] = true;

                    messageDialog.dismiss3();
                } else {
                    messageDialog.dismiss3();
                }
            }
        });
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override // MessageDialog.DismissCallback
            public void onDialogDismissed(MessageDialog dialog) {
                if (!saved[0]) {
                    // validate is still called on the page after a cancel.
                    saveTask.validate(TaskHistoryPage.this);
                }

                // The settings are recorded on every dismissal, whether or not the user confirmed.
                BasePage.recordHistory(saveTask, saveOptions, historyKey, historyRecord);

                listener.onResult(saved[0]);
            }
        });
        dialog.setCustomView(scrollView);
        dialog.setSizeLimits(460, 0);
        dialog.show();
    }
}
