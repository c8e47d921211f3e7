/*
 * Builds and shows a modal dialog for editing size, hardness and opacity across several brush
 * settings, and for picking one of nine handle positions. The constructor copies each
 * BrushSettings into the parallel values and enabled arrays, treating a negative field as absent.
 * Only settings with at least one present field get a tab, and indices maps each tab position back
 * to its setting index. Choosing a tab sets selectedIndex and calls refreshControls, which loads
 * that setting into the three sliders and its preview; the slider listeners then write edits back
 * into values. On confirm, only present fields are copied into the caller's BrushSettings objects,
 * and the listener receives the chosen handle.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.guru.rummy.R;

import java.util.ArrayList;

import app.drawing.PathItem;
import app.editor.HandleProvider;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class BrushDialog {

	/**
	 * Handle codes stored as button tags. Element i pairs with handleDrawables[i], so both arrays
	 * must keep the same top-left to bottom-right order and the same length, which also sizes
	 * handleButtons.
	 */
	private static final int[] handleValues = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
	private static final int[] handleDrawables = new int[]{R.drawable.ic_brush_handle_tl, R.drawable.ic_brush_handle_tc, R.drawable.ic_brush_handle_tr,
			R.drawable.ic_brush_handle_ml, R.drawable.ic_brush_handle_mc, R.drawable.ic_brush_handle_mr,
			R.drawable.ic_brush_handle_bl, R.drawable.ic_brush_handle_bc, R.drawable.ic_brush_handle_br};
	/**
	 * Index into appSettings and the per-setting arrays, not a tab position.
	 */
	private int selectedIndex = 0;
	private BrushPreviewView[] previews;
	private LTabBar tabBar;
	private TableRow sizeRow;
	private LSlider sizeSlider;
	private TableRow hardnessRow;
	private LSlider hardnessSlider;
	private TextView hardnessNotice;
	private TableRow opacityRow;
	private LSlider opacitySlider;
	private TableRow brushHandleRow;
	private int selectedHandle;
	private LinearLayout handleContainer;
	private ImageButton moreButton;
	private final ImageButton[] handleButtons = new ImageButton[handleValues.length];
	/**
	 * Starts at -1 so the first rebuildHandleRow call always lays out the row; later calls with
	 * the same state return early.
	 */
	private int handleRowState = -1;

	/**
	 * Called once, when the user confirms, with the handle code chosen in the dialog.
	 */
	public interface OnHandleSelectedListener {
		void onHandleSelected(int handle);
	}

	/**
	 * A negative size, hardness or opacity marks that field as absent. On confirm the dialog
	 * writes new values back into these same objects.
	 */
	public static class BrushSettings {
		public int size;
		public int hardness;
		public int opacity;
		public int labelResId;

		public BrushSettings(int size, int hardness, int opacity, int labelResId) {
			this.size = size;
			this.hardness = hardness;
			this.opacity = opacity;
			this.labelResId = labelResId;
		}
	}

	/**
	 * Absent fields still hold a fallback (default stroke width, 100 or 255), so the sliders and
	 * preview always have a value to show.
	 */
	private int[][] values; // {Size, Hardness, Opacity} * count
	private boolean[][] enabled; // {Size, Hardness, Opacity} * count
	/**
	 * channelUsed[j] is true when any setting has channel j present; refreshControls hides unused
	 * channels entirely.
	 */
	private final boolean[] channelUsed = new boolean[3]; // { Size, Hardness, Opacity }
	/**
	 * True when size was negative; refreshControls passes it to the preview as its blur flag.
	 */
	private boolean[] autoSize;
	private String[] titles;
	/**
	 * Maps tab position to setting index, e.g. indices[1] == 2 means the second tab edits
	 * appSettings[2].
	 */
	private Integer[] indices;

	public BrushDialog(final Context context, float scale, final BrushSettings[] appSettings, int appSelectedIndex, HandleProvider handleProvider, final OnHandleSelectedListener listener) {
		int count = appSettings.length;
		this.previews = new BrushPreviewView[count];
		this.values = new int[count][];
		this.enabled = new boolean[count][];
		this.autoSize = new boolean[count];

		ArrayList<String> titleList = new ArrayList<>();
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		int tabIndex = 0;
		int defaultSize = PathItem.getDefaultStrokeWidth(context);
		BrushSettings setting;
		for (int i = 0; i < count; i++) {
			this.values[i] = new int[3]; // { Size, Hardness, Opacity }
			this.enabled[i] = new boolean[3]; // { Size, Hardness, Opacity }

			setting = appSettings[i];
			this.values[i][0] = setting.size >= 0 ? setting.size : defaultSize;
			this.values[i][1] = setting.hardness >= 0 ? setting.hardness : 100;
			this.values[i][2] = setting.opacity >= 0 ? setting.opacity : 255;

			this.enabled[i][0] = setting.size >= 0;
			this.enabled[i][1] = setting.hardness >= 0;
			this.enabled[i][2] = setting.opacity >= 0;

			this.autoSize[i] = setting.size < 0;
			// A setting with no present field gets no tab. Example: three settings where the
			// second has all three fields at -1 give tabs for settings 0 and 2, so indices is {0,
			// 2}; with appSelectedIndex 2, tabIndex becomes 1.
			if (this.enabled[i][0] || this.enabled[i][1] || this.enabled[i][2]) {
				if (i == appSelectedIndex) {
					// Read before the add, so this equals the new tab's position. If the app's
					// selected setting has no tab, tabIndex stays 0.
					tabIndex = titleList.size();
				}
				titleList.add(LocaleManager.getString2(context, setting.labelResId));
				indexList.add(i);
			}
		}
		// For each channel, stop at the first setting that has it present.
		for (int j = 0; j < 3; j++) { // for { Size, Hardness, Opacity }
			boolean used = false;
			for (int i = 0; i < count; i++) {
				if (this.enabled[i][j]) {
					used = true;
					break;
				}
			}
			this.channelUsed[j] = used;
		}
		this.titles = titleList.toArray(new String[titleList.size()]);
		this.indices = indexList.toArray(new Integer[indexList.size()]);

		final MessageDialog dialog = new MessageDialog(context);
		View contentView = LayoutInflater.from(context).inflate(R.layout.style_popup, null);
		LocaleManager.setViewStrings(context, contentView
				, new int[]{R.id.hardness_notice_text}
		, new int[]{150});

		this.tabBar = (LTabBar) contentView.findViewById(R.id.tabbar);
		this.tabBar.setTabLabels(titles, tabIndex);
		this.tabBar.addOnTabSelectedListener(new LTabBar.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int posItem, String title) {
				selectedIndex = indices[posItem];
				refreshControls();
			}

			@Override
			public void onTabReselected(int posItem, String title) {
			}
		});
		// Based on the number of settings passed in, not on the number of tabs built.
		if (count <= 1) {
			this.tabBar.setVisibility(View.GONE);
		}

		LPageLayout pageLayout = (LPageLayout) contentView.findViewById(R.id.pagelayout);
		// Width -1 is MATCH_PARENT; the height adds 50 dp to the preview height.
		final FrameLayout.LayoutParams pageParams
				= new FrameLayout.LayoutParams(-1, LocaleManager.dpToPx(context, 50 + PathItem.getPreviewHeightDp()));
		// One preview is created per entry of appSettings, so previews can be indexed directly by
		// selectedIndex.
		for (int i = 0; i < count; i++) {
			BrushPreviewView preview = new BrushPreviewView(context);
			preview.setScale(scale);
			previews[i] = preview;
			pageLayout.addView(preview, pageParams);
		}
		this.tabBar.setupWithPageLayout(pageLayout);

		this.sizeRow = (TableRow) contentView.findViewById(R.id.size_row);
		this.sizeSlider = (LSlider) contentView.findViewById(R.id.size_slider);
		// The slider's upper bound is the default stroke width, which is also the fallback size
		// for an absent field.
		this.sizeSlider.setRange(1, defaultSize);
		LRangeButton sizeButton1 = (LRangeButton) contentView.findViewById(R.id.size_text);
		sizeButton1.setText(LocaleManager.getString2(context, 146));
		sizeButton1.setSlider(this.sizeSlider);

		this.hardnessRow = (TableRow) contentView.findViewById(R.id.hardness_row);
		this.hardnessSlider = (LSlider) contentView.findViewById(R.id.hardness_slider);
		this.hardnessSlider.setRange(0, 100);
		this.hardnessNotice = (TextView) contentView.findViewById(R.id.hardness_notice_text);
		ViewUtils.setTextSizeRes(this.hardnessNotice, R.dimen.base_text_small_size);
		LRangeButton hardnessButton1 = (LRangeButton) contentView.findViewById(R.id.hardness_text);
		hardnessButton1.setText(LocaleManager.getString2(context, 149));
		hardnessButton1.setSlider(this.hardnessSlider);

		this.opacityRow = (TableRow) contentView.findViewById(R.id.opacity_row);
		this.opacitySlider = (LSlider) contentView.findViewById(R.id.opacity_slider);
		this.opacitySlider.setRange(0, 255);
		LRangeButton opacityButton1 = (LRangeButton) contentView.findViewById(R.id.opacity_text);
		opacityButton1.setText(LocaleManager.getString2(context, 97));
		opacityButton1.setSlider(this.opacitySlider);

		this.brushHandleRow = (TableRow) contentView.findViewById(R.id.brush_handle_row);

		// Without a provider the handle row is hidden and the handle fixed at 5. A null
		// handleContainer then makes updateHandleSelection and rebuildHandleRow return at once.
		if (handleProvider != null) {
			this.selectedHandle = handleProvider.getHandle();

			this.handleContainer = (LinearLayout) contentView.findViewById(R.id.brush_handle);
			View.OnClickListener handleClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tag holds the handle code set from handleValues.
					Integer tagInt = (Integer) view.getTag();
					if (tagInt != null) {
						selectedHandle = tagInt;
						updateHandleSelection();
					}
				}
			};

			ColorStateList tint = LocaleManager.getIconTintColor(context);
			for (int i = 0; i < handleValues.length; i++) {
				ImageButton button = ViewUtils.newPlainCompatViewH(context);
				button.setImageDrawable(LocaleManager.getTintedDrawable(context, handleDrawables[i], tint));
				button.setTag(handleValues[i]);
				button.setOnClickListener(handleClickListener);
				handleButtons[i] = button;
			}
			this.moreButton = ViewUtils.newPlainCompatViewH(context);
			this.moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, tint));
			this.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showMoreHandlesPopup(context);
				}
			});
		} else {
			// Code 5 is the fifth entry, paired with the centre drawable.
			this.selectedHandle = 5;

			this.brushHandleRow.setVisibility(View.GONE);
			this.handleContainer = null;
		}

		this.sizeSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public String formatValue(int progress) {
				return null;
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}

			@Override
			public void onProgressChanged(LSlider slider, int value, boolean bFromUser) {
				// Every slider change redraws the preview from the current progress of all three
				// sliders, not just the one that moved.
				previews[selectedIndex].applyStyle(sizeSlider.getProgress()
						, hardnessSlider.getProgress()
						, opacitySlider.getProgress());

				// Stored even for an absent size; the confirm handler only copies it back when
				// size is present.
				values[selectedIndex][0] = sizeSlider.getProgress();
			}

			@Override
			public void onStopTrackingTouch(LSlider slider) {
			}
		});

		this.hardnessSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public String formatValue(int progress) {
				return null;
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}

			@Override
			public void onProgressChanged(LSlider slider, int value, boolean bFromUser) {
				previews[selectedIndex].applyStyle(sizeSlider.getProgress()
						, hardnessSlider.getProgress()
						, opacitySlider.getProgress());

				// Hardness is stored only when present. The notice shows for any value other than
				// 100.
				if (enabled[selectedIndex][1]) {
					values[selectedIndex][1] = hardnessSlider.getProgress();
					hardnessNotice.setVisibility(values[selectedIndex][1] == 100 ? View.INVISIBLE : View.VISIBLE);
				}
			}

			@Override
			public void onStopTrackingTouch(LSlider slider) {
			}
		});

		this.opacitySlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public String formatValue(int progress) {
				return null;
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}

			@Override
			public void onProgressChanged(LSlider slider, int value, boolean bFromUser) {
				previews[selectedIndex].applyStyle(sizeSlider.getProgress()
						, hardnessSlider.getProgress()
						, opacitySlider.getProgress());

				values[selectedIndex][2] = opacitySlider.getProgress();
			}

			@Override
			public void onStopTrackingTouch(LSlider slider) {
			}
		});

		// Maps the tab bar's selected position to a setting. Requires at least one setting with a
		// present field, because otherwise indices is empty.
		selectedIndex = indices[this.tabBar.getSelectedItem()];
		refreshControls();

		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dlg, int button) {
				// Button 0 confirms. Only enabled channels are written back, so a negative
				// "absent" value stays absent.
				if (button == 0) {
					// The dialog is dismissed before the write-back on both paths.
					dlg.dismiss3();

					for (int i = 0; i < count; i++) {
						// Each field is guarded by its enabled flag, so an absent field keeps its
						// negative value in the caller's object.
						if (enabled[i][0]) appSettings[i].size = values[i][0];
						if (enabled[i][1]) appSettings[i].hardness = values[i][1];
						if (enabled[i][2]) appSettings[i].opacity = values[i][2];
					}
					// With no HandleProvider this reports the fixed value 5.
					listener.onHandleSelected(BrushDialog.this.selectedHandle);
				} else {
					dlg.dismiss3();
				}
			}
		});
		dialog.setCloseListener(new MessageDialog.CloseListener() {
			@Override
			public void onClose() {
				// rebuildHandleRow does nothing when handleRowState already matches the target
				// state.
				rebuildHandleRow(context);
			}
		});

		// Lays out the inline handle row before the dialog is shown.
		rebuildHandleRow(context);
		dialog.setCustomView(contentView);
		dialog.setPaddingMode(0);
		dialog.setLandscapeSize(100, 0);
		dialog.show();
	}

	/**
	 * Marks the row button whose tag equals selectedHandle. The more button is marked when no row
	 * button matches, i.e. when the handle was only picked in the popup. Example: the row shows
	 * handles 1, 3, 5, 7 and 9; choosing 2 in the popup leaves no row button matching, so the more
	 * button is highlighted.
	 */
	private void updateHandleSelection() {
		if (this.handleContainer == null) {
			return;
		}

		int childCount = this.handleContainer.getChildCount();
		boolean isGridSelected = false;
		boolean isMore = false;
		for (int i = 0; i < childCount; i++) {
			View view = this.handleContainer.getChildAt(i);
			if (view == this.moreButton) {
				isMore = true;
				continue;
			}
			Object tag = view.getTag();
			// Skips children that carry no integer tag.
			if (tag == null || !(tag instanceof Integer)) {
				continue;
			}
			if ((int) (Integer) tag == this.selectedHandle) {
				view.setSelected(true);
				isGridSelected = true;
			} else {
				view.setSelected(false);
			}
		}
		if (isMore) {
			this.moreButton.setSelected(!isGridSelected);
		}
	}

	/**
	 * A channel absent from every setting is GONE. A channel present in some setting but absent in
	 * this one is INVISIBLE, so its row keeps its space and the layout does not shift between
	 * tabs.
	 */
	private void refreshControls() {
		if (channelUsed[0]) {
			this.sizeRow.setVisibility(enabled[selectedIndex][0] ? View.VISIBLE : View.INVISIBLE);
		} else {
			this.sizeRow.setVisibility(View.GONE);
		}
		if (channelUsed[1]) {
			if (enabled[selectedIndex][1]) {
				this.hardnessNotice.setVisibility(values[selectedIndex][1] == 100 ? View.INVISIBLE : View.VISIBLE);
				this.hardnessRow.setVisibility(View.VISIBLE);
			} else {
				this.hardnessNotice.setVisibility(View.INVISIBLE);
				this.hardnessRow.setVisibility(View.INVISIBLE);
			}
		} else {
			this.hardnessNotice.setVisibility(View.GONE);
			this.hardnessRow.setVisibility(View.GONE);
		}
		if (channelUsed[2]) {
			this.opacityRow.setVisibility(enabled[selectedIndex][2] ? View.VISIBLE : View.INVISIBLE);
		} else {
			this.opacityRow.setVisibility(View.GONE);
		}

		// Absent fields load their fallback values here.
		this.sizeSlider.setProgress(values[selectedIndex][0]);
		this.hardnessSlider.setProgress(values[selectedIndex][1]);
		this.opacitySlider.setProgress(values[selectedIndex][2]);

		// Must come before applyStyle, which reads the blur flag when it builds the mask filter.
		previews[selectedIndex].setBlurEnabled(autoSize[selectedIndex]);
		previews[selectedIndex].applyStyle(sizeSlider.getProgress()
				, hardnessSlider.getProgress()
				, opacitySlider.getProgress());
	}

	/**
	 * Offers all nine handles in a 3x3 popup anchored on the more button. Choosing one dismisses
	 * the popup and updates the row's selection.
	 */
	private void showMoreHandlesPopup(Context context) {
		final OverflowPopup popup = new OverflowPopup(context);
		int buttonSizePx = LocaleManager.dpToPx(context, 90);

		View.OnClickListener handleClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismissPopup();

				Integer tagInt = (Integer) view.getTag();
				if (tagInt != null) {
					selectedHandle = tagInt;
					updateHandleSelection();
				}
			}
		};

		ColorStateList tint = LocaleManager.getIconTintColor(context);

		// all nine handles in a 3x3 grid
		GridLayout grid = new GridLayout(context);
		// Forced left-to-right so the grid keeps the drawables' top-left to bottom-right order in
		// right-to-left locales.
		grid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		// col starts at -1 and is incremented first, then reset after column 2. Example: i=3 gives
		// col 0, row 1, and i=8 gives col 2, row 2.
		for (int i = 0, col = -1, row = 0; i < handleValues.length; i++) {
			int handle = handleValues[i];
			col++;
			ImageButton button = ViewUtils.newPlainCompatViewH(context);
			button.setImageDrawable(LocaleManager.getTintedDrawable(context, handleDrawables[i], tint));
			button.setTag(handle);
			button.setSelected(handle == selectedHandle);
			button.setMinimumWidth(buttonSizePx);
			button.setOnClickListener(handleClickListener);

			GridLayout.LayoutParams layoutSpec = new GridLayout.LayoutParams(GridLayout.spec(row)
					, GridLayout.spec(col));
			grid.addView(button, layoutSpec);

			if (col >= 2) {
				col = -1;
				row++;
			}
		}
		popup.setContentView(grid);

		popup.showAt(this.moreButton, 2, 12);
	}

	/**
	 * Detaches all handle buttons and the more button, then re-adds the set for the current state.
	 * State 0 shows entries 0, 2, 4, 6 and 8 (handles 1, 3, 5, 7 and 9: the corners and centre),
	 * followed by the more button.
	 */
	private void rebuildHandleRow(Context context) {
		if (this.handleContainer == null) {
			return;
		}

		final int smState = 0;
		if (this.handleRowState == smState) {
			return;
		}

		this.handleRowState = smState;

		for (ImageButton button : this.handleButtons) {
			// Android's addView throws when a child already has a parent, so every button is
			// detached first.
			ViewUtils.detachFromParent(button);
		}
		ViewUtils.detachFromParent(this.moreButton);

		// Zero width with weight 1 gives every button an equal share of the row. The same params
		// object is shared by all of them.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		if (smState == 0) {
			this.handleContainer.addView(this.handleButtons[0], params);
			this.handleContainer.addView(this.handleButtons[2], params);
			this.handleContainer.addView(this.handleButtons[4], params);
			this.handleContainer.addView(this.handleButtons[6], params);
			this.handleContainer.addView(this.handleButtons[8], params);

			this.handleContainer.addView(this.moreButton, params);
		} else {
			for (ImageButton button : this.handleButtons) {
				this.handleContainer.addView(button, params);
			}
		}
		updateHandleSelection();
	}

	/**
	 * Draws a filled circle centred in the view whose on-screen diameter follows the size slider,
	 * with alpha and a mask filter applied.
	 */
	private static class BrushPreviewView extends View {

		private boolean blurEnabled;

		private float strokeWidth;
		private float scale;

		private Paint paint;
		private Path path;

		public BrushPreviewView(Context context) {
			super(context);

			// FILL style, so the circle is filled. The stroke width is only used as the circle's
			// diameter and as the mask-filter basis.
			Paint paint = new Paint();
			{
				paint.setAntiAlias(true);
				paint.setDither(false);
				paint.setFilterBitmap(true);
				paint.setColor(LocaleManager.getColorCompat(context, R.color.common_gray));
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeWidth(0.0f);
			}
			this.paint = paint;
			this.path = new Path();

			this.strokeWidth = PathItem.getDefaultStrokeWidth(context);
			this.scale = 1.0f;
			paint.setStrokeWidth(this.strokeWidth);
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			ViewUtils.forceSoftwareLayerIfAccelerated(this);
		}


		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Drawing is scaled, so the centre is computed in unscaled units by dividing the view
			// size by scale.
			canvas.scale(this.scale, this.scale, 0, 0);

			this.path.reset();
			// Radius is strokeWidth / 2. Since applyStyle sets strokeWidth to size / scale, the
			// on-screen diameter equals size. Example: size 40 at scale 2 gives strokeWidth 20 and
			// radius 10, which the canvas scales to 20 px, a 40 px diameter.
			this.path.addCircle((getWidth() / this.scale) / 2
					, (getHeight() / this.scale) / 2
					, this.strokeWidth / 2
					, Path.Direction.CW);
			this.path.close();
			canvas.drawPath(this.path, this.paint);
		}

		public void setBlurEnabled(boolean blur) {
			this.blurEnabled = blur;
		}

		/**
		 * When blur is enabled, the mask filter is built from the default stroke width instead of
		 * the current one. Alpha takes the opacity slider's 0 to 255 range.
		 */
		public void applyStyle(int size, int hardness, int alpha) {
			this.strokeWidth = size / this.scale;
			this.paint.setStrokeWidth(this.strokeWidth);
			this.paint.setMaskFilter(PathItem.createMaskFilter(getContext()
					, this.blurEnabled ? PathItem.getDefaultStrokeWidth(getContext()) : this.strokeWidth
					, hardness));
			this.paint.setAlpha(alpha);
			postInvalidate();
		}
	}
}
