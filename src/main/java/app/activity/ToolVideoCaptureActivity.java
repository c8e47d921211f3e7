/*
 * Plays a picked or shared video in a VideoPlayerView whose control bar is run by this activity,
 * and turns the frame on screen into a cropped, named bitmap. The player hands over its
 * MediaPlayerControl through setPlayer. setOffset and show flip the playing flag, which gates a
 * SHOW_PROGRESS message on the WeakHandler that reschedules itself to refresh the slider and the
 * time labels once per second. captureFrame fills frameBitmap, which the crop dialog, openEditor
 * and imageSource.getBitmap all share. pausePlayback saves a position that onResume restores, and
 * the noisy-audio receiver only lives between onResume and onPause.
 */
package app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.guru.rummy.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import app.activity.imageoptions.AlertDialogs;
import app.ads.AdBannerView;
import app.editor.ImageInfo;
import app.filesaver.WeakHandler;
import app.log.LogHelper;
import app.metadata.DimensionValue;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.PlaybackControlListener;
import lib.ui.widget.VideoPlayerView;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

/**
 * Plays a video with its own control bar, grabs the frame currently shown, lets the user crop it
 * and pick a name, then hands the frame to SaveOptionsView through imageSource.
 */
public class ToolVideoCaptureActivity extends BaseActivity implements PlaybackControlListener, WeakHandler.MessageCallback {

	/**
	 * Request code for the video picker; onActivityResult passes it to
	 * ImagePickerLauncher.getPickedUri to recognise the reply.
	 */
	private static final int REQUEST_DO_OPEN = 5030;

	/**
	 * Handler message codes: SHOW_PROGRESS refreshes the progress display and schedules the next
	 * refresh, FADE_OUT is routed to show().
	 */
	private static final int SHOW_PROGRESS = 2;
	private static final int FADE_OUT = 1;

	private static final String ACTION_CAPTURE_GET_FILE = "VIDEO_CAPTURE_GET_FILE";

	private AdBannerView adView;
	private ImageButton playPauseButton;
	private ImageButton forwardButton;
	private ImageButton rewindButton;
	private ImageButton optionsButton;
	private ImageButton captureButton;
	private LSlider progressSlider;
	private LinearLayout controlsBar;
	private LinearLayout buttonRow;
	private ImageButton openButton;
	private TextView durationLabel, positionLabel;

	private VideoPlayerView videoView;

	/**
	 * Calls back handleMessage, which drops any message whose source is not this handler.
	 */
	private WeakHandler handler = new WeakHandler(this);

	/**
	 * The captured frame, later replaced by its cropped copy. It is released before each new
	 * capture and in onDestroy, and imageSource.getBitmap returns it.
	 */
	private Bitmap frameBitmap;
	private Uri videoUri;
	/**
	 * Base name the user last confirmed in the capture dialog. setVideoUri clears it, so the first
	 * capture of a new video derives its title from the video instead.
	 */
	private String fileName;
	/**
	 * True while the controls are in the shown state, from setOffset until show. While false,
	 * SHOW_PROGRESS stops rescheduling itself.
	 */
	private boolean playing;
	/**
	 * True while the slider is being dragged; updateProgress then leaves the slider alone so it
	 * does not fight the finger.
	 */
	private boolean seeking;
	/**
	 * Makes parseIntent run only once, because onResume can run many times for one intent.
	 */
	private boolean intentParsed = false;

	/**
	 * Shared buffer behind timeFormatter; formatTime empties it before each format call.
	 */
	StringBuilder timeBuilder;
	Formatter timeFormatter;
	private MediaController.MediaPlayerControl mediaControl;

	/**
	 * Playback position in milliseconds, saved by pausePlayback and sought back to by
	 * restorePlaybackPosition.
	 */
	private int savedPosition;
	private AudioNoisyReceiver noisyReceiver;

	private SaveOptionsView saveOptionsView;
	private SaveOptionsView.ImageSource imageSource;

	/**
	 * The slider range is 0 to 1000 (set in onCreate), so its progress is in tenths of a percent
	 * of the duration.
	 */
	private LSlider.OnSliderChangeListener seekListener=new LSlider.OnSliderChangeListener() {

		@Override
		public void onStartTrackingTouch(LSlider seekBar) {
			// setOffset ignores its timeout; the call only makes sure playing is set and the
			// controls are refreshed before the drag begins.
			setOffset(3600 * 1000);
			seeking = true;

			//stop updating seekbar progress
			handler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onStopTrackingTouch(LSlider seekBar) {
			seeking = false;

			updateProgress();
			updatePlayPauseIcon();
			setOffset(3000);
			//restart update seekbar progress
			handler.sendEmptyMessage(SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(LSlider seekBar, int progress, boolean fromuser) {
			if (!fromuser) {
				return;
			}
			if(mediaControl == null) {
				return;
			}
			long duration = mediaControl.getDuration();
			// Converts per-mille to milliseconds, e.g. duration 120000 and progress 250 give
			// 30000. Long arithmetic keeps long videos from overflowing: 3000000 ms times 1000
			// exceeds the int range.
			long newposition = (duration * progress) / 1000L;
			mediaControl.seekTo((int) newposition);
			if (positionLabel != null) positionLabel.setText(formatTime((int) newposition));
		}
		
		@Override
		public String formatValue(int value) {
			// Integer division, so 1000 shows "100%" and 255 shows "25%".
			return value/10 + "%";
		}
	};

	/**
	 * Returns true when it has shown the confirmation dialog, so onBackPressed stops there; only
	 * the dialog's action then finishes the activity. With no video opened it returns false and
	 * back works normally.
	 */
	private boolean confirmExit() {
		// Show dialog if file was opened and loaded.
		if(videoUri != null) {
			String message = LocaleManager.getString2(this, 291);
			AlertDialogs.showMenuDialog(this, message, false, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, "Tool.VideoCapture");
			return true;
		}
		return false;
	}

	private void captureFrame() {
		// Releases the previous capture before allocating a new one, so two full frames are never
		// held at once.
		frameBitmap = BitmapUtils.recycle(frameBitmap);
		// Pausing first freezes the frame that is copied below, and the icon is updated to match.
		videoView.pause();

		updatePlayPauseIcon();

		//
		int width = videoView.getVideoWidth();
		int height = videoView.getVideoHeight();
		if(width > 0 && height > 0) {
			// Use 1/8th of memory!
			long memory = MemoryLimits.getMemoryBudget(this) / 8;
			if(memory > 0) {
				int pixels = width * height;
				if (pixels > memory) {
					// The square root shrinks both sides by the same factor, which keeps the
					// aspect ratio while the area drops to the cap.
					float scale = (float) Math.sqrt((float) memory / pixels);
					width = (int) (width * scale);
					height = (int) (height * scale);
				}
			}
			try {
				frameBitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} catch (LException e) {
				// If allocation fails, the error is reported and the method stops before any
				// dialog opens.
				onError(39, null, e);
				return;
			}
		} else {
			// A zero or negative size from the player means there is no frame to copy.
			onError(293, null, null);
			return;
		}
		// Without a surface getBitmap copies nothing and still returns the bitmap it was given.
		if(!videoView.isAvailable()) {
			frameBitmap = BitmapUtils.recycle(frameBitmap);
			onError(293, null, null);
			return;
		}
		// Copies the frame on screen into the bitmap allocated above, which may be smaller than
		// the video.
		videoView.getBitmap(frameBitmap);

		//
		MessageDialog dialog = new MessageDialog(this);
		// Button 0 is the one that proceeds (see the click listener below); button 1 only closes
		// the dialog.
		dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(this, 352));

		//
		LinearLayout contentView = new LinearLayout(this);
		contentView.setFocusableInTouchMode(true);
		contentView.setOrientation(LinearLayout.VERTICAL);
		int padding = LocaleManager.dpToPx(this, 8);
		contentView.setPadding(padding, padding, padding, padding);

		// controls & preview
		final FilterEditView cropView = new FilterEditView(this, "Tool.VideoCapture", "Tool.VideoCapture.Crop");
		cropView.setBitmap(frameBitmap);
		cropView.setControlViewEnabled(false);
		cropView.setMode(1);
		// Weight 1 lets the crop preview take all the height left over by the name editor.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		lp.bottomMargin = LocaleManager.dpToPx(this, 4);
		contentView.addView(cropView, lp);

		// The title comes from the last name the user chose, then the video's display name without
		// its extension, then "video" followed by a 14-digit yyyyMMddHHmmss local time.
		String title = fileName;
		if(title == null) {
			try {
				String name = StorageUtils.getDisplayName(this, videoUri);
				title = StorageUtils.stripExtension(name);
			} catch(Exception ignored) {
				ignored.printStackTrace();
			}
			if (title == null || title.isEmpty()) {
				Date now = new Date();
				title = "video" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);
			}
		}

		//
		final FilenameEditor nameEditor = new FilenameEditor(this);
		nameEditor.loadState("Tool.VideoCapture.Suffix");
		// Splits the position in whole seconds into hours, minutes and seconds, e.g. 3725 s gives
		// 1, 2, 5.
		int time = videoView.getCurrentPosition() / 1000;
		nameEditor.setValues(title, time / 3600, (time / 60) % 60, time % 60);
		contentView.addView(nameEditor);

		//
		dialog.setCloseListener(new MessageDialog.CloseListener() {
			@Override
			public void onClose() {
				cropView.onInit();
			}
		});
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {

			@Override
			public void onButtonClicked(MessageDialog dlg, int button) {
				dlg.dismiss();

				// Only button 0 produces output; the dismiss callback still runs for every button.
				if(button != 0) {
					return;
				}

				// crop image
				Rect rect = cropView.getRect();
				// No copy is made when the crop rectangle covers the whole frame, e.g. a 1280x720
				// rectangle on a 1280x720 frame.
				boolean crop = rect.width() != frameBitmap.getWidth() || rect.height() != frameBitmap.getHeight();
				if(!crop) {
					openEditor(nameEditor.getFilename());
					return;
				}

				//
				Bitmap dest;
				try {
					// Copies just the rectangle into a new bitmap of its size, with the same
					// config, drawn at the origin.
					dest = BitmapUtils.createBitmap(rect.width(), rect.height(), frameBitmap.getConfig());
					Canvas canvas = new Canvas(dest);
					Rect _rect = new Rect(0, 0, rect.width(), rect.height());
					BitmapUtils.drawBitmap(canvas, frameBitmap, rect, _rect, null, false);
					BitmapUtils.releaseCanvas(canvas);
					// recycle
					frameBitmap = BitmapUtils.recycle(frameBitmap);
					frameBitmap = dest;
				} catch(LException e) {
					// If the copy fails, frameBitmap keeps the uncropped frame, and the retry
					// dialog continues with that frame.
					e.printStackTrace();
					showRetryDialog(nameEditor.getFilename());
					return;
				}
				openEditor(nameEditor.getFilename());
			}
		});
		dialog.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog dlg) {
				// Runs after any button: it frees the crop view, persists the name editor's state
				// and keeps the base name for the next capture of this video.
				cropView.release();

				nameEditor.saveState("Tool.VideoCapture.Suffix");

				// Save
				fileName = nameEditor.getBaseFilename();
			}
		});

		// Show dialog
		dialog.setCustomView(contentView);
		dialog.setLandscapeSize(100, LinearLayout.LayoutParams.MATCH_PARENT);
		dialog.show();
	}

	/**
	 * Only ever disables buttons. setEnabled turns everything on first, then this turns off what
	 * the player cannot do; with no mediaControl, all three are turned off.
	 */
	private void disableUnsupportedControls() {
		try {
			// Disable controls for actions the player does not support
			if(playPauseButton != null) {
				if (mediaControl == null || !mediaControl.canPause()) playPauseButton.setEnabled(false);
			}
			if(rewindButton != null) {
				if (mediaControl == null || !mediaControl.canSeekBackward()) rewindButton.setEnabled(false);
			}
			if(forwardButton != null) {
				if (mediaControl == null || !mediaControl.canSeekForward()) forwardButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError e) { /* Ignore */ }
	}

	private void togglePlayback() {
		if (mediaControl != null) {
			if (mediaControl.isPlaying()) {
				mediaControl.pause();
			} else {
				mediaControl.start();
			}
		}

		updatePlayPauseIcon();
	}

	/**
	 * An ACTION_SEND intent supplies the video through EXTRA_STREAM, and any other action uses the
	 * intent data. With no action, nothing is opened, and setVideoUri ignores a null uri.
	 */
	private void parseIntent() {
		if(intentParsed) {
			return;
		}
		intentParsed = true;
		final Intent intent = getIntent();
		final String action = intent.getAction();
		LogHelper.info(this, "parseIntent: action=" + action);
		if (null != action) {
			Uri uri = null;
			if (Intent.ACTION_SEND.equals(action)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (extras.containsKey(Intent.EXTRA_STREAM)) {
						uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
					}
				}
			} else {
				uri = getIntent().getData();
			}
			// Open
			setVideoUri(uri);
		}
	}

	/**
	 * Returns the current position in milliseconds, or 0 when there is no control or a drag is in
	 * progress. handleMessage uses the result to time the next tick.
	 */
	private int updateProgress() {
		if (mediaControl == null || seeking) {
			return 0;
		}
		
		int position = mediaControl.getCurrentPosition();
		int duration = mediaControl.getDuration();
		if (progressSlider != null) {
			// An unknown or zero duration leaves the slider as it is, which avoids dividing by
			// zero.
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				progressSlider.setProgress((int) pos);
			}
		}

		if (durationLabel != null) durationLabel.setText(formatTime(duration));
		if (positionLabel != null) positionLabel.setText(formatTime(position));
		return position;
	}

	private void showSpeedMenu() {
		// Pausing first also saves the position, so the speed change applies to a still frame.
		pausePlayback();

		// Build one
		final OverflowPopup popup = new OverflowPopup(this);
		LinearLayout popupView = new LinearLayout(this);
		popupView.setOrientation(LinearLayout.VERTICAL);

		// Header
		TextView headerView = ViewUtils.newStartAlignedTextView(this);
		int padding = LocaleManager.dpToPx(this, 8);
		headerView.setPadding(padding, padding, padding, padding);
		headerView.setText(LocaleManager.getString2(this, 292));
		popupView.addView(headerView);

		// Items
		final int[] speeds = new int[] { 200, 150, 125, 100, 75, 50, 25, 10 };
		int playSpeed = videoView.getPlaySpeed();
		final View.OnClickListener onClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	           	// Dismiss
	        	popup.dismissPopup();
	        	Object tag = view.getTag();
	        	if(tag instanceof Integer) {
	        		// set play speed
	        		videoView.setPlaySpeed((Integer) tag);
	        		updatePlayPauseIcon();
	        		setOffset(3000);
	        	}
	        }
	    };

        int minWidth = LocaleManager.dpToPx(this, 100);
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpBotton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);;
        LinearLayout row = null;
		for (int i = 0; i < speeds.length; i++) {
			// Create new row
			if(i % 2 == 0) {
				row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				popupView.addView(row, lpRow);
			}

			//
			int value = speeds[i];
			Button button = ViewUtils.newCompatFrameView(this);
			// Whole multiples print as integers, e.g. 200 gives "2x"; the rest print as floats,
			// e.g. 125 gives "1.25x" and 10 gives "0.1x".
			if(value % 100 == 0) {
				button.setText((value / 100) + "x");
			} else {
				button.setText((value / 100f) + "x");
			}
			button.setTag(Integer.valueOf(value));
			button.setSingleLine(true);
			button.setMinimumWidth(minWidth);
			button.setOnClickListener(onClickListener);
			// Highlights the button that matches the player's current speed.
			button.setSelected(value == playSpeed);
			// add to row
			row.addView(button, lpBotton);
		}

        popup.setContentView(popupView);
        popup.showBelow(optionsButton);
	}

	private void updatePlayPauseIcon() {
		if(playPauseButton == null) {
			return;
		}
		// The icon follows the player's actual state, not the playing flag.
		if (mediaControl != null && mediaControl.isPlaying()) {
			playPauseButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_media_pause));
		} else {
			playPauseButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_media_play));
		}
	}

	@Override
	protected boolean usesBaseLayout() {
		return false;
	}

	@Override
	public List<MenuEntry> getMenuItems() {
		return NavMenu.getNavigationItems(this);
	}

	// Pauses playback and remembers the position
	public void pausePlayback() {
		if(mediaControl != null) {
			// Restored by restorePlaybackPosition in onResume. onPause, the speed menu and the
			// noisy-audio receiver all go through here.
			savedPosition = mediaControl.getCurrentPosition();
			if(mediaControl.isPlaying()) {
				mediaControl.pause();
			}
			updatePlayPauseIcon();
		}
	}

	// Restores the remembered position
	public void restorePlaybackPosition() {
		if(mediaControl != null) {
			mediaControl.seekTo(savedPosition);
			// ensure progress bar update
			updateProgress();
		}
	}

	@Override
	public void handleMessage(WeakHandler source, Message msg) {
		if(source != handler) {
			return;
		}
		int pos;
		switch (msg.what) {
		// FADE_OUT calls show(), which ends the progress loop.
		case FADE_OUT:
			show();
			break;
		case SHOW_PROGRESS:
			pos = updateProgress();
			if (!seeking && playing && mediaControl != null && mediaControl.isPlaying()) {
				Message msgNext = source.obtainMessage(SHOW_PROGRESS);
				// Aligns ticks to whole seconds: at 12340 ms the next update comes 660 ms later.
				// The loop ends once the user is seeking, playing is false or the player is
				// paused, and setOffset starts it again.
				source.sendMessageDelayed(msgNext, 1000 - (pos % 1000));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri pickedUri = ImagePickerLauncher.getPickedUri(REQUEST_DO_OPEN, requestCode, resultCode, data, "Tool.VideoCapture");
		// When no uri comes back from the picker, the current video stays open.
		if (pickedUri == null) {
			return;
		}
		setVideoUri(pickedUri);
	}

	@Override
	public void onBackPressed() {
		if (confirmExit()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create view
		LinearLayout decorView = createBaseLayout();
		setTitleText(LocaleManager.getString2(this, 291));

		setMenuItemEnabled(false);
		
		// Formatter
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, LocaleManager.getLocale(this));

		// container
		FrameLayout videoLayout = new FrameLayout(this);
		// Height 0 with weight 1 gives the video area all the height the button row and banner
		// leave free.
		decorView.addView(videoLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		
		// VideoView
		videoView = new VideoPlayerView(this);
		// Registers this activity as the player's control panel; mediaControl stays null until
		// setPlayer is called.
		videoView.setMediaController(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		videoLayout.addView(videoView, lp);

		//
		controlsBar = new LinearLayout(this);
		// Ensure Left-To-Right progress bar
		controlsBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		controlsBar.setOrientation(LinearLayout.HORIZONTAL);;
		controlsBar.setGravity(Gravity.CENTER_VERTICAL);
		controlsBar.setBackgroundColor(LocaleManager.getColorCompat(this, R.color.common_mask_medium));
		//
		int padding = LocaleManager.dpToPx(this, 8);
		controlsBar.setPadding(padding, padding, padding, padding);
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Overlays the control bar on the bottom edge of the video.
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		videoLayout.addView(controlsBar, lp);
		
		// position label
		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lpSeek = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		positionLabel = ViewUtils.newStartAlignedTextView(this);
		positionLabel.setText(formatTime(0));
		controlsBar.addView(positionLabel, lpText);
		// slider
		progressSlider = new LSlider(this);
		progressSlider.setRange(0, 1000);
		// Stays disabled until setEnabled(true) is called.
		progressSlider.setEnabled(false);
		progressSlider.setOnSliderChangeListener(seekListener);
		controlsBar.addView(progressSlider, lpSeek);
		// duration label
		durationLabel = ViewUtils.newStartAlignedTextView(this);
		durationLabel.setText(formatTime(0));
		controlsBar.addView(durationLabel, lpText);

		// Create button bar
		buttonRow = new LinearLayout(this);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		decorView.addView(buttonRow);
		ColorStateList iconColors = LocaleManager.getIconTintColor(this);
		// Open, options and capture each get weight 1 and the group gets 3, so all six buttons end
		// up the same width.
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		LinearLayout.LayoutParams lpButtons = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
		// Open button
		openButton = ViewUtils.newPlainCompatViewH(this);
		openButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_media_open, iconColors));
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With scoped storage the picker returns a document uri; otherwise the typed
				// picker is used. Both filter for video types.
				if (FeatureFlags.scopedStorage) {
					ImagePickerLauncher.startTypedOpenUriPicker(ToolVideoCaptureActivity.this, REQUEST_DO_OPEN, "video/*", false, ACTION_CAPTURE_GET_FILE, "Tool.VideoCapture");
				} else {
					ImagePickerLauncher.startTypedPicker(ToolVideoCaptureActivity.this, REQUEST_DO_OPEN, "video/*", false, ACTION_CAPTURE_GET_FILE, "Tool.VideoCapture");
				}
			}
		});
		buttonRow.addView(openButton, lpButton);
		// Group
		LinearLayout buttonGroup = new LinearLayout(this);
		buttonGroup.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.addView(buttonGroup, lpButtons);
		// Previous
		rewindButton = ViewUtils.newPlainCompatViewH(this);
		rewindButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_media_rew, iconColors));
		// Playback buttons start disabled until setEnabled turns them on.
		rewindButton.setEnabled(false);
		rewindButton.setOnClickListener(rewindListener);
		buttonGroup.addView(rewindButton, lpButton);
		// Play/pause
		playPauseButton = ViewUtils.newPlainCompatViewH(this);
		playPauseButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_media_pause, iconColors));
		playPauseButton.setEnabled(false);
		playPauseButton.setOnClickListener(playListener);
		buttonGroup.addView(playPauseButton, lpButton);
		// Next
		forwardButton = ViewUtils.newPlainCompatViewH(this);
		forwardButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_media_fwd, iconColors));
		forwardButton.setEnabled(false);
		forwardButton.setOnClickListener(forwardListener);
		buttonGroup.addView(forwardButton, lpButton);
		// Options
		optionsButton = ViewUtils.newPlainCompatViewH(this);
		optionsButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_option, iconColors));
		optionsButton.setEnabled(false);
		// The speed menu is hidden below API 23.
		optionsButton.setVisibility(Build.VERSION.SDK_INT < 23 ? View.GONE : View.VISIBLE);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpeedMenu();
			}
		});
		buttonRow.addView(optionsButton, lpButton);
		// Action
		captureButton = ViewUtils.newPlainCompatViewH(this);
		captureButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_media_capture, iconColors));
		captureButton.setEnabled(false);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureFrame();
			}
		});
		buttonRow.addView(captureButton, lpButton);

		// Source of the captured frame for the editor
		imageSource = new SaveOptionsView.ImageSource() {
			private ImageInfo settings = new ImageInfo();
			@Override
			public String getSourcePath() {
				// The current time makes each returned path differ from the last.
				return "ToolVideoCaptureActivity:" + System.currentTimeMillis();
			}
			@Override
			public ImageInfo getSettings() {
				return settings;
			}
			@Override
			public Bitmap getBitmap() {
				return frameBitmap;
			}
			@Override
			public void applyEdit(PhotoInfo edit) {
			}
			@Override
			public void setDensity(DimensionValue icc) {
			}
			@Override
			public void setOutputName(String title) {
			}
			@Override
			public boolean isFormatAllowed() {
				// This source does not allow a format choice or further editing.
				return false;
			}
			@Override
			public boolean isEditable() {
				return false;
			}
			@Override
			public String getTitle() {
				return null;
			}
		};
		saveOptionsView = new SaveOptionsView(this, imageSource);
		

		// Add banner bar
		adView = new AdBannerView(this);
		decorView.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onDestroy() {
		frameBitmap = BitmapUtils.recycle(frameBitmap);
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Saves the position, then drops the receiver and nulls it so the next onResume registers
		// a fresh one; unregister errors are only printed.
		pausePlayback();
		adView.pause();
		if(noisyReceiver != null) {
			try {
				unregisterReceiver(noisyReceiver);
			} catch(Throwable t) {
				t.printStackTrace();
			}
			noisyReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		applyFullScreen(AppSettings.isStatusBarShown());
		
		// parse intent
		if(isPermissionPending()) {
			parseIntent();
		}

		adView.updateVisibility();
		// Seeks back to the position that pausePlayback saved in onPause.
		restorePlaybackPosition();
		
		// registers the headset receiver
		noisyReceiver = new AudioNoisyReceiver(this);
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public void setEnabled(boolean enabled) {
		if(playPauseButton != null) {
			playPauseButton.setEnabled(enabled);
		}
		if(forwardButton != null) {
			forwardButton.setEnabled(enabled);
		}
		if(rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}
		if(optionsButton != null) {
			optionsButton.setEnabled(enabled);
		}
		if(captureButton != null) {
			captureButton.setEnabled(enabled);
		}
		if(progressSlider != null) {
			progressSlider.setEnabled(enabled);
		}
		disableUnsupportedControls();
	}

	@Override
	public void hide() {
		// Goes through setOffset, so it sets playing and restarts the progress updates.
		setOffset(3000);
	}
	
	/**
	 * Its single button opens the editor with the uncropped frame.
	 */
	private void showRetryDialog(final String filename) {
		MessageDialog dialog = new MessageDialog(this);
        dialog.setButtonLabel(0, LocaleManager.getString2(this, 44));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
            public void onButtonClicked(MessageDialog dlg, int button) {
				dlg.dismiss();
				openEditor(filename);
			}
        });
        dialog.setTitleAndMessage(null, LocaleManager.getString2(this, 296));
        dialog.show();
	}

	/**
	 * Builds a capture: uri whose path is the chosen name, loads it into the source settings with
	 * the frame's size and refreshes the save view. frameBitmap must already be set.
	 */
	private void openEditor(String title) {
		Uri uri = new Uri.Builder().scheme("capture").authority("media.example").appendPath(title).build();

		// Prepare dimensions
		int width = frameBitmap.getWidth();
		int height = frameBitmap.getHeight();
		ImageInfo settings = imageSource.getSettings(); // Use source settings
		settings.loadFromUri(uri, width, height);
		saveOptionsView.refresh();
	}

	/**
	 * e.g. 3725000 ms gives "1:02:05" and 65000 ms gives "01:05". The result is copied to a String
	 * before the shared builder is used again.
	 */
	private String formatTime(int milliseconds) {
		int totalSeconds = milliseconds / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours   = totalSeconds / 3600;

		timeBuilder.setLength(0);
		if(hours > 0) {
			return timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return timeFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	@Override
	public boolean onMenuItemSelected(int item) {
		return NavMenu.onNavigationItemClick(this, item);
	}

	@Override
	public void show() {
		if (playing) {
			handler.removeMessages(SHOW_PROGRESS);
			playing = false;
			updateProgress();
			updatePlayPauseIcon();
		}
	}

	/**
	 * Clears the remembered name, plays from the start and resets savedPosition so onResume does
	 * not seek back into the previous video.
	 */
	private void setVideoUri(Uri uri) {
		if(uri != null) {
			this.videoUri = uri;
			this.fileName = null;
			videoView.open(videoUri, 0);
			videoView.start();
			savedPosition = 0;
		}
	}

	/**
	 * <p>Sets the media player to control the panel.</p>
	 *
	 * @param player the player to control through this panel's widgets
	 */	
	@Override
	public void setPlayer(MediaController.MediaPlayerControl player) {
		this.mediaControl = player;
		updatePlayPauseIcon();
	}

	/** Shows the controls and starts the progress updates;
	 *  the timeout is not used.
	 */
	@Override
	public void setOffset(int timeout) {
		// Only the first call after show refreshes the controls and sets playing. Every call
		// updates the icon and sends a SHOW_PROGRESS that starts the tick loop.
		if (!playing) {
			updateProgress();
			disableUnsupportedControls();
			playing = true;
		}
		updatePlayPauseIcon();
		handler.sendEmptyMessage(SHOW_PROGRESS);
		
		handler.obtainMessage(FADE_OUT);
	}

	/**
	 * Holds the activity directly; it is registered only between onResume and onPause.
	 */
	private static class AudioNoisyReceiver extends BroadcastReceiver {
		private final ToolVideoCaptureActivity activity;

		public AudioNoisyReceiver(ToolVideoCaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				// Signals that the audio will become 'noisy' soon.'
				// This is most commonly broadcast in response to an job such as a headset being disconnected
				activity.pausePlayback();
			}
		}
	}

	private View.OnClickListener rewindListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = mediaControl.getCurrentPosition();
			// Steps back 5 s (forward steps 15 s), then refreshes the slider and restarts the
			// progress loop through setOffset.
			pos -= 5000; // milliseconds
			mediaControl.seekTo(pos);
			
			updateProgress();
			setOffset(3000);
		}
	};

	private View.OnClickListener playListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			togglePlayback();
			setOffset(3000);
		}
	};

	private View.OnClickListener forwardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = mediaControl.getCurrentPosition();
			pos += 15000; // milliseconds
			mediaControl.seekTo(pos);

			updateProgress();
			setOffset(3000);
		}
	};
}
