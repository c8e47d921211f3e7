/*
 * Builds a tabbed save dialog with one page per output format (JPEG, PNG, GIF, WebP, PDF and a
 * print page), each offering a grid of export actions. refresh() decides whether the current
 * bitmap has alpha, scanning its pixels behind a loading dialog when needed, then rebuildUi()
 * builds every page. Each page builder reads its saved settings and registers a Runnable in
 * saveActions that writes them back. buildFormatGrid() lays the actions out three to a row and, on
 * a tap, passes the page's quality, background, EXIF and extra options to the chosen
 * ImageExporter. Closing the dialog stores the chosen tab and runs every registered Runnable.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.activity.imageoptions.ImageOptionsView;
import app.activity.imageoptions.ImageQualityView;
import app.activity.imageoptions.PaperSizeRow;
import app.editor.ImageInfo;
import base.settings.SettingsStore;
import app.metadata.DimensionValue;
import app.metadata.ExifManager;
import app.res.LocaleManager;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LTabBar;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ScaleModeButton;
import lib.ui.widget.ViewUtils;

public class SaveOptionsView {
	private final Context context;
	/**
	 * Supplies the bitmap, its settings and title to the pages and to every export callback, and
	 * receives edits, output names and density back from them.
	 */
	private final ImageSource imageSource;
	/**
	 * Chooses whether the JPEG, PDF and GIF pages get an ImageOptionsView for picking a background
	 * colour; refresh() must set it before rebuildUi() runs.
	 */
	private boolean hasAlphaChannel;
	/**
	 * Source path of the last bitmap whose alpha was checked; while it matches, refresh() reuses
	 * pendingAlphaChannel and skips the pixel scan.
	 */
	private String lastSourceKey;
	/**
	 * Cached alpha answer for lastSourceKey, written once the pixel scan path finishes or
	 * immediately when the bitmap reports no alpha.
	 */
	private boolean pendingAlphaChannel;
	/**
	 * Filled by the page builders during rebuildUi() and drained when the dialog is dismissed, so
	 * each entry belongs to the dialog currently shown.
	 */
	private final ArrayList<Runnable> saveActions = new ArrayList<Runnable>();
	
	/**
	 * Callbacks through which the dialog reads the image and hands export results back to its
	 * owner.
	 */
	public interface ImageSource {
		Bitmap getBitmap();
		String getSourcePath();
		ImageInfo getSettings();
		String getTitle();
		boolean isFormatAllowed();
		boolean isEditable();
		void applyEdit(PhotoInfo edit);
		void setOutputName(String name);
		void setDensity(DimensionValue density);
	}
	
	public SaveOptionsView(Context context, ImageSource imageSource) {
		this.context = context;
		this.imageSource = imageSource;
	}

	/**
	 * The PNG page has no quality or option views, so a tap passes quality 0 and the default
	 * background colour. Overwrite only appears when the source format is allowed and is already
	 * PNG.
	 */
	private View createPngPage(final MessageDialog dialog, int pagePadding) {
		View actions = buildFormatGrid(new ImageExporter[]{
				new SaveShareItem(context),
				new SaveAsDialog(context),
				new SaveStorageAction(context),
				new SaveOverwriteTask(context)
			}, new boolean[]{
				true,
				true,
				AppSettings.isSafEnabled(),
				imageSource.isFormatAllowed() && imageSource.getSettings().getFormat() == LBitmapCodec.ImageFormat.PNG
			}, null, LBitmapCodec.ImageFormat.PNG, null, null, null, null, dialog);
		actions.setPadding(pagePadding, pagePadding, pagePadding, pagePadding);
		ScrollView scroll = new ScrollView(context);
		scroll.setScrollbarFadingEnabled(false);
		scroll.addView(actions);
		return scroll;
	}
	
	/**
	 * Builds a WebP page: a quality slider, whose value is saved to settings when the dialog
	 * closes, above the same four actions as PNG.
	 */
	private View createWebPPage(MessageDialog dialog, int pagePadding) {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(pagePadding, pagePadding, pagePadding, pagePadding);
		
		int quality = SettingsStore.getInstance().getInt("Home.Save.WebP.Quality", 100);
		
		// Unlike JPEG and PDF, no extras map is shared here, so a tap passes null extras to the
		// action.
		final ImageQualityView qualityView = new ImageQualityView(context, ImageFormat.WEBP, false, false, null);
		qualityView.setQuality(quality);
		qualityView.setDefaultQuality(100);
		qualityView.setPadding(0, 0, 0, pagePadding);
		container.addView(qualityView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		saveActions.add(new Runnable() {
			public void run() {
				SettingsStore.getInstance().putInt("Home.Save.WebP.Quality", qualityView.getQuality());
			}
		});
		
		View actions = buildFormatGrid(new ImageExporter[] {
				new SaveShareItem(context),
				new SaveAsDialog(context),
				new SaveStorageAction(context),
				new SaveOverwriteTask(context)
			}, new boolean[]{
				true,
				true,
				AppSettings.isSafEnabled(),
				imageSource.isFormatAllowed() && imageSource.getSettings().getFormat() == ImageFormat.WEBP
			}, null, ImageFormat.WEBP, qualityView, null, null, null, dialog);
		container.addView(actions);
		
		ScrollView scroll = new ScrollView(context);
		scroll.setScrollbarFadingEnabled(false);
		scroll.addView(container);
		return scroll;
	}

	/**
	 * Builds the JPEG page: a quality slider, an EXIF settings row, six actions and, when the
	 * image has alpha, a background option view at the bottom. One extras map is shared by the
	 * quality view and the grid, so values the quality view writes into it reach the action on a
	 * tap.
	 */
	private View createJpegPage(MessageDialog dialog, int pagePadding) {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(pagePadding, pagePadding, pagePadding, pagePadding);

		LinearLayout.LayoutParams matchWrap = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams matchHalf = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);

		LinearLayout topSection = new LinearLayout(context);
		topSection.setOrientation(LinearLayout.VERTICAL);
		topSection.setPadding(0, 0, 0, pagePadding);
		container.addView(topSection, matchWrap);
		
		final HashMap<String, Object> extras = new HashMap<String, Object>();

		int quality = SettingsStore.getInstance().getInt("Home.Save.JpegQuality", 95);
		final ImageQualityView qualityView = new ImageQualityView(context, ImageFormat.JPEG, true, true, extras);
		qualityView.setQuality(quality);
		qualityView.setDefaultQuality(95);
		qualityView.setPadding(0, 0, 0, pagePadding);
		topSection.addView(qualityView, matchWrap);
		
		LinearLayout exifSection = new LinearLayout(context);
		exifSection.setOrientation(LinearLayout.HORIZONTAL);
		exifSection.setGravity(Gravity.CENTER_VERTICAL);
		topSection.addView(exifSection, matchWrap);
		
		final ExifSaveOptions exifOptions = new ExifSaveOptions();
		final ExifManager exifManager = imageSource.getSettings().getExif();
		// The output density is recorded in exifOptions so a tap passes it through
		// activeDensity().
		exifOptions.addDensity(exifManager.getOutputDensity());

		// With EXIF data present, the stored mode is used and EXIF is embedded. Otherwise mode is
		// forced to 4 and embedExif is false. Nothing stored yet means preserve (parseMode reads
		// an empty string as remove).
		if (imageSource.getSettings().getExif().hasExifData()) {
			exifOptions.mode = ExifManager.parseMode(
					SettingsStore.getInstance().getString("Home.Save.ExifMode", "preserve"));
			exifOptions.embedExif = true;
			
			View metaView = XmpOptionsPanel.createSettingRow((BaseActivity)context, 1, false, exifManager.getTagSettings(), exifOptions);
			exifSection.addView(metaView, matchHalf);
		} else {
			exifOptions.mode = 4;
			exifOptions.embedExif = false;
			
			View metaView = XmpOptionsPanel.createSettingRow((BaseActivity)context, 0, false, exifManager.getTagSettings(), exifOptions);
			exifSection.addView(metaView, matchHalf);
		}
		
		// Runs on dismiss; saveSettings() writes the mode only while embedExif is true, so the
		// forced mode 4 of the no-EXIF branch is never stored.
		saveActions.add(new Runnable() {
			public void run() {
				SettingsStore.getInstance().putInt("Home.Save.JpegQuality", qualityView.getQuality());
				exifOptions.saveSettings();
			}
		});
		
		// Built only for images with alpha; it is registered to notify qualityView when its
		// background option changes.
		final ImageOptionsView optionsView = hasAlphaChannel ? new ImageOptionsView(context, ImageFormat.JPEG) : null;
		if (optionsView != null)
			optionsView.setOnImageBackgroundOptionChangedListener(qualityView);

		// Estimates the encoded JPEG size for a given quality using the current subsampling and
		// background colour; an LException gives -1.
		qualityView.setSizeCalculator(new ImageQualityView.SizeCalculator() {
			public int calculateSize(int quality) {
				try {
					// Same fallback background colour that buildFormatGrid uses when no option
					// view exists.
					int bgColor = -0x1000000;
					if (optionsView != null)
						bgColor = optionsView.getImageBackgroundColor();
					return LBitmapCodec.calculateJpegSize(imageSource.getBitmap(),
						quality, qualityView.getSubsampling(), bgColor);
				} catch (LException e) {
					e.printStackTrace();
				}
				return -1;
			}
		});
		
		View actionGrid = buildFormatGrid(new ImageExporter[] {
				new SaveGalleryTask(context),
				new SaveShareItem(context),
				new SaveWallpaperAction(context),
				new SaveAsDialog(context),
				new SaveStorageAction(context),				
				new SaveOverwriteTask(context),
			}, new boolean[] {
				true,
				true,
				true,
				true,
				AppSettings.isSafEnabled(),
				imageSource.isFormatAllowed() && imageSource.getSettings().getFormat() == ImageFormat.JPEG
			}, null, ImageFormat.JPEG, qualityView, optionsView, exifOptions, extras, dialog);
		container.addView(actionGrid);
		
		// Added after the action grid so the background options sit below the buttons.
		if (optionsView != null) {
			matchWrap = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			matchWrap.topMargin = pagePadding;
			container.addView(optionsView, matchWrap);
		}
		
		ScrollView scroll = new ScrollView(context);
		scroll.setScrollbarFadingEnabled(false);
		scroll.addView(container);
		return scroll;
	}
	
	/**
	 * Builds the PDF page: a quality slider and a paper size row that both share one extras map
	 * with the grid, then the actions and, for images with alpha, the background options. Both the
	 * quality and the paper size are saved on dismiss.
	 */
	private View createPdfPage(MessageDialog dialog, int pagePadding) {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(pagePadding, pagePadding, pagePadding, pagePadding);
		
		final HashMap<String, Object> extras = new HashMap<String, Object>();
		
		int quality = SettingsStore.getInstance().getInt("Home.Save.PDF.Quality", 95);
		final ImageQualityView qualityView = new ImageQualityView(context, ImageFormat.PDF, false, true, extras);
		qualityView.setQuality(quality);
		qualityView.setDefaultQuality(95);
		qualityView.setPadding(0, 0, 0, pagePadding);
		container.addView(qualityView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Reads and writes its own settings under keys that begin with the given prefix and puts
		// its choice into extras.
		final PaperSizeRow paperSizeRow = new PaperSizeRow(context, "Home.Save.PDF.", extras);
		container.addView(paperSizeRow);
		
		saveActions.add(new Runnable() {
			public void run() {
				SettingsStore.getInstance().putInt("Home.Save.PDF.Quality", qualityView.getQuality());
				paperSizeRow.saveSettings();
			}
		});
		
		final ImageOptionsView optionsView =
			hasAlphaChannel ? new ImageOptionsView(context, ImageFormat.PDF) : null;
		
		View actionGrid = buildFormatGrid(new ImageExporter[]{
			new SaveShareItem(context),
			new SaveAsDialog(context),
			new SaveStorageAction(context),
			new SaveOverwriteTask(context)
		}, new boolean[]{
			true,
			true,
			AppSettings.isSafEnabled(),
			imageSource.isFormatAllowed() && imageSource.getSettings().getFormat() == LBitmapCodec.ImageFormat.PDF
		}, null, LBitmapCodec.ImageFormat.PDF, qualityView, optionsView, null, extras, dialog);
		container.addView(actionGrid);
		
		// A weight-1 zero-height spacer plus setFillViewport(true) on the ScrollView pushes the
		// option view to the bottom when the page is shorter than the dialog.
		if (optionsView != null) {
			View spacer = new Space(context);
			container.addView(spacer, new LayoutParams(1, 0, 1));
	
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = pagePadding;
			container.addView(optionsView, lp);
		}

		ScrollView scroll = new ScrollView(context);
		scroll.setScrollbarFadingEnabled(false);
		scroll.setFillViewport(true);
		scroll.addView(container);
		return scroll;
	}
	
	/**
	 * Lays out one clickable cell per visible action, three slots per row, and wires each cell to
	 * configure and run its exporter. visibility and customViews are indexed in step with actions,
	 * and a custom view sits to the right of its action's cell, filling two slots. Example with
	 * four visible actions: row one holds three cells and is closed; row two holds one cell and is
	 * padded with a Space of weight 2.
	 */
	private View buildFormatGrid(
		ImageExporter[] actions, boolean[] visibility, View customViews[], ImageFormat format,
		ImageQualityView qualityView, ImageOptionsView optionsView, ExifSaveOptions exifOptions,
		HashMap<String, Object> extras, final MessageDialog dialog)
	{
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// One callback serves every action in this grid; finishing any export dismisses the whole
		// save dialog.
		ImageExporter.ExportCallback callback = new ImageExporter.ExportCallback() {
			@Override
			public void onFinished() {
				dialog.dismiss3();
			}
			
			@Override
			public ImageInfo getImageInfo() {
				return imageSource.getSettings();
			}

			@Override
			public boolean isSuccess() {
				return imageSource.isEditable();
			}
			
			@Override
			public String getName() {
				return imageSource.getTitle();
			}
			
			@Override
			public Bitmap getBitmap() {
				return imageSource.getBitmap();
			}
			
			@Override
			public void onError(String name) {
				imageSource.setOutputName(name);
			}
			
			@Override
			public void setDensity(DimensionValue dim) {
				imageSource.setDensity(dim);
			}
			
			// Errors from applying the edit are printed and swallowed so the export flow still
			// ends.
			@Override
			public void onResult(PhotoInfo edit) {
				try {
					imageSource.applyEdit(edit);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		int gapPX = LocaleManager.dpToPx(context, 4);
		int iconPX = LocaleManager.dpToPx(context, 64);
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconPX, iconPX);
		LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
		// Rows hold three cells; a custom view takes the width of two
		LinearLayout rowContainer = null;
		int rowItems = 0;

		for (int i = 0; i < actions.length; i+= 1) {
			// Hidden actions take no slot, so the cells after them shift left.
			if (!visibility[i]) continue;

			View customView = customViews != null ? customViews[i] : null;
			// A custom view needs two slots, so a partly filled row is closed with a Space sized
			// and weighted for its remaining slots, and the cell starts a fresh row.
			if (customView != null && rowContainer != null && rowItems > 0) {
				int emptySlots = 3 - rowItems;
				LinearLayout.LayoutParams spaceLp = new LinearLayout.LayoutParams(
						(iconPX + gapPX * 2) * emptySlots, LayoutParams.MATCH_PARENT, emptySlots);
				rowContainer.addView(new Space(context), spaceLp);
				rowContainer = null;
				rowItems = 0;
			}

			final ImageExporter action = actions[i];
			
			LinearLayout cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);
			cell.setPadding(gapPX, gapPX, gapPX, gapPX);
			cell.setBackgroundResource(R.drawable.widget_item_bg);

			androidx.appcompat.widget.AppCompatImageView icon = ViewUtils.newPlainCompatViewI(context);
			icon.setScaleType(ImageView.ScaleType.CENTER);
			icon.setImageDrawable(LocaleManager.loadDrawable(context, action.getRequestCode()));
			cell.addView(icon, iconLp);

			TextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
			ViewUtils.setTextSizeRes(label, R.dimen.base_text_small_size);
			ViewUtils.setTextStyle(label, 2);
			label.setMaxLines(3);
			label.setText(action.getSaveDirectory());
			cell.addView(label, labelLp);

			action.setCallback(callback);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pages without a quality view send 0; exporters receive it as given.
					int quality = qualityView != null ? qualityView.getQuality() : 0;
					int bgColor = -0x1000000;
					if (optionsView != null) {
						bgColor = optionsView.getImageBackgroundColor();
						// With an option view, its options are added to the page's extras map; if
						// the page has none, a new map is made for each tap so options don't leak
						// between taps.
						HashMap<String, Object> opts = extras != null ? extras : new HashMap<String, Object>();
						optionsView.putOptions(opts);
						action.setExtras(opts);
					} else
						action.setExtras(extras);

					String displayName = imageSource.getSettings().getName();
					ImageFormat imgFormat = format;
					// Without EXIF options the action gets mode 1, no flags, ICC value 0 and a
					// null density.
					int exifMode = exifOptions != null ? exifOptions.mode : 1;
					long exifFlags = exifOptions != null ? exifOptions.flags : 0;
					int iccProfile = exifOptions != null ? exifOptions.iccProfile : 0;

					action.configure(displayName, imgFormat, quality, bgColor, exifMode, exifFlags, iccProfile,
						exifOptions != null ? exifOptions.activeDensity() : null);
					action.execute();
				}
			});

			if (rowContainer == null) {
				rowContainer = new LinearLayout(context);
				rowContainer.setOrientation(LinearLayout.HORIZONTAL);
				container.addView(rowContainer);
			}

			rowContainer.addView(cell, cellLp);
			rowItems += 1;

			if (customView != null) {
				LinearLayout.LayoutParams customLp = new LinearLayout.LayoutParams(
						(iconPX + gapPX * 2) * 2, LayoutParams.MATCH_PARENT, 2);
				rowContainer.addView(customView, customLp);
				rowItems += 2;
			}

			// Three filled slots close the row; the next cell creates a new row container.
			if (rowItems >= 3) {
				rowContainer = null;
				rowItems = 0;
			}
		}

		// Pads the last partial row the same way so its cells keep the width they would have in a
		// full row.
		if (rowContainer != null && rowItems > 0) {
			int emptySlots = 3 - rowItems;
			LinearLayout.LayoutParams spaceLp = new LinearLayout.LayoutParams(
					(iconPX + gapPX * 2) * emptySlots, LayoutParams.MATCH_PARENT, emptySlots);
			rowContainer.addView(new Space(context), spaceLp);
		}
		
		return container;
	}
	
	/**
	 * Builds the GIF page: the four PNG-style actions with no quality slider, plus the background
	 * options at the bottom when the image has alpha.
	 */
	private View createGifPage(MessageDialog dialog, int pagePadding) {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(pagePadding, pagePadding, pagePadding, pagePadding);

		final ImageOptionsView optionsView =
			hasAlphaChannel ? new ImageOptionsView(context, ImageFormat.GIF) : null;
		
		View actions = buildFormatGrid(new ImageExporter[] {
				new SaveShareItem(context),
				new SaveAsDialog(context),
				new SaveStorageAction(context),
				new SaveOverwriteTask(context)
			}, new boolean[] {
				true,
				true,
				AppSettings.isSafEnabled(),
				imageSource.isFormatAllowed() && imageSource.getSettings().getFormat() == ImageFormat.GIF
			}, null, ImageFormat.GIF, null, optionsView, null, null, dialog);
		container.addView(actions);
		
		if (optionsView != null) {
			View spacer = new Space(context);
			container.addView(spacer, new LayoutParams(1, 0, 1));
	
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = pagePadding;
			container.addView(optionsView, lp);
		}

		ScrollView scroll = new ScrollView(context);
		scroll.setScrollbarFadingEnabled(false);
		scroll.setFillViewport(true);
		scroll.addView(container);
		return scroll;
	}

	/**
	 * Builds and shows a new save dialog. Page order must match formatLabels, because the tab
	 * index selects both the page and the label saved on dismiss.
	 */
	private void rebuildUi() {
		// Page builders append to saveActions, so stale entries from an earlier dialog are dropped
		// first.
		saveActions.clear();
		
		int pagePadding = LocaleManager.dpToPx(context, 8);
		final MessageDialog dialog = new MessageDialog(context);
		dialog.setButtonLabel(0,
			LocaleManager.getString2(context, 47));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			public void onButtonClicked(MessageDialog dialog, int button) {
				dialog.dismiss3();
			}
		});
		
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		final ArrayList<String> formatLabels = new ArrayList<>();
		LPageLayout pageLayout = new LPageLayout(context);
		formatLabels.add("JPEG");
		pageLayout.addView(createJpegPage(dialog, pagePadding));
		formatLabels.add("PNG");
		pageLayout.addView(createPngPage(dialog, pagePadding));
		formatLabels.add("GIF");
		pageLayout.addView(createGifPage(dialog, pagePadding));
		formatLabels.add("WebP");
		pageLayout.addView(createWebPPage(dialog, pagePadding));
		formatLabels.add("PDF");
		pageLayout.addView(createPdfPage(dialog, pagePadding));
		formatLabels.add("ETC");
		pageLayout.addView(createEtcPage(dialog, pagePadding));

		final String[] labelArr = formatLabels.toArray(new String[formatLabels.size()]);
		// The stored label picks the initial tab; a missing key gives JPEG and an unknown label
		// falls back to index 0.
		String savedFormat = SettingsStore.getInstance().getString("Home.Save.Format", labelArr[0]);
		int selectedIndex = 0;
		for (int i = 0; i < labelArr.length; i++) {
			if (savedFormat.equals(labelArr[i])) {
				selectedIndex = i;
				break;
			}
		}
		
		LTabBar tabBar = new LTabBar(context);
		tabBar.setTabLabels(formatLabels.toArray(new String[formatLabels.size()]), selectedIndex);
		tabBar.bindPageLayout(pageLayout, true);
		
		container.addView(tabBar);
		container.addView(pageLayout);
		
		dialog.setDismissCallback(new MessageDialog.DismissCallback() {
			public void onDialogDismissed(MessageDialog dialog) {
				// Math.max guards a selected index of -1 so the array access stays in bounds,
				// storing JPEG in that case.
				SettingsStore.getInstance().putString("Home.Save.Format",
					labelArr[Math.max(tabBar.getSelectedItem(), 0)]);
				for (Runnable action : saveActions) {
					// Each save step runs in its own try so one failing page doesn't stop the
					// others from saving.
					try {
						action.run();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				saveActions.clear();
			}
		});
		dialog.setCustomView(container);
		dialog.setPaddingMode(0);
		dialog.setSizeLimits(420, 0);
		dialog.show();
	}

	/**
	 * Builds the print page: one print action whose cell carries a scale mode button as its
	 * two-slot custom view. The options map is passed as the action's extras and holds the current
	 * mode under "ScaleMode".
	 */
	private View createEtcPage(final MessageDialog dialog, int pagePadding) {
		final HashMap<String, Object> options = new HashMap<>();
		LinearLayout passThroughSection = new LinearLayout(context);
		passThroughSection.setGravity(Gravity.CENTER_VERTICAL);
		passThroughSection.setOrientation(LinearLayout.HORIZONTAL);
		final ScaleModeButton scaleButton = new ScaleModeButton(context);
		scaleButton.setStretchEnabled(false);
		// Each change updates the map read by the print action and persists the mode by name at
		// once, rather than waiting for dismiss.
		scaleButton.setOnScaleModeChangedListener(new ScaleModeButton.ScaleModeListener() {
			public void onScaleModeChanged(int mode) {
				options.put("ScaleMode", mode);
				SettingsStore.getInstance().putString("Home.Save.Print.Fit", scaleButton.getScaleModeName());
			}
		});
		passThroughSection.addView(scaleButton, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The map is filled from the button after the stored name is applied, so it holds a value
		// even if the listener never fires.
		scaleButton.setScaleModeByName(SettingsStore.getInstance().getString("Home.Save.Print.Fit", ""));
		options.put("ScaleMode", scaleButton.getScaleMode());

		View actions = buildFormatGrid(new ImageExporter[] { new SavePrintAction(context) }, new boolean[] {
			true }, new View[] { passThroughSection }, ImageFormat.UNKNOWN, null, null, null,
			options, dialog);
		actions.setPadding(pagePadding, pagePadding, pagePadding, pagePadding);
		ScrollView scroll = new ScrollView(context);
		scroll.setScrollbarFadingEnabled(false);
		scroll.addView(actions);
		return scroll;
	}
	
	/**
	 * EXIF and metadata choices for the JPEG page, loaded from settings on construction and
	 * written back by saveSettings().
	 */
	private static class ExifSaveOptions extends XmpOptionsPanel.XmpSettings {
		public boolean embedExif;
		
		public ExifSaveOptions() {
			// Mode 1 and embedding on are the defaults; the JPEG page then overwrites both
			// according to whether the image has EXIF data.
			mode = 1;
			embedExif = true;
			// With nothing stored the empty string is parsed.
			parseXmpString(SettingsStore.getInstance().getString("Home.Save.ExifOptions", ""));
		}
		
		public void saveSettings() {
			if (embedExif)
				SettingsStore.getInstance().putString("Home.Save.ExifMode", ExifManager.modeToString(mode));
			SettingsStore.getInstance().putString("Home.Save.ExifOptions", toXmpString());
		}
	}
	
	/**
	 * Works out hasAlphaChannel and then rebuilds the dialog. With no bitmap, the cache is cleared
	 * and the dialog is built without alpha options. For the same source path as before, the
	 * cached answer is reused. Otherwise a bitmap without alpha is rebuilt at once, and one with
	 * alpha is scanned behind a loading dialog.
	 */
	public void refresh() {
		Bitmap bmp = imageSource.getBitmap();
		if (bmp == null) {
			hasAlphaChannel = pendingAlphaChannel = false;
			lastSourceKey = null;
			rebuildUi();
			return;
		}

		String sourcePath = imageSource.getSourcePath();
		boolean alpha = bmp.hasAlpha();
		// A null sourcePath never matches, so such images are rechecked on every refresh.
		if (lastSourceKey != null && lastSourceKey.equals(sourcePath)) {
			hasAlphaChannel = pendingAlphaChannel;
			rebuildUi();
			return;
		}
		
		hasAlphaChannel = alpha;
		lastSourceKey = sourcePath;
		pendingAlphaChannel = hasAlphaChannel;

		if (!hasAlphaChannel) {
			rebuildUi();
			return;
		}

		// The rebuild for the scan path happens in the cancel listener, which first caches
		// whatever hasAlphaChannel then holds so that a later refresh of the same path skips the
		// scan.
		LoadingDialog loading = new LoadingDialog(context);
		loading.setCancelListener(new LoadingDialog.OnCancelListener() {
			public void onCancel(LoadingDialog dlg) {
				pendingAlphaChannel = hasAlphaChannel;
				rebuildUi();
			}
		});
		
		loading.runWithDelay(new Runnable() {
			public void run() {
				// Replaces the bitmap's alpha flag with the result of a pixel scan against the
				// threshold 254.
				hasAlphaChannel = BitmapUtils.hasTransparentPixels(
					imageSource.getBitmap(), 254);
			}
		});
	}
}
