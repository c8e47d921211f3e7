/*
 * Edit panel for pixel painting. In the idle mode 4, a tap on the image chooses a center and
 * switches the photo view to mode 1. This shows the mode bar and disables scaling and compare, and
 * leaveEditMode undoes it and saves the zoom scale. The photo view holds the mode, scale, sizes
 * and color. This class reflects them in its buttons and saves them to SettingsStore under keys
 * prefixed with the page key. Listeners registered in buildUi drive onEvent, and onLayoutChanged
 * arranges the bottom bar for narrow or wide screens.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.guru.rummy.R;

import java.util.ArrayList;

import app.activity.imageoptions.CellGrid;
import app.editor.ToolEvent;
import base.settings.SettingsStore;
import app.storage.DisplayUtil;
import lib.ui.widget.ColorFillView;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class PixelTool extends BaseEditPanel {
	
	private ColorFillView brushColorView;
	// pixel modes matching modeIcons
	private int[] pixelModes = new int[] {3, 1, 2};
	/**
	 * Index i in modeIcons, pixelModes and modeButtons describes the same mode. updateModeButtons
	 * maps the current mode back to one of these indexes.
	 */
	private int[] modeIcons = new int[] {R.drawable.ic_move, R.drawable.ic_brush, R.drawable.ic_eraser};
	private ImageButton[] modeButtons = new ImageButton[pixelModes.length];
	private ColorPicker2 colorPicker;
	
	private CellGrid bottomBar;
	private ImageButton exitButton, styleButton, optionButton;

	private FrameLayout container;
	private LinearLayout modePanel;
	private TextView hintText;
	
	private LinearLayout optionsPanel;
	private LinearLayout.LayoutParams buttonParams;
	private ImageButton closeOptionsButton;
	private Space spacer;
	private ImageButton toggleOptionsButton;
	
	/**
	 * -1 equals neither layout value 0 nor 1, so the first onLayoutChanged call always builds the
	 * bar.
	 */
	private int layoutMode = -1;
	
	public PixelTool(PhotoEditLayout host) {
		super(host);
		buildUi(getContext());
	}
	
	@Override
	public boolean onBackPressed() {
		// Back first leaves edit mode. Only when the panel is already idle does it go to the base
		// handling.
		if (leaveEditMode()) {
			return true;
		}
		return super.onBackPressed();
	}
	
	@Override
	public String getPageKey() {
		return "Pixel";
	}
	
	@Override
	public int getLayoutId() {
		return 16;
	}

	/**
	 * Used by toggleOptionsButton, which is placed in the bar only in the narrow layout.
	 */
	private void toggleOptions() {
		if (optionsPanel.getVisibility() == View.VISIBLE) {
			optionsPanel.setVisibility(View.GONE);
		} else {
			optionsPanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mode 1 selects index 1 and mode 2 selects index 2. Any other mode, including 3 and the idle
	 * 4, selects index 0. The toggle button shows the icon of the selected mode.
	 */
	private void updateModeButtons() {
		int selectedIndex = 0;
		switch (getPhotoView().getPixelMode()) {
		case 1:
			selectedIndex = 1;
			break;
		case 2:
			selectedIndex = 2;
			break;
		}
		toggleOptionsButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(getContext(), modeIcons[selectedIndex]));
		for (int i = 0; i < modeButtons.length; i++) {
			modeButtons[i].setSelected(i == selectedIndex);
		}
	}

	private void setOptionsVisible(boolean visible) {
		if (visible) {
			optionsPanel.setVisibility(View.VISIBLE);
		} else {
			optionsPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLayoutChanged(boolean shouldReload) {
		super.onLayoutChanged(shouldReload);
		// When shouldReload is set, a width of 480dp or more gives the wide layout 1 and a smaller
		// width gives 0; for example, 400dp gives 0. When shouldReload is false, the wide layout
		// is forced.
		int newMode = shouldReload ? (DisplayUtil.getScreenWidthDp(getContext()) >= 480 ? 1 : 0) : 1;
		if (layoutMode != newMode) {
			layoutMode = newMode;
			ArrayList<View> buttonList = new ArrayList<>();
			// In the narrow layout the mode buttons, close button and spacer move into
			// optionsPanel, and the toggle button takes their place in the bar. detachFromParent
			// is needed because a view can have only one parent, and these views may still sit in
			// the bar or panel from an earlier layout.
			if (layoutMode == 0) {
				optionsPanel.removeAllViews();
				for (ImageButton button : modeButtons) {
					optionsPanel.addView(ViewUtils.detachFromParent(button), buttonParams);
				}
				optionsPanel.addView(ViewUtils.detachFromParent(closeOptionsButton), buttonParams);
				optionsPanel.addView(ViewUtils.detachFromParent(spacer), buttonParams);
				buttonList.add(toggleOptionsButton);
				buttonList.add(brushColorView);
				buttonList.add(styleButton);
				buttonList.add(optionButton);
				buttonList.add(exitButton);
			} else {
				// In the wide layout the mode buttons sit directly in the bar. optionsPanel keeps
				// any old children but stays hidden.
				for (ImageButton button : modeButtons) {
					buttonList.add(button);
				}
				buttonList.add(brushColorView);
				buttonList.add(styleButton);
				buttonList.add(optionButton);
				buttonList.add(exitButton);
			}
			bottomBar.setViewList(buttonList);
			setOptionsVisible(false);
		}
		// Runs on every call, even when the layout mode did not change.
		bottomBar.arrangeCells(shouldReload);
	}

	/**
	 * Returns false when already idle, so back handling can continue. The picker is dismissed and
	 * color picking turned off before the mode is reset. The scale is saved here, so a change made
	 * in the scale popup persists only once edit mode is left.
	 */
	private boolean leaveEditMode() {
		if (getPhotoView().getPixelMode() != 4) {
			if (colorPicker != null) {
				colorPicker.dismiss();
				colorPicker = null;
			}
			getPhotoView().setColorPickMode(false, false);
			SettingsStore.getInstance().putInt(getPageKey() + ".Scale", getPhotoView().getPixelScale());
			getPhotoView().setPixelMode(4);
			modePanel.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
			updateModeButtons();
			setScaleEnabled(true);
			setCompareEnabled(true);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canEdit() {
		return !isActionReady();
	}
	
	private void buildUi(Context context) {
		// The apply action first leaves edit mode, so the saved scale and the idle UI are in place
		// before loadPhoto runs.
		setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
			@Override
			public void run() {
				leaveEditMode();
				loadPhoto(null);
			}
		});
		
		ColorStateList stateList = LocaleManager.getIconTintColor(context);
		
		container = new FrameLayout(context);
		getBottomLayout().addView(container, new LinearLayout.LayoutParams(-1, -2));
		
		int padding = LocaleManager.dpToPx(context, 8);
		
		hintText = ViewUtils.newGravityTextView(context, Gravity.CENTER);
		hintText.setText(LocaleManager.getString2(context, 561));
		hintText.setPadding(padding, padding, padding, padding);
		container.addView(hintText);
		
		optionsPanel = new LinearLayout(context);
		optionsPanel.setOrientation(LinearLayout.HORIZONTAL);
		optionsPanel.setGravity(Gravity.CENTER_VERTICAL);
		
		// Width 0 with weight 1 gives each child of optionsPanel an equal share of the row.
		buttonParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
		
		closeOptionsButton = ViewUtils.newPlainCompatViewH(context);
		closeOptionsButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, stateList));
		closeOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setOptionsVisible(false);
			}
		});
		
		spacer = new Space(context);
		
		toggleOptionsButton = ViewUtils.newPlainCompatViewH(context);
		toggleOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleOptions();
			}
		});
		
		for (int i = 0; i < pixelModes.length; i++) {
			modeButtons[i] = ViewUtils.newPlainCompatViewH(context);
			modeButtons[i].setImageDrawable(LocaleManager.getTintedDrawable(context, modeIcons[i], stateList));
			final int index = i;
			modeButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getPhotoView().setPixelMode(pixelModes[index]);
					updateModeButtons();
				}
			});
		}
		
		brushColorView = new ColorFillView(context);
		brushColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showColorPicker();
			}
		});
		
		styleButton = ViewUtils.newPlainCompatViewH(context);
		styleButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, stateList));
		styleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBrushSizeDialog();
			}
		});
		
		optionButton = ViewUtils.newPlainCompatViewH(context);
		optionButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_option, stateList));
		optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showScaleDialog();
			}
		});
		
		exitButton = ViewUtils.newPlainCompatViewH(context);
		exitButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, stateList));
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				leaveEditMode();
			}
		});
		
		// The bar starts empty; onLayoutChanged supplies its views.
		bottomBar = new CellGrid(context, new View[] {}, 1, 2);
		
		modePanel = new LinearLayout(context);
		modePanel.setOrientation(LinearLayout.VERTICAL);
		container.addView(modePanel);
		
		modePanel.addView(optionsPanel);
		modePanel.addView(bottomBar);
		// Hidden until applyPixelAt starts editing, and hidden again by leaveEditMode.
		modePanel.setVisibility(View.GONE);
		
		setOptionsVisible(false);

		// Each event type handled in onEvent needs a registration here, or its case never runs.
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 14, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 22, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 21, this);
	}

	/**
	 * Acts only in the idle mode 4 and only for coordinates inside the bitmap. For a 100×50
	 * bitmap, (100, 10) is rejected because x must be below the width. The return value tells
	 * whether editing started.
	 */
	private boolean applyPixelAt(int x, int y) {
		if (getPhotoView().getPixelMode() == 4) {
			if (x >= 0 && x < getPhotoView().getBitmapWidth() && y >= 0 && y < getPhotoView().getBitmapHeight()) {
				getPhotoView().setPixelCenter(x, y);
				getPhotoView().setPixelMode(1);
				hintText.setVisibility(View.GONE);
				modePanel.setVisibility(View.VISIBLE);
				updateModeButtons();
				setScaleEnabled(false);
				setCompareEnabled(false);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onEvent(ToolEvent event) {
		super.onEvent(event);
		switch (event.type) {
		// Restores saved settings with defaults of brush 1, eraser 1, white and scale 16, and
		// starts in the idle mode. The right button stays disabled until event 14 enables it.
		case 1:
			setActionState(true, true);
			setPageTitles(LocaleManager.getString2(getContext(), 560), getPhotoView().getImageInfo().getName());
			int brushSize = SettingsStore.getInstance().getInt(getPageKey() + ".BrushSize", 1);
			int eraserSize = SettingsStore.getInstance().getInt(getPageKey() + ".EraserSize", 1);
			int brushColor = SettingsStore.getInstance().getInt(getPageKey() + ".BrushColor", Color.WHITE);
			int scale = SettingsStore.getInstance().getInt(getPageKey() + ".Scale", 16);
			getPhotoView().setPixelBrushSize(brushSize);
			getPhotoView().setPixelEraserSize(eraserSize);
			getPhotoView().setPixelColor(brushColor);
			getPhotoView().setPixelScale(scale);
			getPhotoView().setPixelMode(4);
			brushColorView.setColor(brushColor);
			hintText.setVisibility(View.VISIBLE);
			modePanel.setVisibility(View.GONE);
			setOptionsVisible(false);
			setRightButtonEnabled(false);
			break;
		case 2:
			// Closes a picker left open while in dropper use.
			if (colorPicker != null) {
				colorPicker.dismiss();
				colorPicker = null;
			}
			break;
		case 4:
			leaveEditMode();
			break;
		case 5:
			setZoom(event.value);
			break;
		case 22:
			// The event data is an int array holding x and y in bitmap coordinates.
			int[] coord = (int[]) event.data;
			applyPixelAt(coord[0], coord[1]);
			break;
		case 14:
			setRightButtonEnabled(true);
			break;
		case 21:
			// A color picked from the image is forwarded to a picker that is waiting in its hidden
			// state.
			if (colorPicker != null)
				colorPicker.setPickerColor(event.value);
			break;
		}
	}

	/**
	 * colorPicker holds the picker only while its dialog is hidden for dropper use: hideDialog
	 * turns on color-pick mode and stores it, and showDialog clears it again. This is how event 21
	 * finds the picker to return a picked color. setColor updates the photo view, the swatch and
	 * the saved BrushColor together.
	 */
	private void showColorPicker() {
		if (colorPicker != null) {
			colorPicker.dismiss();
			colorPicker = null;
		}
		getPhotoView().setColorPickMode(false, false);
		ColorPicker3 picker = new ColorPicker3() {
			@Override
			public int getColor() {
				return PixelTool.this.getPhotoView().getPixelColor();
			}
			
			@Override
			public void hideDialog() {
				super.hideDialog();
				PixelTool.this.getPhotoView().setColorPickMode(true, false);
				colorPicker = this;
			}
			
			@Override
			public void showDialog() {
				colorPicker = null;
				super.showDialog();
			}
			
			@Override
			public void setColor(int color) {
				PixelTool.this.getPhotoView().setPixelColor(color);
				brushColorView.setColor(color);
				SettingsStore.getInstance().putInt(PixelTool.this.getPageKey() + ".BrushColor", color);
			}
		};
		picker.setDropperEnabled(true);
		picker.createView(getContext());
	}

	private void showScaleDialog() {
		Context context = getContext();
		int margin = LocaleManager.dpToPx(context, 6);

		GridLayout gridLayout = new GridLayout(context);
		gridLayout.setPadding(margin, margin, margin, margin);
		gridLayout.setMinimumWidth(getPhotoView().getWidth());
		
		LSlider slider = new LSlider(context);
		// The scale ranges from 4 to 64 and is applied to the photo view live as the slider moves.
		// formatValue also rewrites the range button label, so the label follows the slider.
		slider.setRange(4, 64);
		slider.setProgress(getPhotoView().getPixelScale());
		final LRangeButton rangeButton = new LRangeButton(slider, context);
		rangeButton.setText(slider.getProgress() + "x");
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LSlider slider, int value, boolean fromUser) {
				getPhotoView().setPixelScale(value);
			}
			
			@Override
			public void onStopTrackingTouch(LSlider slider) {
			}
			
			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}
			
			@Override
			public String formatValue(int value) {
				String text = value + "x";
				rangeButton.setText(text);
				return text;
			}
		});
		
		// Row 0 holds the label in column 0. The slider in column 1 takes the remaining width
		// through width 0 and weight 1.
		GridLayout.LayoutParams labelParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0));
		gridLayout.addView(rangeButton, labelParams);
		GridLayout.LayoutParams sliderParams =
            new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1.0f));
		sliderParams.width = 0;
		gridLayout.addView(slider, sliderParams);
		
		OverflowPopup popup = new OverflowPopup(context);
		popup.setContentView(gridLayout);
		
		// Placement depends on the host: below the bottom bar when isHostReady is true, above
		// styleButton when the panel is at the top, and otherwise as a drop-down from
		// optionButton.
		if (isHostReady()) {
			popup.showBelow(bottomBar);
		} else if (isPanelAtTop()) {
			popup.showAbove(styleButton);
		} else {
			popup.showDropDown(optionButton, 2, 36, 0, 0, true);
		}
	}
	
	private void showBrushSizeDialog() {
		Context context = getContext();
		int margin = LocaleManager.dpToPx(context, 6);
		
		GridLayout gridLayout = new GridLayout(context);
		gridLayout.setPadding(margin, margin, margin, margin);
		gridLayout.setMinimumWidth(getPhotoView().getWidth());
		
		LSlider brushSlider = new LSlider(context);
		// Brush and eraser sizes range from 1 to 10 px and apply live. Both are saved only when
		// the popup is dismissed.
		brushSlider.setRange(1, 10);
		brushSlider.setProgress(getPhotoView().getPixelBrushSize());
		brushSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LSlider slider, int value, boolean fromUser) {
				getPhotoView().setPixelBrushSize(value);
			}
			
			@Override
			public void onStopTrackingTouch(LSlider slider) {
			}
			
			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}
			
			@Override
			public String formatValue(int value) {
				return value + "px";
			}
		});
		
		LRangeButton brushButton = new LRangeButton(brushSlider, context);
		brushButton.setText(LocaleManager.getString2(context, 141));
		
		GridLayout.LayoutParams brushParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0));
		gridLayout.addView(brushButton, brushParams);
		GridLayout.LayoutParams brushSliderParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1.0f));
		brushSliderParams.width = 0;
		gridLayout.addView(brushSlider, brushSliderParams);
		
		LSlider eraserSlider = new LSlider(context);
		eraserSlider.setRange(1, 10);
		eraserSlider.setProgress(getPhotoView().getPixelEraserSize());
		eraserSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LSlider slider, int value, boolean fromUser) {
				getPhotoView().setPixelEraserSize(value);
			}
			
			@Override
			public void onStopTrackingTouch(LSlider slider) {
			}
			
			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}
			
			@Override
			public String formatValue(int value) {
				return value + "px";
			}
		});
		
		LRangeButton eraserButton = new LRangeButton(eraserSlider, context);
		eraserButton.setText(LocaleManager.getString2(context, 143));
		
		// The eraser controls go in row 1, under the brush row, with the same column layout.
		GridLayout.LayoutParams eraserParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0));
		gridLayout.addView(eraserButton, eraserParams);
		GridLayout.LayoutParams eraserSliderParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 1.0f));
		eraserSliderParams.width = 0;
		gridLayout.addView(eraserSlider, eraserSliderParams);
		
		OverflowPopup popup = new OverflowPopup(context);
		popup.setContentView(gridLayout);
		popup.setDismissListener(new OverflowPopup.DismissListener() {
			@Override
			public void onDismiss(OverflowPopup overflow) {
				SettingsStore.getInstance().putInt(getPageKey() + ".BrushSize", getPhotoView().getPixelBrushSize());
				SettingsStore.getInstance().putInt(getPageKey() + ".EraserSize", getPhotoView().getPixelEraserSize());
			}
		});
		
		if (isHostReady()) {
			popup.showBelow(bottomBar);
		} else if (isPanelAtTop()) {
			popup.showAbove(styleButton);
		} else {
			popup.showDropDown(optionButton, 2, 36, 0, 0, true);
		}
	}
	
}
