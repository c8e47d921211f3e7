/*
 * Builds a dialog with two tabs, one for editing gradient stops and one for a grid of saved
 * gradient presets. On the edit tab, a GradientEditor holds the stops. Tapping a stop, or the plus
 * button, opens a nested color picker that writes back into the editor. On the preset tab, each
 * preset is stored as an encoded string in a PresetAdapter and persisted through SettingsStore.
 * The sort and delete dialogs work on a copy of the adapter and copy it back only on confirm.
 * setStops must come before buildContent for the editor to start from those stops, and
 * buildContent must run before showDialog, hideDialog, dismiss or applyStops, since they use the
 * views it creates.
 */
package lib.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import base.settings.SettingsStore;
import app.res.LocaleManager;
import app.filesaver.Template;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GradientPicker implements ColorPicker2, GradientEditor.OnStopChangeListener {
	private final Context context;
	private MessageDialog dialog;
	private ColorPicker2 pickerDialog;
	/**
	 * Private copies of the initial stops, pushed into the editor by buildContent when colors is
	 * non-null.
	 */
	private int[] colors;
	private float[] positions;
	private boolean useAlpha;
	private boolean closeOnPick;
	/**
	 * Created by buildContent; it is the source of truth for the stops being edited and is read by
	 * the save buttons, the preview and the OK button.
	 */
	private GradientEditor gradientView;
	private ColorCodeView previewView;
	private RecyclerView presetList;
	private PresetAdapter presetAdapter;
	/**
	 * Enabled or disabled by onStopsChanged according to whether the editor reports its stops as
	 * valid.
	 */
	private ImageButton addButton;

	public GradientPicker(Context context) {
		this.context = context;
		useAlpha = false;
		closeOnPick = true;
	}

	public void setCloseOnPick(boolean flag) {
		this.closeOnPick = flag;
	}

	/**
	 * Both arrays must be non-null; they are copied, so later changes by the caller do not reach
	 * the picker, and their lengths are not checked against each other here.
	 */
	public void setStops(int[] colors, float[] positions) {
		this.colors = new int[colors.length];
		System.arraycopy(colors, 0, this.colors, 0, colors.length);
		this.positions = new float[positions.length];
		System.arraycopy(positions, 0, this.positions, 0, positions.length);
	}

	public void setUseAlpha(boolean flag) {
		this.useAlpha = flag;
	}

	/**
	 * A negative index means a new stop is being added, as the plus button does with index -1, and
	 * a non-negative index edits that existing stop's color.
	 */
	private void showPicker(int index, int color) {
		// Only one nested picker is kept at a time, so a picker that is still open is dismissed
		// before the next one replaces it.
		if (pickerDialog != null) { // if previous is not dismissed
			pickerDialog.dismiss();
			pickerDialog = null;
		}

		ColorPicker3 picker = new ColorPicker3() {
			@Override
			public int getColor() {
				return color;
			}

			@Override
			public void showDialog() {
				// The outer dialog is shown before the nested one and hidden after it, so the two
				// appear and disappear together.
				GradientPicker.this.showDialog();
				super.showDialog();
			}

			@Override
			public void hideDialog() {
				super.hideDialog();
				GradientPicker.this.hideDialog();
			}

			// Called with the chosen color; it either appends a stop or recolors the tapped one
			// directly in the editor.
			@Override
			public void setColor(int color) {
				if (index < 0) {
					gradientView.addStop(color);
				} else {
					gradientView.setStopColor(index, color);
				}
			}
		};
		picker.setTitle(null);
		picker.setDropperEnabled(useAlpha);
		picker.setAlphaEnabled(closeOnPick);
		picker.createView(context);
		pickerDialog = picker;
	}

	/**
	 * Reordering happens on a drag-enabled copy of the adapter, so cancelling leaves the real
	 * preset list untouched.
	 */
	private static void showSortDialog(final Context context, final RecyclerView list, final PresetAdapter adapter) {
		final PresetAdapter temp = new PresetAdapter(adapter, true);
		temp.setDragEnabled(true);

		final RecyclerView list2 = ViewUtils.newVerticalRecyclerView(context);
		list2.setLayoutManager(new LAutoFitGridLayoutManager(context,
				LocaleManager.dpToPx(context, 70)));
		list2.setAdapter(temp);
		temp.attachToRecyclerView(list2);

		final MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleAndMessage(null,
				LocaleManager.getString2(context, 174));
		dialog.setButtonLabel(1,
				LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0,
				LocaleManager.getString2(context, 49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog,
					int buttonType) {
				// Button type 0 confirms: the sorted order replaces the original list, which
				// copyFrom saves at once, and the main list scrolls back to the top.
				if (buttonType == 0) {
					adapter.copyFrom(temp);
					ViewUtils.scrollToPositionCentered(list, 0, false);
				}
				dialog.dismiss3();
			}
		});
		dialog.setCustomView(list2);
		dialog.setLandscapeSize(100, 0);
		dialog.show();
	}

	public void buildContent(final Context context) {
		dialog = new MessageDialog(context);
		final int MARGIN = LocaleManager.dpToPx(context, 8);
		// The last selected tab is remembered in settings: the value "preset" reopens the preset
		// tab, and anything else opens the editor.
		final String lastTab = SettingsStore.getInstance()
				.getString("GradientPicker.Tab", "");
		final int tab = "preset".equals(lastTab) ? 1 : 0;

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		LTabBar tabs = new LTabBar(context);
		tabs.setTabLabels(new String[] {
				LocaleManager.getString2(context, 144),
				LocaleManager.getString2(context, 641)
				}, tab);
		root.addView(tabs);

		LPageLayout pages = new LPageLayout(context);
		root.addView(pages);

		LinearLayout page1 = new LinearLayout(context);
		page1.setOrientation(LinearLayout.VERTICAL);
		pages.addView(page1);

		LinearLayout page2 = new LinearLayout(context);
		page2.setOrientation(LinearLayout.VERTICAL);
		pages.addView(page2);

		// Page-1 (Color edit)

		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setPadding(0, MARGIN, 0, MARGIN);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.END;
		page1.addView(row1, llp);

		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llp.setMarginStart(LocaleManager.dpToPx(context, 2));

		ImageButton button = ViewUtils.newPlainCompatViewH(context);
		button.setImageDrawable(
				LocaleManager.loadDrawable(context, R.drawable.ic_favorites));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the current editor stops as a preset and switches to the preset tab only
				// if the preset was accepted, that is, the list was not full.
				boolean ok = applyStops(gradientView.getColors(), gradientView.getPositions());
				if (ok) {
					tabs.setSelectedItem(1);
				}
			}
		});
		row1.addView(button, llp);

		addButton = ViewUtils.newPlainCompatViewH(context);
		addButton.setImageDrawable(
				LocaleManager.loadDrawable(context, R.drawable.ic_plus));
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index -1 tells showPicker to add a new stop rather than recolor one; the color
				// argument is unused on that path.
				showPicker(-1, -1);
			}
		});
		row1.addView(addButton, llp);

		gradientView = new GradientEditor(context);
		gradientView.setListener(this);
		// The editor is seeded only if setStops was called before buildContent.
		if (colors != null) {
			gradientView.setStops(colors, positions);
		}
		page1.addView(gradientView);

		// Page-2 (Preset)

		LinearLayout row2 = new LinearLayout(context);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		row2.setPadding(0, MARGIN, 0, MARGIN);
		page2.addView(row2);

		previewView = new ColorCodeView(context);
		row2.addView(previewView,
				new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1));

		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llp.setMarginStart(LocaleManager.dpToPx(context, 2));

		button = ViewUtils.newPlainCompatViewH(context);
		button.setImageDrawable(
				LocaleManager.loadDrawable(context, R.drawable.ic_favorites));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyStops(gradientView.getColors(), gradientView.getPositions());
			}
		});
		row2.addView(button, llp);

		presetAdapter = new PresetAdapter();
		presetAdapter.setListener(new PresetAdapter.PresetListener() {
			@Override
			public void onPresetClick(int position, String encoded) {
				final GradientStops stops = new GradientStops();
				final boolean ok = stops.decode(encoded);
				if (ok) {
					gradientView.setStops(stops.getColors(), stops.getPositions());
					previewView.setColorStops(stops.getColors(), stops.getPositions());
				}
			}
		});

		presetList = ViewUtils.newVerticalRecyclerView(context);
		presetList.setLayoutManager(new LAutoFitGridLayoutManager(context,
				LocaleManager.dpToPx(context, 70)));
		presetList.setAdapter(presetAdapter);
		page2.addView(presetList,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1));

		LinearLayout row3 = new LinearLayout(context);
		row3.setOrientation(LinearLayout.HORIZONTAL);
		row3.setPadding(0, LocaleManager.dpToPx(context, 4), 0, 0);
		page2.addView(row3,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		row3.addView(new Space(context),
				new LinearLayout.LayoutParams(
						0, 1, 1));

		final int minWidth = LocaleManager.dpToPx(context, 64);
		button = ViewUtils.newPlainCompatViewH(context);
		button.setImageDrawable(
				LocaleManager.loadDrawable(context, R.drawable.ic_sort));
		button.setMinimumWidth(minWidth);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortDialog(context, presetList, presetAdapter);
			}
		});
		row3.addView(button);

		button = ViewUtils.newPlainCompatViewH(context);
		button.setImageDrawable(
				LocaleManager.loadDrawable(context, R.drawable.ic_delete));
		button.setMinimumWidth(minWidth);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog(context, presetList, presetAdapter);
			}
		});
		row3.addView(button);

		// The preview starts from the editor's stops and is refreshed whenever the preset tab is
		// selected, so it shows the gradient that the favorites button would save.
		previewView.setColorStops(gradientView.getColors(),
				gradientView.getPositions());
		tabs.setupWithPageLayout(pages);
		tabs.addOnTabSelectedListener(new LTabBar.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int position, String label) {
				if (position == 1) { // preset tab
					previewView.setColorStops(gradientView.getColors(),
							gradientView.getPositions());
				}
			}

			@Override
			public void onTabReselected(int position, String label) {
			}
		});

		dialog.setButtonLabel(1,
				LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0,
				LocaleManager.getString2(context, 49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int buttonType) {
				// The dialog is dismissed first, which also runs the dismiss callback that saves
				// presets, and then, for button type 0, the edited stops are handed to
				// replaceStops.
				dialog.dismiss3();
				if (buttonType == 0) {
					replaceStops(gradientView.getColors(), gradientView.getPositions());
				}
			}
		});
		dialog.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog dialog) {
				// Flushes any preset changes still pending below the three-change threshold, and
				// stores the current tab for the next buildContent.
				presetAdapter.savePresets();
				SettingsStore.getInstance().putString("GradientPicker.Tab",
						(tabs.getSelectedItem() == 0) ? "" : "preset");
			}
		});
		dialog.setCustomView(root);
		dialog.setLandscapeSize(100, 0);
		dialog.show();
	}

	/**
	 * Works like showSortDialog: tapping an item removes it from a copy without counting a change,
	 * and only confirming with button type 0 copies the result back and saves it.
	 */
	private static void showDeleteDialog(final Context context, final RecyclerView list,
			final PresetAdapter original) {
		final PresetAdapter adapter = new PresetAdapter(original, false);
		adapter.setListener(new PresetAdapter.PresetListener() {
			@Override
			public void onPresetClick(int index, String encoded) {
				adapter.removePreset(index, false);
			}
		});

		RecyclerView list2 = ViewUtils.newVerticalRecyclerView(context);
		list2.setLayoutManager(new LAutoFitGridLayoutManager(context,
				LocaleManager.dpToPx(context, 70)));
		list2.setAdapter(adapter);

		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleAndMessage(LocaleManager.getString2(context, 68),
				null);
		dialog.setButtonLabel(1,
				LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0,
				LocaleManager.getString2(context, 49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog,
					int buttonType) {
				if (buttonType == 0) {
					original.copyFrom(adapter);
					ViewUtils.scrollToPositionCentered(list, 0, false);
				}
				dialog.dismiss3();
			}
		});
		dialog.setCustomView(list2);
		dialog.setLandscapeSize(100, 0);
		dialog.show();
	}

	public void showDialog() {
		dialog.setVisible(true);
	}

	@Override
	public void dismiss() {
		// The nested color picker, if any, is closed first so that it does not outlive the main
		// dialog.
		if (pickerDialog != null) {
			pickerDialog.dismiss();
			pickerDialog = null;
		}
		dialog.dismiss3();
	}

	@Override
	public void setPickerColor(int color) {
		if (pickerDialog != null) {
			pickerDialog.setPickerColor(color);
		}
	}

	/**
	 * Returns false and shows an error, with the limit 100 filled into the message template, when
	 * the preset list is full; otherwise the new or existing preset is at position 0, and the list
	 * scrolls there.
	 */
	public boolean applyStops(int[] colors, float[] positions) {
		boolean ok = presetAdapter.addPreset(colors, positions);
		if (!ok) {
			final Template t = new Template(LocaleManager.getString2(context, 642));
			t.setValue("max", "100");
			ErrorDialog.show(context, t.render(), null, null);
			return false;
		}
		ViewUtils.scrollToPositionCentered(presetList, 0, false);
		return true;
	}

	@Override
	public void onStopsChanged(int count, boolean valid) {
		addButton.setEnabled(valid);
	}

	@Override
	public void onStopTapped(int index, int color) {
		showPicker(index, color);
	}

	public void hideDialog() {
		dialog.setVisible(false);
	}

	public void replaceStops(int[] colors, float[] positions) {
		throw null;
	}

	/**
	 * Holds presets as encoded strings, newest first; the no-argument constructor loads them from
	 * the settings preset named "PRESET", and the copy constructor takes only the strings.
	 */
	private static class PresetAdapter extends TouchAwareAdapter<PresetAdapter.PresetHolder> {
		public static interface PresetListener {
			public void onPresetClick(int index, String encoded);
		}

		private PresetListener listener;
		private final boolean withHandle;
		private final List<String> presets = new LinkedList<String>();
		/**
		 * One decoder is shared for encoding on add and decoding on bind, so its arrays are
		 * overwritten on each use.
		 */
		private final GradientStops stops = new GradientStops();
		/**
		 * Counts unsaved changes; savePresets writes only when it is positive and then resets it
		 * to zero.
		 */
		private int pendingSaves;
		/**
		 * Stays null for copies and when nothing has been stored yet; savePresets then creates and
		 * adds a new settings preset instead of updating one.
		 */
		SettingsStore.FilterValues storedPreset;

		public PresetAdapter() {
			withHandle = false;
			for (SettingsStore.FilterValues values : SettingsStore.getInstance().getPresets("GradientPicker")) {
				if (!values.name.equals("PRESET")) continue;
				storedPreset = values;
				// The stored value is the presets joined by "|" with a trailing separator, so
				// empty pieces are skipped when splitting.
				String[] gds = storedPreset.getString("gradients", "").split("\\|");
				for (String g : gds) {
					if (!g.isEmpty()) presets.add(g);
				}
				break;
			}
		}

		public PresetAdapter(PresetAdapter original, boolean withHandle) {
			this.withHandle = withHandle;
			presets.addAll(original.presets);
		}

		public void setListener(PresetListener listener) {
			this.listener = listener;
		}

		/**
		 * With shouldClose false, the removal is not counted toward saving, as in the delete
		 * dialog's copy, whose result is saved through copyFrom instead.
		 */
		public void removePreset(int index, boolean shouldClose) {
			presets.remove(index);
			notifyItemRemoved(index);
			if (shouldClose) countChange();
		}

		/**
		 * A duplicate is not added again; it is moved to the front and still returns true, and a
		 * moved or inserted preset counts as one change. Returns false only when a new preset
		 * would exceed 100 entries.
		 */
		public boolean addPreset(int[] colors, float[] positions) {
			stops.setStops(colors, positions);
			final String encoded = stops.encode();
			final int size = presets.size();
			for (int i = 0; i < size; i++) {
				if (presets.get(i).equals(encoded)) {
					// A duplicate already at the front needs no move and no save.
					if (i != 0) {
						presets.remove(i);
						presets.add(0, encoded);
						notifyItemMoved(i, 0);
						countChange();
					}
					return true;
				}
			}
			if (presets.size() >= 100) {
				return false;
			}
			presets.add(0, encoded); // insert at front
			notifyItemInserted(0);
			countChange();
			return true;
		}

		/**
		 * Joins every preset with a trailing "|", which the loading constructor tolerates by
		 * skipping empty pieces.
		 */
		public void savePresets() {
			if (pendingSaves > 0) {
				StringBuilder sb = new StringBuilder();
				for (String preset : presets) {
					sb.append("").append(preset).append("|");
				}
				if (storedPreset == null) {
					storedPreset = new SettingsStore.FilterValues();
					storedPreset.name = "PRESET";
					storedPreset.putString("gradients", sb.toString());
					SettingsStore.getInstance().addPreset("GradientPicker", storedPreset);
				} else {
					storedPreset.putString("gradients", sb.toString());
					SettingsStore.getInstance().updatePreset(storedPreset);
				}
				pendingSaves = 0;
			}
		}

		private void countChange() {
			pendingSaves++;
			// Writes to settings on every third counted change, so an edit is lost only if the
			// dialog is never dismissed and fewer than three changes are pending.
			if (pendingSaves >= 3) { // save on third change
				savePresets();
			}
		}

		/**
		 * The extra pending count forces an immediate save even when no other change is pending.
		 */
		public void copyFrom(PresetAdapter other) {
			this.presets.clear();
			this.presets.addAll(other.presets);
			notifyDataSetChanged();
			pendingSaves++;
			savePresets();
		}

		@Override
		public int getItemCount() {
			return presets.size();
		}

		@Override
		public void onBindViewHolder(PresetHolder holder, int position) {
			String encoded = presets.get(position);
			stops.decode(encoded);
			holder.preview.setColorStops(stops.getColors(), stops.getPositions());
		}

		@Override
		public PresetHolder onCreateViewHolder(ViewGroup parent, int type) {
			final Context context = parent.getContext();
			PresetHolder holder;

			// The sort dialog's items add a drag handle under the preview; the main and delete
			// lists use the bare preview as the whole item.
			if (withHandle) { // We are at dialog, which has handle for sorting
				LinearLayout view = new LinearLayout(context);
				view.setOrientation(LinearLayout.VERTICAL);
				view.setBackgroundResource(R.drawable.widget_item_bg);
				view.setLayoutParams(new RecyclerView.LayoutParams(
						RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				{
					final ColorCodeView preview = new ColorCodeView(context);
					preview.setMinimumHeight(LocaleManager.dpToPx(context, 48));
					view.addView(preview);
					{
						androidx.appcompat.widget.AppCompatImageView button = ViewUtils.newPlainCompatViewI(context);
						button.setScaleType(ImageView.ScaleType.CENTER);
						button.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_dnd_handle_bg));
						button.setImageDrawable(LocaleManager.loadDrawable(context, R.drawable.ic_move_handle));
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								ViewUtils.getMinimumButtonHeight(context));
						llp.leftMargin = llp.rightMargin = LocaleManager.dpToPx(context, 2);
						llp.bottomMargin = LocaleManager.dpToPx(context, 8);
						view.addView(button, llp);
						holder = new PresetHolder(view, preview);
						bindListeners(holder, false, false, button);
					}
				}
			} else {
				final ColorCodeView preview = new ColorCodeView(context);
				preview.setMinimumHeight(LocaleManager.dpToPx(context, 48));
				holder = new PresetHolder(preview, preview);
				bindListeners(holder, true, false, null);
			}
			return holder;
		}

		@Override
		public void onItemClick(int position, PresetHolder holder) {
			// Taps are ignored while dragging is enabled, so the sort dialog only reorders.
			if (isDragEnabled()) return;
			// Exceptions thrown by the listener are printed and do not reach the adapter.
			if (listener != null) {
				try {
					listener.onPresetClick(position, presets.get(position));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {
			// Moves the item by swapping with each neighbor in turn, which shifts the items in
			// between by one. For example, moving from 0 to 2 turns [A,B,C] into [B,A,C] and then
			// into [B,C,A].
			if (fromPosition < toPosition) {
				for (int i = fromPosition; i < toPosition; i++) {
					Collections.swap(presets, i, i + 1);
				}
			} else {
				for (int i = fromPosition; i > toPosition; i--) {
					Collections.swap(presets, i, i - 1);
				}
			}
			notifyItemMoved(fromPosition, toPosition);
			return true;
		}

		public static class PresetHolder extends TouchAwareAdapter.ItemViewHolder {
			public final ColorCodeView preview;

			public PresetHolder(View itemView, ColorCodeView preview) {
				super(itemView);
				this.preview = preview;
			}

			@Override
			public void onItemClear() {
				itemView.setBackgroundResource(R.drawable.widget_item_bg);
			}

			@Override
			public void onItemSelected() {
				itemView.setBackgroundColor(
						LocaleManager.getColorCompat(itemView.getContext(), R.color.common_dnd_bg));
			}
		}
	}

	/**
	 * Encodes stops as "color:position" entries joined by commas. For example, colors {-1,
	 * -16777216} with positions {0, 1} encode as "-1:0.0,-16777216:1.0".
	 */
	private static class GradientStops {
		private int[] colors;
		private float[] positions;

		public GradientStops() {
		}

		public int[] getColors() {
			return colors;
		}

		public float[] getPositions() {
			return positions;
		}

		public void setStops(int[] colors, float[] positions) {
			// Null arrays, arrays of different lengths or fewer than two stops clear both arrays,
			// and encode then returns an empty string.
			if (colors == null || positions == null || colors.length != positions.length || colors.length < 2) {
				this.colors = null;
				this.positions = null;
			} else {
				// The existing arrays are reused when the stop count is unchanged, to avoid
				// reallocating on each call.
				if (this.colors == null || this.colors.length != colors.length) {
					this.colors = new int[colors.length];
					this.positions = new float[colors.length];
				}
				System.arraycopy(colors, 0, this.colors, 0, colors.length);
				System.arraycopy(positions, 0, this.positions, 0, positions.length);
			}
		}

		public boolean decode(String encoded) {
			if (encoded == null) {
				this.colors = null;
				this.positions = null;
				return false;
			}

			String[] ents = encoded.split(",");
			final int entries = ents.length;
			// Fewer than two comma-separated entries clear the stops and report failure.
			if (entries < 2) {
				this.colors = null;
				this.positions = null;
				return false;
			}
			if (this.colors == null || this.colors.length != entries) {
				this.colors = new int[entries];
				this.positions = new float[entries];
			}
			for (int i = 0; i < entries; i++) {
				String[] cp = ents[i].split(":");
				try {
					this.colors[i] = Integer.parseInt(cp[0]);
				} catch (Throwable ignored) {
					this.colors[i] = (i == 0) ? 0xFFFFFFFF : 0xFF000000;
				}

				try {
					this.positions[i] = Float.parseFloat(cp[1]);
				} catch (Throwable ignored) {
					this.positions[i] = 0f;
				}
			}
			return true;
		}

		public String encode() {
			if (colors == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			final int sz = colors.length;
			for (int i = 0; i < sz; i++) {
				if (i > 0) sb.append(",");
				sb.append(colors[i]).append(":").append(positions[i]);
			}
			return sb.toString();
		}
	}
}
