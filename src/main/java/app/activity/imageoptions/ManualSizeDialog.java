/*
 * Builds two modal dialogs for picking an image size. showSizeDialog shows the saved size presets
 * stored under "Size.Image" in a grid backed by SizeListAdapter. Tapping an entry closes the
 * dialog and passes the rounded size to SizeListener, unless the header delete toggle is selected,
 * in which case the tap deletes that preset instead. A button under the list can save the caller's
 * current size as a new preset. showPixelSizeDialog wraps a SizeEditor, reports its pixel width
 * and height through PairListener when button 0 is pressed, and resets the editor whenever the
 * dialog is dismissed.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.filesaver.Template;
import app.format.UnitConverter;
import base.settings.SettingsStore;
import lib.ui.widget.LAutoFitGridLayoutManager;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import lib.ui.widget.TouchAwareAdapter;
import app.res.LocaleManager;
import lib.ui.widget.ErrorDialog;

public class ManualSizeDialog {

    /**
     * A negative unitMask lists presets in every unit; a value of zero or more lists only presets
     * whose unit equals it. Width and height are in unit unitId and are offered as a new preset
     * only when both round to positive values.
     */
    public static void showSizeDialog(Context context, float width, float height, int unitId, final int unitMask, final SizeListener listener) {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));

        // Initialize container
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Header
        LinearLayout hdr = new LinearLayout(context);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(hdr); // Header
        TextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setText(LocaleManager.getString2(context, 631));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1f;
        lp.gravity = Gravity.CENTER_VERTICAL;
        hdr.addView(label, lp); // Header label
        // Delete toggle
        final ImageButton toggle = ViewUtils.newPlainCompatViewH(context);
        toggle.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_delete));
        hdr.addView(toggle); // Header toggle

        // Divider
        ImageView divider = ViewUtils.newPlainCompatViewI(context);
        divider.setBackgroundColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent));
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 1));
        lp.topMargin = LocaleManager.dpToPx(context, 4);
        layout.addView(divider, lp);

        // List layout
        final SizeListAdapter adapter = new SizeListAdapter(unitMask);
        adapter.setClickListener(new SizeListAdapter.SizeClickListener() {
            @Override
            public void onSizeClick(int position, SizeListAdapter.SizeEntry entry) {
                // The mode is read at tap time, so switching the toggle affects the next tap
                // without rebinding the list.
                if (toggle.isSelected()) {
                    adapter.removeAt(position);
                } else {
                    dialog.dismiss();
                    // Values are rounded for their unit before being returned, so the listener
                    // gets the same figures the grid shows.
                    listener.onSizeSelected(
                            UnitConverter.roundForUnit(entry.width, entry.unit),
                            UnitConverter.roundForUnit(entry.height, entry.unit),
                            entry.unit
                    );
                }
            }
        });
        RecyclerView list = ViewUtils.newVerticalRecyclerView(context);
        // The grid layout manager works out its column count from a 140 dp value, so wider dialogs
        // show more sizes per row.
        list.setLayoutManager(new LAutoFitGridLayoutManager(context, LocaleManager.dpToPx(context, 140)));
        list.setAdapter(adapter);
        // Weight 1 with MATCH_PARENT height lets the list take the space left between the header
        // and the button bar.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle.setSelected(!toggle.isSelected());
            }
        });

        LinearLayout btnBar = new LinearLayout(context);
        btnBar.setOrientation(LinearLayout.HORIZONTAL);
        btnBar.setGravity(Gravity.END);
        layout.addView(btnBar);

        // Rounding the caller's size here means the later exact-equality check matches presets
        // that were saved rounded by this same button.
        final int padding48 = LocaleManager.dpToPx(context, 48);
        final float awBtn = UnitConverter.roundForUnit(width, unitId);
        final float ahBtn = UnitConverter.roundForUnit(height, unitId);
        // The add button appears only when both rounded dimensions are positive and no preset
        // already has this exact size and unit.
        if (awBtn > 0 && ahBtn > 0 && adapter.findIndex(awBtn, ahBtn, unitId) < 0) {
            final Button sizeBtn = ViewUtils.newCompatFrameView(context);
            sizeBtn.setText("+ "
                    + UnitConverter.formatValueShort(awBtn, unitId) + " x "
                    + UnitConverter.formatValueShort(ahBtn, unitId) + " "
                    + UnitConverter.unitLabel(context, unitId));
            sizeBtn.setMinimumWidth(padding48);
            btnBar.addView(sizeBtn); // Additional button

            sizeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button hides only after a successful add; if the limit is reached,
                    // canAddMore shows an error and the button stays visible.
                    if (adapter.addIfMissing(context, awBtn, ahBtn, unitId)) {
                        sizeBtn.setVisibility(View.GONE);
                    }
                }
            });
        }

        dialog.setCustomView(layout);
        // Every dialog button simply dismisses the dialog; results go out only through entry taps.
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog w, int b) {
                w.dismiss();
            }
        });
        dialog.setLandscapeSize(100, 90);
        dialog.show();
    }

    public static void showPixelSizeDialog(final Context context, int w, int h, final PairListener listener) {
        // The editor is set up and applied before it becomes the dialog's content, so it opens
        // with the given w and h.
        final SizeEditor settings = new SizeEditor(context);
        settings.setMode(true);
        settings.setSize(w, h, 0);
        settings.apply();

        final MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 44));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog w1, int b) {
                w1.dismiss();
                // Only button 0 reports a size, and only when a listener was given; a failing
                // listener is caught so the dialog still closes cleanly.
                if (b == 0 && listener != null) {
                    try {
                        listener.onSizeChosen(settings.getPixelWidth(), settings.getPixelHeight());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog w) {
                // Reset runs on every dismissal, whether through button 0, the other button or any
                // other way.
                settings.reset();
            }
        });
        dialog.setCustomView(settings);
        dialog.setSizeLimits(360, 0);
        dialog.show();
    }

    public interface SizeListener {
        void onSizeSelected(float width, float height, int unitId);
    }

    public interface PairListener {
        void onSizeChosen(int width, int height);
    }

    /**
     * Keeps an in-memory sorted copy of the saved presets and changes the store on each add or
     * removal, so the grid and the store stay in step while the dialog is open.
     */
    private static class SizeListAdapter extends TouchAwareAdapter<SizeListAdapter.SizeViewHolder> {
        /**
         * Caps both how many presets are loaded at start and how many the list can hold before
         * further adds are refused.
         */
        private final static int MAX_CUSTOM_SIZES = 50;

        public static class SizeViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final TextView label;

            public SizeViewHolder(View view, TextView label) {
                super(view);
                this.label = label;
            }
        }

        public interface SizeClickListener {
            void onSizeClick(int position, SizeEntry entry);
        }

        public static class SizeEntry implements Comparable<SizeEntry> {
            public long id;
            public float width;
            public float height;
            public int unit; // UnitConverter id

            public SizeEntry(long id_, float width_, float height_, int unit_) {
                id = id_;
                width = width_;
                height = height_;
                unit = unit_;
            }

            @Override
            public int compareTo(SizeEntry that) {
                if (this.unit < that.unit) {
                    return -1;
                } else if (this.unit > that.unit) {
                    return 1;
                } else if (this.width < that.width) {
                    return -1;
                } else if (this.width > that.width) {
                    return 1;
                } else if (this.height < that.height) {
                    return -1;
                } else if (this.height > that.height) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }

        private SizeClickListener clickListener;
        private ArrayList<SizeEntry> entries = new ArrayList<>();

        /**
         * Presets with a non-positive width or height are skipped. Only the entries that are kept
         * count toward the 50 cap, so later rows past the cap are never loaded.
         */
        public SizeListAdapter(int unitMask) {
            entries.clear();
            int sizeCount = 0;
            for (SettingsStore.FilterValues row : SettingsStore.getInstance().getPresets("Size.Image")) {
                float w = row.getFloat("w", 0);
                float h = row.getFloat("h", 0);
                String u = row.getString("u", "");
                if (w > 0 && h > 0 && sizeCount < MAX_CUSTOM_SIZES) {
                    // A unit string that cannot be parsed falls back to unit 0, including when the
                    // stored value is missing.
                    int unit = UnitConverter.parseUnit(u, 0);
                    if (unitMask >= 0 && unit != unitMask) {
                        // Ignore
                    } else {
                        entries.add(new SizeEntry(row.id, w, h, unit));
                        sizeCount++;
                    }
                }
            }
            // Sorting once after loading gives the grid its stable order; addEntry sorts again
            // after each insert.
            Collections.sort(entries);
        }

        /**
         * The entry is deleted from the settings store as well as from the list, so the removal
         * lasts beyond this dialog.
         */
        public void removeAt(int position) {
            SizeEntry entry = entries.remove(position);
            SettingsStore.getInstance().deletePreset(entry.id);
            notifyItemRemoved(position);
        }

        /**
         * Uses exact float equality and returns the first match, or -1 when no entry has this
         * width, height and unit.
         */
        public int findIndex(float w, float h, int unit) {
            int count = entries.size();
            for (int i = 0; i < count; ++i) {
                SizeEntry entry = entries.get(i);
                if (entry.width == w && entry.height == h && entry.unit == unit) {
                    return i;
                }
            }
            return -1;
        }

        private boolean addEntry(Context context, float w, float h, int unit) {
            if (!canAddMore(context)) {
                return false;
            }
            SettingsStore.FilterValues row = new SettingsStore.FilterValues();
            // The current time in milliseconds becomes the row's name, giving each saved preset
            // its own label.
            row.name = "" + new Date().getTime();
            row.putFloat("w", w);
            row.putFloat("h", h);
            row.putString("u", UnitConverter.unitSuffix(unit));
            long id = SettingsStore.getInstance().addPreset("Size.Image", row);
            // A negative id means the store did not save the row, so the list is left unchanged
            // and the add reports failure.
            if (id >= 0) {
                entries.add(new SizeEntry(id, w, h, unit));
                Collections.sort(entries);
                // A full refresh is used because sorting may have placed the new entry anywhere in
                // the list.
                notifyDataSetChanged();
                return true;
            } else {
                return false;
            }
        }

        /**
         * At the limit, shows an error built from a template whose "max" placeholder is filled
         * with the cap, then refuses the add.
         */
        private boolean canAddMore(Context context) {
            if (entries.size() >= MAX_CUSTOM_SIZES) {
                Template tpl = new Template(LocaleManager.getString2(context, 639));
                tpl.setValue("max", "" + MAX_CUSTOM_SIZES);
                ErrorDialog.show(context, tpl.render(), null, null);
                return false;
            }
            return true;
        }

        /**
         * Returns false without showing any message when an identical entry already exists.
         * Returns true only if the store accepted the new row.
         */
        public boolean addIfMissing(Context context, float w, float h, int unit) {
            for (SizeEntry entry : entries) {
                if (entry.width == w && entry.height == h && entry.unit == unit) {
                    return false;
                }
            }
            return addEntry(context, w, h, unit);
        }

        public void setClickListener(SizeClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onBindViewHolder(final SizeViewHolder holder, final int position) {
            // Each row shows width x height plus the unit label, formatted the same way as the add
            // button's text.
            SizeEntry entry = entries.get(position);
            holder.label.setText(
                    UnitConverter.formatValueShort(entry.width, entry.unit) + " x " +
                            UnitConverter.formatValueShort(entry.height, entry.unit) + " " +
                            UnitConverter.unitLabel(holder.label.getContext(), entry.unit)
            );
        }

        @Override
        public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setBackgroundResource(R.drawable.widget_item_bg);
            final int padding = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
            view.setPadding(padding, 0, padding, 0);
            view.setMinimumHeight(LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height));
            final TextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER);
            // Up to two lines of text fit in each cell, and the label fills the row width through
            // weight 1.
            label.setMaxLines(2);
            view.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            SizeViewHolder holder = new SizeViewHolder(view, label);
            // Hands the holder to the base adapter's listener setup; taps on rows reach
            // onItemClick below.
            bindListeners(holder, true, false, null);
            return holder;
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        /**
         * The position comes from the base adapter. Exceptions, including one from a position that
         * no longer exists after a removal, are caught and printed so a bad tap cannot crash the
         * dialog.
         */
        @Override
        public void onItemClick(int position, SizeViewHolder holder) {
            if (clickListener != null) {
                try {
                    SizeEntry entry = entries.get(position);
                    clickListener.onSizeClick(position, entry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
