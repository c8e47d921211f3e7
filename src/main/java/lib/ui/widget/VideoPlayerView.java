/*
 * Ties a MediaPlayer's lifecycle to the TextureView's surface. A player is opened only when both a
 * URI and a surface exist, and it is prepared asynchronously. Once prepared, it seeks to the
 * pending position, applies the speed, enables the controls and starts if play was requested.
 * Destroying the surface saves the position and releases the player, so a new surface resumes from
 * the same spot. The reported video size feeds the aspect-ratio measurer used by onMeasure.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import app.log.LogHelper;

/**
 * Video surface on a TextureView driven by a MediaPlayer. It is the MediaPlayerControl of its
 * playback controls, keeps the video's aspect ratio and plays at a speed given in percent;
 * TextureView.getBitmap(Bitmap) copies the frame on screen.
 */
public class VideoPlayerView extends TextureView implements MediaController.MediaPlayerControl, TextureView.SurfaceTextureListener {

	private MediaPlayer player;
	private Surface surface;
	private Uri uri;
	/**
	 * Pending position in ms, applied on prepare. It is also filled by seekTo before preparation
	 * and saved when the surface goes away.
	 */
	private int startPosition;
	/**
	 * Gates every player query, because MediaPlayer rejects most calls before it is prepared.
	 */
	private boolean prepared = false;
	/**
	 * Remembers start/pause requests made before preparation, so onPrepared can act on them.
	 */
	private boolean playRequested = false;
	private int playSpeed = 100;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private PlaybackControlListener controls;
	private final AspectRatioMeasurer measurer = new AspectRatioMeasurer();

	public VideoPlayerView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	/**
	 * The playback controls; they get this view as their player.
	 */
	public void setMediaController(PlaybackControlListener controls) {
		this.controls = controls;
		if (controls != null) {
			controls.setPlayer(this);
			// Controls stay disabled until the player is prepared.
			controls.setEnabled(prepared);
		}
	}

	/**
	 * Opens a video, starting at the given position (ms) once prepared.
	 */
	public void open(Uri uri, int positionMs) {
		this.uri = uri;
		this.startPosition = positionMs;
		// The old player is released first. Without a surface, opening waits for
		// onSurfaceTextureAvailable.
		release();
		if (surface != null) {
			openPlayer();
		}
	}

	private void openPlayer() {
		if (uri == null || surface == null) {
			return;
		}
		prepared = false;
		try {
			player = new MediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();
					// The new aspect ratio needs a fresh layout pass.
					measurer.setAspectRatio(videoWidth, videoHeight);
					requestLayout();
					// Position 0 plays from the beginning; any other value is sought before
					// playback can start.
					if (startPosition > 0) {
						mp.seekTo(startPosition);
					}
					applySpeed();
					if (controls != null) {
						controls.setEnabled(true);
					}
					// Honors a start() that arrived before preparation finished.
					if (playRequested) {
						start();
					}
				}
			});
			player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					videoWidth = width;
					videoHeight = height;
					measurer.setAspectRatio(width, height);
					requestLayout();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Clears the request so a later re-prepare does not autoplay a finished video.
					playRequested = false;
					if (controls != null) {
						controls.show();
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					LogHelper.error(VideoPlayerView.this, "MediaPlayer error " + what + "," + extra);
					prepared = false;
					if (controls != null) {
						controls.setEnabled(false);
					}
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			player.setDataSource(getContext(), uri);
			player.setSurface(surface);
			player.prepareAsync();
		} catch (Exception e) {
			LogHelper.error(this, "cannot open video: " + e);
			// On failure, player is left null and the controls disabled.
			release();
		}
	}

	private void release() {
		prepared = false;
		if (player != null) {
			try {
				player.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player = null;
		}
		if (controls != null) {
			controls.setEnabled(false);
		}
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * Play speed in percent (100 = normal).
	 */
	public int getPlaySpeed() {
		return playSpeed;
	}

	public void setPlaySpeed(int percent) {
		// Floor of 1 percent. Example: 150 becomes a speed of 1.5.
		playSpeed = Math.max(1, percent);
		applySpeed();
	}

	private void applySpeed() {
		// PlaybackParams needs API 23; below that, the speed is stored but never applied.
		if (player != null && prepared && Build.VERSION.SDK_INT >= 23) {
			try {
				boolean wasPlaying = player.isPlaying();
				PlaybackParams params = player.getPlaybackParams();
				params.setSpeed(playSpeed / 100f);
				player.setPlaybackParams(params);
				// Setting a speed starts playback; keep a paused player paused.
				if (!wasPlaying) {
					player.pause();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until the video size is known, the view measures like a plain TextureView.
		if (measurer.hasAspectRatio()) {
			AspectRatioMeasurer.MeasuredSize size = measurer.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(size.getWidth(), size.getHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	// ---- SurfaceTextureListener

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		// Attaches the new surface: it opens a player if none exists, otherwise redirects the
		// existing one.
		surface = new Surface(texture);
		if (player == null) {
			openPlayer();
		} else {
			player.setSurface(surface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		// Saves the position only when prepared; otherwise a pending startPosition is kept.
		if (player != null && prepared) {
			startPosition = player.getCurrentPosition();
		}
		release();
		if (surface != null) {
			surface.release();
			surface = null;
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}

	// ---- MediaPlayerControl

	@Override
	public void start() {
		// Recorded even before preparation, so onPrepared can start playback.
		playRequested = true;
		if (player != null && prepared) {
			// Starts playback, then applies the speed, which pauses if it saw the player stopped,
			// then starts again if it is not playing.
			player.start();
			applySpeed();
			if (!player.isPlaying()) {
				player.start();
			}
		}
	}

	@Override
	public void pause() {
		playRequested = false;
		if (player != null && prepared && player.isPlaying()) {
			player.pause();
		}
	}

	@Override
	public int getDuration() {
		// -1 signals an unknown duration to the controls.
		return (player != null && prepared) ? player.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return (player != null && prepared) ? player.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (player != null && prepared) {
			player.seekTo(pos);
		} else {
			// A seek before preparation becomes the start position.
			startPosition = pos;
		}
	}

	@Override
	public boolean isPlaying() {
		return player != null && prepared && player.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return player != null ? player.getAudioSessionId() : 0;
	}
}
