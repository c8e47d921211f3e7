/*
 * Builds the cutout editing panel, which has a bottom bar of six buttons (three mode buttons,
 * invert, undo, redo) and a stacked sub-panel with one options row per mode, and forwards user
 * actions to the photo view's cutout operations. Mode buttons set the view's cutout mode and then
 * call refreshControls, which reads the mode back to pick the visible row, the highlighted button,
 * and the enabled state of undo, redo and apply. onEvent restores persisted settings on event type
 * 1, saves them on type 2 and routes image taps to the magic eraser. Heavy operations run through
 * LoadingDialog.runWithDelay, and settings live in SettingsStore under keys prefixed by
 * getPageKey().
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import com.guru.rummy.R;

import app.activity.imageoptions.CellGrid;
import app.activity.imageoptions.RangeDialog;
import base.settings.SettingsStore;
import app.editor.ToolEvent;
import lib.exception.LException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LSlider;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class CutoutPanel extends BaseEditPanel {

	// Widgets
	private ImageButton[] modeButtons = new ImageButton[3];
	/**
	 * The antialias and trim boxes live in the move row; each click pushes the new value to the
	 * photo view, and event type 2 persists it.
	 */
	private CheckBox antialiasCheck;
	private CheckBox trimCheck;
	/**
	 * Alias of the slider built in the magic eraser block; onEvent writes restored tolerance into
	 * it and reads it back when saving.
	 */
	private LSlider toleranceSlider;
	/**
	 * Opens the RangeDialog; its selected state mirrors isToleranceActive in refreshControls.
	 */
	private Button toleranceButton;
	private ImageButton plusButton;
	private ImageButton minusButton;
	private ImageButton styleButton;

	private ImageButton invertButton;
	private ImageButton undoButton;
	private ImageButton redoButton;

	/**
	 * Holds the three option rows stacked on top of each other; refreshControls makes exactly the
	 * row for the current mode visible.
	 */
	private FrameLayout subPanel;
	/**
	 * Re-arranged in onLayoutChanged, so it must exist before any layout pass, which buildUi
	 * guarantees from the constructor.
	 */
	private CellGrid modeBar;
	
	// State: cutout mode used by the brush button (2 = plus, 3 = minus)
	private int brushMode = 2;
	/**
	 * Makes the magic eraser hint fire only once per panel opening; event type 1 resets it.
	 */
	private boolean hintShown = false;
	
	/**
	 * The whole UI is built during construction, so getPhotoView and the bottom layouts must
	 * already be usable once super returns.
	 */
	public CutoutPanel(PhotoEditLayout context) {
		super(context);
		buildUi(getContext());
	}

	@Override
	public String getPageKey() {
		return "Cutout";
	}

	@Override
	public int getLayoutId() {
		return 64;
	}

	@Override
	public boolean canEdit() {
		// Editing is allowed only while isActionReady() is false.
		return !isActionReady();
	}

	/**
	 * Triggered by event type 16 with value 1; an LException from the view is shown in an
	 * ErrorDialog instead of propagating.
	 */
	private void processCutout() {
		new LoadingDialog(getContext()).runWithDelay(new Runnable() {
			@Override
			public void run() {
				try {
					getPhotoView().processCutout();
				} catch (LException e) {
					ErrorDialog.show(getContext(), 39, null, e);
				}
			}
		});
	}

	/**
	 * Same LoadingDialog and error handling pattern as processCutout, run from the invert button.
	 */
	private void invertCutout() {
		new LoadingDialog(getContext()).runWithDelay(new Runnable() {
			@Override
			public void run() {
				try {
					getPhotoView().invertCutout();
				} catch (LException e) {
					ErrorDialog.show(getContext(), 39, null, e);
				}
			}
		});
	}

	//--------------------------------------------------------
	//  Layout
	//--------------------------------------------------------
	@Override
	public void onLayoutChanged(boolean updateMessage) {
		super.onLayoutChanged(updateMessage);
		// The grid lays its cells out again after the base class has handled the change.
		modeBar.arrangeCells(updateMessage);
	}
	
	//--------------------------------------------------------
	//  UI Views
	//--------------------------------------------------------
	private void buildUi(final Context context) {
		// The apply action's runnable calls loadPhoto(null); its enabled state is driven by
		// canApplyCutout in refreshControls.
		setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49),
			new Runnable() {
				@Override
				public void run() {
					loadPhoto(null);
				}
			});

		ColorStateList colors = LocaleManager.getIconTintColor(context);
		
		subPanel = new FrameLayout(context);
		// The option rows go into the photo bottom layout, while the mode bar is added to
		// getBottomLayout further down.
		getPhotoBottomLayout().addView(subPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Move
		{
			final ImageButton buttonMove = ViewUtils.newPlainCompatViewH(context);
			buttonMove.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_move, colors));
			buttonMove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPhotoView().setCutoutMode(4);
					refreshControls();
				}
			});
			modeButtons[0] = buttonMove;

			LinearLayout moveLayout = new LinearLayout(context);
			moveLayout.setOrientation(LinearLayout.HORIZONTAL);
			moveLayout.setGravity(Gravity.CENTER_VERTICAL);
			// Rows start INVISIBLE rather than GONE, so the FrameLayout still measures all three
			// and its height does not jump when the mode changes.
			moveLayout.setVisibility(View.INVISIBLE);
			// Added first, so this row is child 0 of subPanel and pairs with modeButtons[0].
			subPanel.addView(moveLayout);
			
			// One weighted params object is shared by the three Space views, giving equal gaps
			// around the two check boxes.
			LinearLayout.LayoutParams weightParams =  new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

			moveLayout.addView(new Space(context), weightParams);
			
			antialiasCheck = ViewUtils.newStartCenteredView(context);
			antialiasCheck.setText(LocaleManager.getString2(context, 138));
			antialiasCheck.setSingleLine(true);
			antialiasCheck.setChecked(getPhotoView().getCutoutAntialias());
			antialiasCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes true as the second argument, whereas restoring settings in onEvent
					// passes false.
					getPhotoView().setCutoutAntialias(antialiasCheck.isChecked(), true);
				}
			});
			moveLayout.addView(antialiasCheck);
			moveLayout.addView(new Space(context), weightParams);
			
			trimCheck = ViewUtils.newStartCenteredView(context);
			trimCheck.setText(LocaleManager.getString2(context, 139));
			trimCheck.setSingleLine(true);
			trimCheck.setChecked(getPhotoView().getCutoutTrim());
			trimCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPhotoView().setCutoutTrim(trimCheck.isChecked(), true);
				}
			});
			moveLayout.addView(trimCheck);
			moveLayout.addView(new Space(context), weightParams);
		}
		
		// Magic Eraser
		{
			final ImageButton magicEraserButton = ViewUtils.newPlainCompatViewH(context);
			magicEraserButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_magic_eraser, colors));
			magicEraserButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPhotoView().setCutoutMode(1);
					refreshControls();
					
					// Only the first switch to the magic eraser after the panel opens dispatches
					// the hint.
					if (!hintShown) {
						hintShown = true;
						ResultDispatcher.dispatchResult(
							getContext(), 559, false);
					}
				}
			});
			modeButtons[1] = magicEraserButton;

			LinearLayout eraserLayout = new LinearLayout(context);
			eraserLayout.setOrientation(LinearLayout.HORIZONTAL);
			eraserLayout.setGravity(Gravity.CENTER_VERTICAL);
			eraserLayout.setVisibility(View.INVISIBLE);
			subPanel.addView(eraserLayout);
			
			// Caps the tolerance button at 120 dp converted to pixels so a long label cannot crowd
			// out the slider.
			final int maxWidth = LocaleManager.dpToPx(context, 120);
			final String title = LocaleManager.getString2(context, 154);

			toleranceButton = ViewUtils.newCompatFrameView(context);
			toleranceButton.setText(title);
			toleranceButton.setMaxWidth(maxWidth);
			eraserLayout.addView(toleranceButton, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			final LSlider tolerance = new LSlider(context);
			// The RangeDialog reads its min and max from this slider, so changing the range here
			// changes both.
			tolerance.setRange(1, 100);
			tolerance.setProgress(getPhotoView().getCutoutTolerance());
			// The view is updated only when a drag ends, not on every tick, so moving the thumb
			// does not re-run the tolerance setting repeatedly.
			tolerance.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
				@Override
				public String formatValue(int tick) {
					return null;
				}
				
				@Override
				public void onStartTrackingTouch(LSlider controller) {
				}

				@Override
				public void onStopTrackingTouch(LSlider controller) {
					getPhotoView().setCutoutTolerance(controller.getProgress(), true);
				}
				
				@Override
				public void onProgressChanged(LSlider controller, int tick, boolean fromUser) {
				}
			});
			eraserLayout.addView(tolerance, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			toleranceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The range source reads and writes the slider directly; the runnable then
					// pushes the slider's value to the photo view.
					RangeDialog.showRangeDialog(context, title,
						new RangeDialog.RangeSource() {
							@Override
							public int getMax() {
								return tolerance.getMax();
							}

							@Override
							public int getMin() {
								return tolerance.getMin();
							}

							@Override
							public String formatValue(int v) {
								return null;
							}

							@Override
							public int getDefaultValue() {
								// Matches the default of 50 used when restoring the tolerance in
								// onEvent.
								return 50;
							}

							@Override
							public int getValue() {
								return tolerance.getProgress();
							}

							@Override
							public void setValue(int v) {
								tolerance.setProgress(v);
							}
						},
						new Runnable() {
							@Override
							public void run() {
								getPhotoView().setCutoutTolerance(tolerance.getProgress(), true);
							}
						});
				}
			});
			toleranceSlider = tolerance;
		}
	
		// Manual Selection
		{
			final ImageButton buttonBrush = ViewUtils.newPlainCompatViewH(context);
			buttonBrush.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_brush, colors));
			buttonBrush.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// brushMode remembers the last plus or minus choice, so reselecting the brush
					// tab returns to it.
					getPhotoView().setCutoutMode(brushMode);
					refreshControls();
				}
			});
			modeButtons[2] = buttonBrush;

			LinearLayout brushLayout = new LinearLayout(context);
			brushLayout.setOrientation(LinearLayout.HORIZONTAL);
			brushLayout.setGravity(Gravity.CENTER_VERTICAL);
			brushLayout.setVisibility(View.INVISIBLE);
			subPanel.addView(brushLayout);
			
			final ImageButton plusButton_ = ViewUtils.newPlainCompatViewH(context);
			plusButton_.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, colors));
			plusButton_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored before setting the mode so the brush tab button reuses plus mode
					// later.
					brushMode = 2;
					getPhotoView().setCutoutMode(brushMode);
					refreshControls();
				}
			});
			plusButton = plusButton_;

			final ImageButton minusButton_ = ViewUtils.newPlainCompatViewH(context);
			minusButton_.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_minus, colors));
			minusButton_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					brushMode = 3;
					getPhotoView().setCutoutMode(brushMode);
					refreshControls();
				}
			});
			minusButton = minusButton_;

			final ImageButton buttonSyle = ViewUtils.newPlainCompatViewH(context);
			buttonSyle.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, colors));
			buttonSyle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int brushIndex = getPhotoView().getCutoutMode();
					// Picks which of the two settings the dialog starts on: mode 3 gives index 1
					// (minus), any other mode gives 0, e.g. mode 2 gives 0.
					brushIndex = brushIndex == 3 ? 1 : 0;
					
					// The listener reads the size fields of these same objects, so whatever values
					// they hold when a handle is selected are applied and saved.
					final BrushDialog.BrushSettings brushPlusParams = new BrushDialog.BrushSettings(
						getPhotoView().getCutoutPlusBrushSize(), -1, -1, 141);
					final BrushDialog.BrushSettings brushMinusParams = new BrushDialog.BrushSettings(
						getPhotoView().getCutoutMinusBrushSize(), -1, -1, 143);

					new BrushDialog(
						context,
						getPhotoView().getScale(),
						new BrushDialog.BrushSettings[] { brushPlusParams, brushMinusParams },
						brushIndex,
						getPhotoView().getBrushHandle(),
						new BrushDialog.OnHandleSelectedListener() {
							@Override
							public void onHandleSelected(int handleId) {
								// Sizes and handle state are saved under BrushSize, EraserSize and
								// BrushHandle, the keys read back on event type 1; postInvalidate
								// then redraws the view.
								getPhotoView().setCutoutPlusBrushSize(brushPlusParams.size);
								SettingsStore.getInstance().putInt(getPageKey() + ".BrushSize", brushPlusParams.size);

								getPhotoView().setCutoutMinusBrushSize(brushMinusParams.size);
								SettingsStore.getInstance().putInt(getPageKey() + ".EraserSize", brushMinusParams.size);

								getPhotoView().getBrushHandle().selectHandle(handleId);
								SettingsStore.getInstance().putString(getPageKey() + ".BrushHandle", getPhotoView().getBrushHandle().getHandleState());
								getPhotoView().postInvalidate();
							}
						});
				}
			});
			styleButton = buttonSyle;

			// Three buttons of weight 1 plus a Space of weight 3 means the buttons together take
			// half the row width.
			brushLayout.addView(plusButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			brushLayout.addView(minusButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			brushLayout.addView(styleButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			brushLayout.addView(new Space(context), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
		}
		
		// Invert
		{
			invertButton = ViewUtils.newPlainCompatViewH(context);
			invertButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_invert, colors));
			invertButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invertCutout();
				}
			});
		}
		
		// Undo
		{
			undoButton = ViewUtils.newPlainCompatViewH(context);
			undoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, colors));
			undoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Undo and redo run inside a LoadingDialog like the other cutout operations.
					new LoadingDialog(context).runWithDelay(new Runnable() {
						@Override
						public void run() {
							getPhotoView().undoCutout();
						}
					});
				}
			});
		}
		
		// Redo
		{
			redoButton = ViewUtils.newPlainCompatViewH(context);
			redoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, colors));
			redoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new LoadingDialog(context).runWithDelay(new Runnable() {
						@Override
						public void run() {
							getPhotoView().redoCutout();
						}
					});
				}
			});
		}
		
		// The grid order puts the three mode buttons first, followed by invert, undo and redo.
		modeBar = new CellGrid(
			context,
			new View[] {
				modeButtons[0],
				modeButtons[1],
				modeButtons[2],
				invertButton,
				undoButton,
				redoButton,
			},
			1, 2);
		getBottomLayout().addView(modeBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Events handled in onEvent
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
		// Registers the event types that onEvent's switch handles, all under this panel's page key
		// and layout id.
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 22, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 16, this);
	}

	//--------------------------------------------------------
	//  States
	//--------------------------------------------------------
	// Cutout modes: 1 = magic eraser, 2 = plus brush, 3 = minus brush, other = move
	private void refreshControls() {
		// Maps mode to row index: 4 gives 0, 1 gives 1, 2 and 3 give 2, and any other value keeps
		// 0, the move row. For example, mode 3 selects the brush button, shows the brush row and
		// selects minus rather than plus.
		int mode = getPhotoView().getCutoutMode();
		int index = 0;
		if (mode == 4) {
			index = 0;
		} else if (mode == 1) {
			index = 1;
		} else if (mode == 2) {
			index = 2;
			// Plus and minus selection is updated only in modes 2 and 3, so it keeps its last
			// state while another row is shown.
			plusButton.setSelected(true);
			minusButton.setSelected(false);
		} else if (mode == 3) {
			index = 2;
			plusButton.setSelected(false);
			minusButton.setSelected(true);

		}
		// Assumes subPanel has at least as many children as modeButtons, in the same order.
		for (int i = 0; i < modeButtons.length; ++i) {
			modeButtons[i].setSelected(i == index);
			subPanel.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}

		// Undo and redo are enabled only when the view reports a count above zero.
		undoButton.setEnabled(getPhotoView().getCutoutUndoCount() > 0);
		redoButton.setEnabled(getPhotoView().getCutoutRedoCount() > 0);
		toleranceButton.setSelected(getPhotoView().isToleranceActive());
		setRightButtonEnabled(getPhotoView().canApplyCutout());
	}

	/**
	 * Coordinates are final so the delayed runnable can capture them; failures are reported the
	 * same way as in processCutout.
	 */
	private void clickCutoutAt(final int x, final int y) {
		new LoadingDialog(getContext()).runWithDelay(new Runnable() {
			@Override
			public void run() {
				try {
					getPhotoView().clickAt(x, y);
				} catch (LException e) {
					ErrorDialog.show(getContext(), 39, null, e);
				}
			}
		});
	}

	//--------------------------------------------------------
	//  Events
	//--------------------------------------------------------
	@Override
	public void onEvent(ToolEvent event) {
		// The base class sees every event before this panel's handling.
		super.onEvent(event);
		
		// Cases that break (1 and 4) fall through to refreshControls at the end; cases that return
		// skip it.
		switch (event.type) {
		case 1:
			// Panel opened: restore the saved settings
			setActionState(true, true);
			setPageTitles(LocaleManager.getString2(getContext(), 558), getPhotoView().getImageInfo().getName());
			// Every opening starts in move mode, whatever mode was last used.
			getPhotoView().setCutoutMode(4);
			
			final int tolerance = SettingsStore.getInstance().getInt(getPageKey() + ".MagicEraser.Tolerance", 50);
			final boolean antialias = SettingsStore.getInstance().getBoolean(getPageKey() + ".Antialias", true);
			final boolean trim = SettingsStore.getInstance().getBoolean(getPageKey() + ".Trim", true);
			// The plus brush defaults to 20 dp in pixels, and the minus brush falls back to the
			// plus size when no eraser size was saved.
			final int plusBrushSize = SettingsStore.getInstance().getInt(getPageKey() + ".BrushSize", LocaleManager.dpToPx(getContext(), 20));
			final int minusBrushSize = SettingsStore.getInstance().getInt(getPageKey() + ".EraserSize", plusBrushSize);
			final String brushHandle = SettingsStore.getInstance().getString(getPageKey() + ".BrushHandle", "");

			// Restored values are passed with false as the second argument, unlike user clicks,
			// which pass true.
			getPhotoView().setCutoutTolerance(tolerance, false);
			getPhotoView().setCutoutAntialias(antialias, false);
			getPhotoView().setCutoutTrim(trim, false);
			getPhotoView().setCutoutPlusBrushSize(plusBrushSize);
			getPhotoView().setCutoutMinusBrushSize(minusBrushSize);
			getPhotoView().getBrushHandle().setHandleState(brushHandle);

			// The widgets were initialised from the view at construction, so they are synced again
			// here with the restored values.
			toleranceSlider.setProgress(tolerance);			
			antialiasCheck.setChecked(antialias);
			trimCheck.setChecked(trim);
			
			hintShown = false;
			break;
			
		case 22:
			// Tap on the image: apply the magic eraser there
			int[] p = (int[])event.data;
			// Taps are acted on only in mode 1, the magic eraser.
			if (getPhotoView().getCutoutMode() == 1) {
				int width = getPhotoView().getBitmapWidth();
				int height = getPhotoView().getBitmapHeight();
				// Rejects points outside the bitmap, e.g. with width 800, x = 799 is accepted and
				// x = 800 is dropped.
				if (p[0] >= 0 && p[0] < width && p[1] >= 0 && p[1] < height) {
					clickCutoutAt(p[0], p[1]);
				}
			}
			return;
			
		// Does nothing itself except break, so it only refreshes the controls.
		case 4:
			break;
			
		// Brush sizes and handle are not saved here; they are persisted when a handle is selected
		// in the brush dialog.
		case 2:
			// Save the current settings
			SettingsStore.getInstance().putInt(
				getPageKey() + ".MagicEraser.Tolerance",
				toleranceSlider.getProgress());
			SettingsStore.getInstance().putBoolean(
				getPageKey() + ".Antialias",
				antialiasCheck.isChecked());
			SettingsStore.getInstance().putBoolean(
				getPageKey() + ".Trim",
				trimCheck.isChecked());
			return;
			
		case 5:
			// Passes the event's value straight to setZoom.
			setZoom(event.value);
			return;

		case 16:
			// A value of 1 runs the cutout; any other value only refreshes the controls.
			if (event.value == 1) {
				processCutout();
			} else {
				refreshControls();
			}
			return;

		default:
			return;
		}
		// Reached only from the cases that break, 1 and 4.
		refreshControls();
	}
}
