/*
 * Shows an editable color-curve overlay on the photo and previews the curve as a live filter. The
 * constructor builds the channel, preset and menu buttons into a CellGrid and registers the panel
 * for five photo-view event types. Event 1 attaches the curve controller and sets up the filter to
 * collect a histogram, and applyCurveFilter installs the filter and feeds that histogram back to
 * the controller. Event 11 rebuilds the filter from a returned color map, event 7 enables the
 * right button when the filter has changed, and event 2 detaches and clears the controller. The
 * menu can reset curves, copy one channel to all, or import a levels file.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import java.io.File;
import java.util.ArrayList;

import app.activity.imageoptions.CellGrid;
import app.activity.imageoptions.PresetDialog;
import base.settings.SettingsStore;
import app.editor.CurveController;
import app.editor.ToolEvent;
import base.editor.result.HistogramResult;
import lib.exception.LException;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.filter.ImageFilter;
import app.filter.histogram.CurveFilter;
import app.storage.StorageUtils;
import app.filesaver.Template;

public class ColorCurveFilterPanel extends BaseEditPanel {

	/**
	 * Controls, listeners and photo-view event registrations are all created once, here, rather
	 * than on each event.
	 */
	public ColorCurveFilterPanel(PhotoEditLayout host) {
		super(host);
		buildControls(getContext());
	}

	@Override
	public String getPageKey() {
		return "Filter.Color.Level";
	}

	@Override
	public int getLayoutId() {
		return 4;
	}

	@Override
	public boolean canEdit() {
		// Editing is allowed only while the action is not ready, the inverse of isActionReady().
		return !isActionReady();
	}

	@Override
	public void onLayoutChanged(boolean isLargeLayout) {
		super.onLayoutChanged(isLargeLayout);

		mButtonGroup.arrangeCells(isLargeLayout);
	}

	/**
	 * Maps each button position to a controller channel: button 0 ("RGB") selects channel 3, and
	 * buttons 1 to 3 ("R", "G", "B") select channels 0 to 2. mChannelNames is indexed in parallel,
	 * so both arrays must keep the same length and order.
	 */
	private int[] mChannelOrder = {3, 0, 1, 2};
	private String[] mChannelNames = {"RGB", "R", "G", "B"};
	private Button[] mChannelButtons;
	private ImageButton mPresetButton;
	private ImageButton mMenuButton;

	private CellGrid mButtonGroup;
	private CurveController mCurveController;
	private ImageFilter mCurveFilter;

	private void buildControls(final Context context) {
		// The action runs loadPhoto(null) when triggered.
		setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
			@Override
			public void run() {
				loadPhoto(null);
			}
		});

		mCurveController = new CurveController(getPhotoView());

		// The controller receives five localized titles, independent of the four channel buttons
		// below.
		String[] channelTitles = new String[5];
		channelTitles[0] = LocaleManager.getString2(context, 443);
		channelTitles[1] = LocaleManager.getString2(context, 444);
		channelTitles[2] = LocaleManager.getString2(context, 445);
		channelTitles[3] = LocaleManager.getString2(context, 446);
		channelTitles[4] = LocaleManager.getString2(context, 447);
		mCurveController.setChannelNames(channelTitles);

		// filter

		mCurveFilter = new CurveFilter(context, "LColorCurveFilter", "Color Curve");

		// simple channel buttons

		ColorStateList iconTintColor = LocaleManager.getIconTintColor(context);

		ArrayList<View> colorViews = new ArrayList<View>();
		mChannelButtons = new Button[mChannelOrder.length];
		for (int i = 0; i < mChannelOrder.length; i++) {
			// A final copy of the loop index lets each listener look up its own mChannelOrder slot
			// when clicked.
			final int index = i;
			Button button = createChannelButton(context, mChannelNames[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCurveController.setChannel(mChannelOrder[index]);
					// Selection is refreshed right after the channel changes so the highlighted
					// button follows the controller.
					updateChannelSelection();
				}
			});
			mChannelButtons[i] = button;
			colorViews.add(button);
		}

		// preset button

		mPresetButton = createIconButton(context, R.drawable.ic_preset, iconTintColor);
		mPresetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Presets are stored under "Filter.Color.Level.Values"; the dialog is seeded with
				// the controller's current values, and a chosen preset is pushed back through
				// applyValues.
				PresetDialog presetDialog = new PresetDialog(context, "Filter.Color.Level.Values");
				presetDialog.showPresetDialog(new PresetDialog.PresetSelectListener() {
					@Override
					public void onPresetSelected(SettingsStore.FilterValues values) {
						mCurveController.applyValues(values);
					}
				}, mCurveController.getValues());
			}
		});
		// The grid receives views in this order: the four channel buttons, then preset, then menu.
		colorViews.add(mPresetButton);

		// menu button

		mMenuButton = createIconButton(context, R.drawable.ic_menu, iconTintColor);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionsMenu();
			}
		});
		colorViews.add(mMenuButton);

		// group

		mButtonGroup = new CellGrid(context, colorViews, 1, 2);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		getBottomLayout().addView(mButtonGroup, lp);

		// photo view

		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 7, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 11, this);
	}

	private Button createChannelButton(Context context, String title) {
		Button buttonSingle = ViewUtils.newCompatFrameView(context);
		buttonSingle.setText(title);
		buttonSingle.setSingleLine(true);
		// Horizontal padding is zeroed while vertical padding is kept, so the short titles fit
		// narrow grid cells.
		buttonSingle.setPadding(0, buttonSingle.getPaddingTop(), 0, buttonSingle.getPaddingBottom());
		return buttonSingle;
	}

	private ImageButton createIconButton(Context context, int drawableId, ColorStateList colorStateList) {
		ImageButton imageButton = ViewUtils.newPlainCompatViewH(context);
		imageButton.setImageDrawable(LocaleManager.getTintedDrawable(context, drawableId, colorStateList));
		imageButton.setPadding(0, imageButton.getPaddingTop(), 0, imageButton.getPaddingBottom());
		return imageButton;
	}

	@Override
	public void onEvent(ToolEvent evt) {
		super.onEvent(evt);

		switch (evt.type) {
		case 2:
			// Detaching the overlay before clearing the controller leaves the photo view without a
			// reference to it.
			getPhotoView().setOverlayController(null);
			mCurveController.clear();
			break;

		// Order matters here. The filter is initialized and sized before histogram collection is
		// requested. applyCurveFilter then installs it and reads back "histogram".
		case 1:
			setActionState(true, true);
			setPageTitles(LocaleManager.getString2(getContext(), 442), getPhotoView().getImageInfo().getName());
			getPhotoView().setOverlayController(mCurveController);
			updateChannelSelection();
			setRightButtonEnabled(false);
			mCurveFilter.reset();
			mCurveFilter.setSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
			mCurveFilter.setExtra("initHistogram", true);
			applyCurveFilter();
			break;

		// Only a result with status 0 is used; any other status leaves the current filter as it
		// is. On success the filter is reset, given the color map and reapplied, which also
		// reloads the controller's histogram.
		case 11: {
				HistogramResult result = (HistogramResult) evt.data;
				if (result.getStatus() == 0) {
					mCurveFilter.reset();
					mCurveFilter.setExtra("colorMap", result.getColorMap());
					applyCurveFilter();
				}
			}
			break;

		case 7:
			// The right button is enabled only while the filter reports a change.
			setRightButtonEnabled(mCurveFilter.isChanged());
			break;
		case 5:
			setZoom(evt.value);
			break;
		}
	}

	/**
	 * Installs mCurveFilter on the photo view inside a delayed loading dialog, then hands its
	 * "histogram" extra, cast to long[][], to the controller. If setFilter throws LException, the
	 * histogram is not updated and error dialog 39 is shown instead.
	 */
	private void applyCurveFilter() {
		new LoadingDialog(getContext()).runWithDelay(new Runnable() {
			@Override
			public void run() {
				try {
					getPhotoView().setFilter(mCurveFilter);
					mCurveController.setHistogram((long[][]) mCurveFilter.getExtra("histogram"));
				} catch (LException e) {
					ErrorDialog.show(getContext(), 39, null, e);
				}
			}
		});
	}

	private void showOptionsMenu() {
		final Context context = getContext();
		OverflowPopup overflowMenu = new OverflowPopup(context);
		// Item ids: 0 resets the curves, 1 copies the current channel to all channels, 2 imports a
		// levels file.
		OverflowPopup.MenuItem2[] items = {
				new OverflowPopup.MenuItem2(0, LocaleManager.getString2(context, 448)),
				new OverflowPopup.MenuItem2(1, LocaleManager.getString2(context, 449)),
				new OverflowPopup.MenuItem2(2, LocaleManager.getString2(context, 452)),
		};

		overflowMenu.showItemMenu(items, 1, -1, new OverflowPopup.ItemClickListener() {
			@Override
			public void onItemClick(OverflowPopup popup, int itemId) {
				if (itemId == 0) {
					mCurveController.reset();
				} else if (itemId == 1) {
					mCurveController.applyChannelToAll(mCurveController.getChannel());
				} else if (itemId == 2) {
					// file picker

					final String key = getPageKey() + ".ImportFile.LevelsDir";
					// The last import directory is remembered under a key built from the page key,
					// defaulting to the external storage path.
					String defaultDir = SettingsStore.getInstance().getString(key, StorageUtils.getExternalPath((String) null));

					FilePicker.pickFileOrUri((BaseActivity) getContext(),
							defaultDir, "\\.alv$",
							"application/*",
							getPageKey() + ".LevelsUri",
							new FilePicker.UriCallback() {
								@Override
								public void onResult(Uri uri) {
									// store dir if result was a file

									String filename;
									// Only file-scheme results update the remembered directory,
									// falling back to "/" when the file has no parent; other URIs
									// get their display name from StorageUtils for use in the
									// error message.
									if ("file".equals(uri.getScheme())) {
										String path = uri.getPath();
										File file = new File(path);
										filename = file.getName();
										File dir = file.getParentFile();
										SettingsStore.getInstance().putString(key, dir != null ? dir.getAbsolutePath() : "/");
									} else {
										// get display name for non-file uri

										filename = StorageUtils.getDisplayName(context, uri);
									}

									// import file

									if (!mCurveController.importLevels(getContext(), uri)) {
										// error dialog

										Template template = new Template(LocaleManager.getString2(context, 453));
										// The failure message is a template whose "filename"
										// placeholder is filled with the picked name.
										template.setValue("filename", filename);
										ErrorDialog.show(getContext(), template.render(), null, null);
									}
								}
							});
				}
			}
		});

		// show menu

		if (isHostReady()) {
			// Placement: below the button when the host is ready; otherwise above it when the
			// panel is at the top, or as a drop-down raised by three button heights.
			overflowMenu.showBelow(mMenuButton);
		} else {
			if (isPanelAtTop()) {
				overflowMenu.showAboveAt(mMenuButton, mMenuButton.getWidth(), -mMenuButton.getHeight() * 3);
			} else {
				overflowMenu.showDropDown(mMenuButton, 2, 36, 0, -mMenuButton.getHeight() * 3, true);
			}
		}
	}

	/**
	 * Selects only the button whose mapped channel equals the controller's channel. For example,
	 * channel 3 highlights "RGB"; a channel outside 0 to 3 leaves no button selected.
	 */
	private void updateChannelSelection() {
		int activeChannel = mCurveController.getChannel();

		for (int i = 0; i < mChannelButtons.length; i++) {
			mChannelButtons[i].setSelected(mChannelOrder[i] == activeChannel);
		}
	}
}
