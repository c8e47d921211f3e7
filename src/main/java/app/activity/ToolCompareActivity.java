/*
 * Shows two images for comparison, stacked in portrait or side by side in landscape, each in a
 * pane with its own picker buttons, name label and sync toggle. Images arrive from the pickers
 * through onActivityResult, or once from a multi-item send intent. loadImages then hands each URI
 * to its pane inside a loading dialog. Each pane decodes its image down to a pixel limit, guards
 * its bitmap with its own lock, and posts the file name through its handler. The right pane's view
 * is set as the left view's sync partner, and both panes release their bitmaps before the activity
 * goes away.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import app.activity.imageoptions.AlertDialogs;
import app.filesaver.WeakHandler;
import app.log.LogHelper;
import app.metadata.ImageOrientation;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.ads.AdBannerView;
import app.editor.SyncedPhotoView;

public class ToolCompareActivity extends BaseActivity {
	private LinearLayout panes;
	private ComparePane leftPane;
	private ComparePane rightPane;
	private AdBannerView adBanner;

	private boolean intentHandled = false;

	/**
	 * One comparison pane: a SyncedPhotoView above a toolbar holding picker buttons, a
	 * hold-to-overlay compare button, the file name and a sync toggle. setRequest must be called
	 * before use, since the picker buttons read requestCode and sourceTag at click time and
	 * loadImage reads maxPixels.
	 */
	private static class ComparePane extends LinearLayout implements WeakHandler.MessageCallback {
		private WeakHandler uiHandler = new WeakHandler(this);
		private SyncedPhotoView imageView;
		private ImageButton syncButton;
		private TextView nameView;
		/**
		 * Holds the decoded bitmap; isLoaded reports whether it has one, and it is recycled when a
		 * new image loads or the pane is released.
		 */
		private BitmapHolder bitmapLoader;

		/**
		 * Pixel limit handed to calculateSampleSize when decoding; set by setRequest.
		 */
		private long maxPixels;
		private int requestCode;
		private String sourceTag;

		public ComparePane(Context context) {
			super(context);
			bitmapLoader = new BitmapHolder(context);
			setOrientation(LinearLayout.VERTICAL);
			{
				imageView = new SyncedPhotoView(context);
				imageView.setBackgroundColor(Color.BLACK);
				addView(imageView, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0, 1f));
			}
			{
				int pad = LocaleManager.dpToPx(context, 4);
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setBackgroundColor(LocaleManager.getColorCompat(
						context, R.color.common_mask_dark));
				addView(layout, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				ColorStateList csl = LocaleManager.getIconTintColor(context);
				int buttonSizeMin = LocaleManager.dpToPx(context, 42);
				{
					ImageButton button = ViewUtils.newPlainCompatViewH(context);
					button.setImageDrawable(LocaleManager.getTintedDrawable(
							context, R.drawable.ic_gallery, csl));
					button.setMinimumWidth(buttonSizeMin);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Scoped storage uses the URI picker, otherwise the system picker;
							// either way the result returns to the activity under this pane's
							// requestCode.
							if (FeatureFlags.scopedStorage) {
								ImagePickerLauncher.startOpenUriPicker((BaseActivity)context,
										requestCode, false, "COMPARE_GET_PHOTO", sourceTag);
							} else {
								ImagePickerLauncher.startSystemPicker((BaseActivity)context,
										requestCode, false, "COMPARE_GET_PHOTO", sourceTag);
							}
						}
					});
					layout.addView(button);
				}
				// Second button: a picker chooser under scoped storage, otherwise the file
				// browser.
				if (FeatureFlags.scopedStorage) {
					ImageButton button = ViewUtils.newPlainCompatViewH(context);
					button.setImageDrawable(LocaleManager.getThemeTintedDrawable(
							context, R.drawable.ic_gallery_apps));
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ImagePickerLauncher.showPickerChooser((BaseActivity)context,
									requestCode, false, "COMPARE_GET_PHOTO", sourceTag);
						}
					});
					layout.addView(button);
				} else {
					ImageButton button = ViewUtils.newPlainCompatViewH(context);
					button.setImageDrawable(LocaleManager.getTintedDrawable(
							context, R.drawable.ic_file_browser, csl));
					button.setMinimumWidth(buttonSizeMin);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ImagePickerLauncher.startFileBrowser((BaseActivity)context,
									requestCode, false, "COMPARE_GET_PHOTO", sourceTag);
						}
					});
					layout.addView(button);
				}
				{
					ImageButton button = ViewUtils.newPlainCompatViewH(context);
					button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_compare, csl));
					// The overlay shows only while the button is held: it turns on at down and off
					// at up or cancel. Returning false leaves the event unconsumed.
					button.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getActionMasked()) {
								case MotionEvent.ACTION_DOWN: {
									v.setSelected(true);
									imageView.setSyncOverlayEnabled(true);
									break;
								}
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL: {
									v.setSelected(false);
									imageView.setSyncOverlayEnabled(false);
									break;
								}
								default: break;
							}
							return false;
						}
					});
					layout.addView(button);
				}
				{
					nameView = ViewUtils.newGravityTextView(context, Gravity.CENTER);
					nameView.setSingleLine(true);
					nameView.setTextColor(Color.WHITE);
					nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					nameView.setPadding(pad, 0, pad, 0);
					layout.addView(nameView, new LinearLayout.LayoutParams(
							0, LayoutParams.MATCH_PARENT, 1f));
				}
				{
					syncButton = ViewUtils.newPlainCompatViewH(context);
					syncButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_sync, csl));
					syncButton.setMinimumWidth(buttonSizeMin);
					// The toggle's selected state mirrors the view's sync flag: it starts from the
					// current value and both are flipped together on each click.
					syncButton.setSelected(imageView.getSyncEnabled());
					syncButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean selected = !imageView.getSyncEnabled();
							imageView.setSyncEnabled(selected);
							syncButton.setSelected(selected);
						}
					});
					layout.addView(syncButton);
				}
			}
		}

		public void setRequest(int requestCode, String sourceTag, long maxPixels) {
			this.requestCode = requestCode;
			this.sourceTag = sourceTag;
			this.maxPixels = maxPixels;
		}

		@Override
		public void handleMessage(WeakHandler handler, Message message) {
			// Only messages from this pane's own handler are acted on. What 0 sets the name label,
			// and a missing or non-String object clears it.
			if(handler == uiHandler) {
				switch (message.what) {
					case 0: {
						String str = (message.obj instanceof String) ? (String)message.obj : null;
						nameView.setText((str != null) ? str : "");
						break;
					}
					default: break;
				}
			}
		}

		/**
		 * Uses the same pane lock as loadImage's blocks and isLoaded, so releasing never
		 * interleaves with a bitmap swap. The activity calls it from both prepareDestroy and
		 * onDestroy.
		 */
		public synchronized void release() {
			imageView.releaseBitmap();
			bitmapLoader.recycle();
		}

		/**
		 * Only the left pane calls this, making the right pane's view the sync partner of the left
		 * one.
		 */
		public void syncWith(ComparePane other) {
			imageView.setSyncPartner(other.imageView);
		}

		/**
		 * The old image and name are cleared first, so a failed decode leaves the pane empty
		 * rather than still showing the previous picture.
		 */
		public void loadImage(Uri uri) {
			final Context context = getContext();
			synchronized (ComparePane.this) {
				// Under the lock, the view drops its bitmap before the holder recycles it, and a
				// name message with a null object blanks the label.
				imageView.setBitmap(null);
				bitmapLoader.recycle();
				uiHandler.sendMessage(uiHandler.obtainMessage(0, null));
			}
			BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.ARGB_8888, true);
			Bitmap bitmap;
			try {
				bitmap = BitmapUtils.decodeUri(context, uri, options, true, false,
						new BitmapUtils.OptionsCallback() {
							@Override
							public void configure(BitmapFactory.Options options, LBitmapCodec.ImageFormat format) {
								// Called once the image bounds are known: the sample size is
								// chosen from outWidth, outHeight and maxPixels, and
								// inJustDecodeBounds is cleared so pixels are decoded, not just
								// bounds.
								options.inSampleSize = BitmapUtils.calculateSampleSize(
										options.outWidth, options.outHeight, maxPixels);
								options.inJustDecodeBounds = false;
							}
						});
			} catch (LFileNotFoundException e) {
				// Each failure shows an error dialog and returns with the pane already cleared;
				// loadImages still goes on to the other pane.
				ErrorDialog.show(context, 20, null, null);
				return;
			} catch (LFileDecodeException e) {
				ErrorDialog.show(context, 21, null, null);
				return;
			} catch (LException e) {
				ErrorDialog.show(context, 39, null, e);
				return;
			}
			// A null bitmap from decodeUri leaves the pane cleared and the label blank.
			int orientation = ImageOrientation.getOrientation(context, uri);
			if(bitmap != null) {
				synchronized (ComparePane.this) {
					// The holder takes the new bitmap and the view shows it with its orientation,
					// both under the lock, and then the display name is posted to the label.
					bitmapLoader.setBitmap(bitmap);
					imageView.setImage(bitmap, orientation);
					uiHandler.sendMessage(uiHandler.obtainMessage(0, StorageUtils.getDisplayName(context, uri)));
				}
			}
		}

		public synchronized boolean isLoaded() {
			return bitmapLoader.hasBitmap();
		}
	}
	
	/**
	 * Gap of 4 dp, in pixels, between the two panes; it is applied as padding on the left pane's
	 * bottom or end edge.
	 */
	private int paneSpacing;

	/**
	 * Portrait stacks the panes with the gap below the left pane, and landscape puts them side by
	 * side with the gap at its end. Each branch zeroes the other edge, so switching orientation
	 * leaves no stale padding.
	 */
	private void applyPaneLayout() {
		if(isPortrait()) {
			panes.setOrientation(LinearLayout.VERTICAL);
			leftPane.setPaddingRelative(0, 0, 0, paneSpacing);
		} else {
			panes.setOrientation(LinearLayout.HORIZONTAL);
			leftPane.setPaddingRelative(0, 0, paneSpacing, 0);
		}
	}
	
	@Override
	public List<MenuEntry> getMenuItems() {
		return NavMenu.getNavigationItems(this);
	}

	@Override
	public boolean onMenuItemSelected(int id) {
		return NavMenu.onNavigationItemClick(this, id);
	}

	@Override
	protected boolean isSecureScreen() {
		return true;
	}

	/**
	 * Both pane request codes are checked against this result. loadImages loads only the URIs that
	 * are non-null, so nothing starts when both are null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri0 = ImagePickerLauncher.getPickedUri(5040,
				requestCode, resultCode, data, "Tool.Compare.Open0");
		Uri uri1 = ImagePickerLauncher.getPickedUri(5050,
				requestCode, resultCode, data, "Tool.Compare.Open1");
		if(uri0 != null || uri1 != null) {
			loadImages(uri0, uri1);
		}
	}

	/**
	 * If either pane holds an image, a confirmation dialog is shown whose action finishes the
	 * activity, and true tells onBackPressed to stop. With both panes empty, back behaves
	 * normally.
	 */
	private boolean confirmExit() {
		if(leftPane.isLoaded() || rightPane.isLoaded()) {
			AlertDialogs.showMenuDialog(this,
					LocaleManager.getString2(this, 295),
					false, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, "Tool.Compare");
			return true;
		}
		return false;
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
		LinearLayout baseView = createBaseLayout();
		setTitleText(LocaleManager.getString2(this, 295));
		setMenuItemEnabled(false);

		// Each pane's maxPixels is an eighth of the memory budget; for example, a budget of
		// 800000000 gives 100000000.
		long budget = MemoryLimits.getMemoryBudget(this) / 8l;
		panes = new LinearLayout(this);
		panes.setOrientation(LinearLayout.VERTICAL);
		baseView.addView(panes, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		// Shared params with weight 1 give the two panes equal shares of the panes layout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		paneSpacing = LocaleManager.dpToPx(this, 4);

		leftPane = new ComparePane(this);
		// Request codes 5040 and 5050 must match the ones onActivityResult checks, which route
		// each result to its pane.
		leftPane.setRequest(5040, "Tool.Compare.Open0", budget);
		panes.addView(leftPane, lp);
		rightPane = new ComparePane(this);
		rightPane.setRequest(5050, "Tool.Compare.Open1", budget);
		panes.addView(rightPane, lp);
		leftPane.setPaddingRelative(0, 0, 0, paneSpacing);

		leftPane.syncWith(rightPane);

		adBanner = new AdBannerView(this);
		baseView.addView(adBanner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		// Sets orientation and padding for the current screen; onScreenMetricChanged repeats this
		// when metrics change.
		applyPaneLayout();
	}

	@Override
	protected void onDestroy() {
		leftPane.release();
		rightPane.release();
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
		// The shared intent is parsed only from onResume, and only while isPermissionPending
		// returns true.
		if(isPermissionPending()) {
			parseIntent();
		}
		adBanner.updateVisibility();
	}

	private void parseIntent() {
		// intentHandled limits parsing to one run, so later resumes do not reload the shared
		// images.
		if(intentHandled) {
			return;
		}
		intentHandled = true;
		Intent intent = getIntent();
		String action = intent.getAction();
		LogHelper.info(this, "parseIntent: action=" + action);
		ArrayList<Uri> list = null;
		// Only ACTION_SEND_MULTIPLE with an EXTRA_STREAM list is used. The first URI goes to the
		// left pane and the second to the right, further ones are ignored, and an empty list loads
		// nothing.
		if(action != null && Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			Bundle bundle = intent.getExtras();
			if(bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
				list = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
			}
		}
		if(list != null) {
			if(list.size() >= 2) {
				loadImages(list.get(0), list.get(1));
			} else if(list.size() >= 1) {
				loadImages(list.get(0), null);
			}
		}
	}

	@Override
	public void prepareDestroy() {
		leftPane.release();
		rightPane.release();
		super.prepareDestroy();
	}

	@Override
	public void onScreenMetricChanged() {
		super.onScreenMetricChanged();
		applyPaneLayout();
	}

	/**
	 * Loads the panes in order inside the loading dialog's runnable. Decode errors are reported by
	 * each pane, but any other exception from the left pane is printed and skips the right pane.
	 */
	private void loadImages(final Uri uri0, final Uri uri1) {
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.runWithDelay(new Runnable() {
			@Override
			public void run() {
				try {
					if (uri0 != null) {
						leftPane.loadImage(uri0);
					}
					if (uri1 != null) {
						rightPane.loadImage(uri1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
