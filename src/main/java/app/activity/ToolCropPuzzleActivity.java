/*
 * Lets the user pick one image, crop it in a PuzzleCropView, and save the result. A button row
 * holds picker buttons, a mode button whose label follows the crop view's mode, and a save button.
 * Picker results come back through onActivityResult under request code 5000 and go to
 * cropView.loadImage. The crop view reports through onLoaded, which sets whether saving is
 * enabled, and that same enabled state decides whether leaving asks for confirmation.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import java.util.List;

import app.activity.imageoptions.AlertDialogs;
import app.storage.FeatureFlags;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.ads.AdBannerView;

public class ToolCropPuzzleActivity extends BaseActivity implements PuzzleCropView.ImageLoadListener {
	/**
	 * Package-private so ModeButtonListener and ModeTextUpdater can open its settings and read its
	 * mode text.
	 */
	PuzzleCropView cropView;
	private LinearLayout buttonRow;
	private ImageButton saveButton;
	private AdBannerView adBanner;

	@Override
	public List<MenuEntry> getMenuItems() {
		return NavMenu.getNavigationItems(this);
	}

	@Override
	public boolean onMenuItemSelected(int id) {
		return NavMenu.onNavigationItemClick(this, id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 5000 matches the request code that every picker button in onCreate uses.
		Uri uri = ImagePickerLauncher.getPickedUri(5000,
				requestCode, resultCode, data, "Tool.CropPuzzle");
		if(uri != null) {
			cropView.loadImage(uri);
		}
	}

	private boolean confirmExit() {
		// The save button is enabled only after a successful load, so it doubles as the loaded
		// flag. When it is enabled, a dialog whose action finishes the activity is shown, and true
		// stops the back press.
		final boolean saveButtonEnabled = saveButton.isEnabled();
		if(saveButtonEnabled) {
			AlertDialogs.showMenuDialog(this,
					LocaleManager.getString2(this, 266),
					false, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, "Tool.CropPuzzle");
		}
		return saveButtonEnabled;
	}
	
	@Override
	public void onBackPressed() {
		if(confirmExit()) {
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout bodyView = createBaseLayout();
		setTitleText(LocaleManager.getString2(this, 266));

		cropView = new PuzzleCropView(this, this);
		// The crop view's pixel limit is an eighth of the memory budget, for example 100000000 for
		// a budget of 800000000.
		cropView.setMaxPixels(MemoryLimits.getMemoryBudget(this) / 8l);
		bodyView.addView(cropView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		buttonRow = new LinearLayout(this);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		bodyView.addView(buttonRow);
		// Zero width with weight 1 gives every button in the row an equal share of its width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		{
			ImageButton button = ViewUtils.newPlainCompatViewH(this);
			button.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_gallery));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Scoped storage uses the URI picker, otherwise the system picker.
					if (FeatureFlags.scopedStorage) {
						ImagePickerLauncher.startOpenUriPicker(ToolCropPuzzleActivity.this, 5000,
								false, "CROP_PUZZLE_GET_PHOTO", "Tool.CropPuzzle");
					} else {
						ImagePickerLauncher.startSystemPicker(ToolCropPuzzleActivity.this, 5000,
								false, "CROP_PUZZLE_GET_PHOTO", "Tool.CropPuzzle");
					}
				}
			});
			buttonRow.addView(button, lp);
		}
		// Second button: the picker chooser under scoped storage, otherwise the file browser.
		if (FeatureFlags.scopedStorage) {
			ImageButton button = ViewUtils.newPlainCompatViewH(this);
			button.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_gallery_apps));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImagePickerLauncher.showPickerChooser(ToolCropPuzzleActivity.this, 5000, false,
							"CROP_PUZZLE_GET_PHOTO", "Tool.CropPuzzle");
				}
			});
			buttonRow.addView(button, lp);
		} else {
			ImageButton button = ViewUtils.newPlainCompatViewH(this);
			button.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_file_browser));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImagePickerLauncher.startFileBrowser(ToolCropPuzzleActivity.this, 5000, false,
							"CROP_PUZZLE_GET_PHOTO", "Tool.CropPuzzle");
				}
			});
			buttonRow.addView(button, lp);
		}
		{
			Button button = ViewUtils.newCompatFrameView(this);
			button.setSingleLine(true);
			// The listener opens the crop view's settings with an updater that rewrites this
			// label; the initial label is set here from the current mode.
			button.setOnClickListener(new ModeButtonListener(this, button));
			button.setText(cropView.getModeText());
			buttonRow.addView(button, lp);
		}
		{
			saveButton = ViewUtils.newPlainCompatViewH(this);
			saveButton.setImageDrawable(LocaleManager.getActionIconDrawable(this, R.drawable.ic_save));
			// Stays disabled until onLoaded reports a successful load.
			saveButton.setEnabled(false);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cropView.showSaveDialog();
				}
			});
			buttonRow.addView(saveButton, lp);
		}
		adBanner = new AdBannerView(this);
		bodyView.addView(adBanner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onDestroy() {
		// Drops the crop view's bitmap before the banner and the activity are torn down.
		cropView.clearBitmap();
		adBanner.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		adBanner.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyFullScreen(AppSettings.isStatusBarShown());
		adBanner.updateVisibility();
	}

	@Override
	public void onLoaded(boolean success) {
		saveButton.setEnabled(success);
	}
}
