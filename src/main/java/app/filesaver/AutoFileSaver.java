/*
 * Saves data to a file in the app's "autosave" directory on a timer, but only while content is
 * marked changed. A WeakHandler delivers message 0 after delayMillis, and handleMessage then calls
 * saveAndReschedule. That method asks the DataProvider to supply pendingData through setData,
 * queues the array on a background SaveThread and posts the next tick. Until configure sets a
 * non-null file name and a positive delay, starting, resuming, pausing, discarding and lookups
 * have no effect (getFilePath throws instead); reset clears both values. setChanged marks new
 * content, and each queued or empty save clears that flag again.
 */
package app.filesaver;

import android.content.Context;
import android.os.Message;

import java.io.File;

import lib.file.FileUtils;
import app.log.LogHelper;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;
import lib.exception.LFileNotFoundException;

public class AutoFileSaver implements WeakHandler.MessageCallback {

	private final DataProvider provider;
	private final WeakHandler handler = new WeakHandler(this);
	private final SaveThread writer = new SaveThread("FileSaver");

	private Context context;

	private String fileName;
	private byte[] pendingData;
	private long delayMillis;
	private boolean running = false;
	private boolean changed = false;

	public AutoFileSaver(Context c, DataProvider dp) {
		context = c;
		provider = dp;
	}

	/**
	 * Skips the write when nothing changed or when the previous write is still running; in the
	 * second case changed stays true, so the next tick retries. prepareData is expected to call
	 * setData, and a false result clears changed without writing. The finally block drops this
	 * object's reference to pendingData and reschedules even after an LException, so one failure
	 * does not end the periodic cycle.
	 */
	private void saveAndReschedule(boolean reschedule) {
		if (!isConfigured()) {
			LogHelper.info(AutoFileSaver.this, "AutoFileSaver: disabled");
			return;
		}
		try {
			if (!changed) {
				LogHelper.info(AutoFileSaver.this, "AutoFileSaver: no change after last save");
			} else if (writer.isWriting()) {
				LogHelper.info(AutoFileSaver.this, "AutoFileSaver: the previous write operation was not finished");
			} else {
				LogHelper.info(AutoFileSaver.this, "AutoFileSaver: start");
				if (!provider.prepareData(AutoFileSaver.this)) {
					changed = false;
					LogHelper.info(AutoFileSaver.this, "AutoFileSaver: no data");
				} else {
					writer.queueWrite(StorageUtils.getAppDirPath(context, "autosave", fileName), pendingData);
					changed = false;
					LogHelper.info(AutoFileSaver.this, "AutoFileSaver: end");
				}
			}
		} catch (LException ex) {
			ex.printStackTrace();
			LogHelper.error(AutoFileSaver.this, "AutoFileSaver: error");
		} finally {
			pendingData = null;
			if (reschedule) {
				handler.sendEmptyMessageDelayed(0, delayMillis);
			}
		}
	}

	private boolean isConfigured() {
		// reset sets delayMillis to 0, which alone makes this false.
		return fileName != null && delayMillis > 0 && provider != null;
	}

	/**
	 * Clearing the weak target makes messages already queued on the handler do nothing; quitting
	 * ends the writer thread, which cannot be started again, so later saves are not written.
	 */
	public void release() {
		handler.clearTarget();
		writer.quit();
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void resume() {
		if (isConfigured() && running) {
			handler.sendEmptyMessageDelayed(0, delayMillis);
			LogHelper.info(AutoFileSaver.this, "AutoFileSaver: resumed");
		}
	}

	/**
	 * Stops the timer and interrupts a running write, so that write skips its rename if the
	 * interrupt lands before its check; it then deletes the saved file and ignores any failure to
	 * do so.
	 */
	public void discard() {
		if (!isConfigured()) {
			return;
		}

		stop();

		writer.cancelWrite();
		try {
			FileUtils.delete2(StorageUtils.getAppDirPath(context, "autosave", fileName));
		} catch (LException ignored) {
		}
	}

	public void reset() {
		stop();
		fileName = null;
		delayMillis = 0;
	}

	/**
	 * The running guard keeps repeated calls from stacking ticks, and removeMessages drops any
	 * tick already posted by resume.
	 */
	public void start() {
		if (!running && isConfigured()) {
			running = true;
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, delayMillis);
		}
	}

	/**
	 * Clearing changed here means edits made before stop are only saved after a later
	 * setChanged(true).
	 */
	public void stop() {
		running = false;
		changed = false;
		handler.removeMessages(0);
	}

	@Override
	public void handleMessage(WeakHandler t, Message msg) {
		if (msg.what == 0) {
			saveAndReschedule(true);
		}
	}

	/**
	 * Returns 0 when unconfigured, when the file is missing or empty, or when the path cannot be
	 * resolved.
	 */
	public long getLastModified() {
		if (!isConfigured()) {
			return 0;
		}

		try {
			File file = new File(StorageUtils.getAppDirPath(context, "autosave", fileName));
			if (file.exists() && file.length() > 0) {
				return file.lastModified();
			}
		} catch (LException ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	public void configure(String f, int d) {
		this.fileName = f;
		this.delayMillis = d;
	}

	public void setData(byte[] d) {
		this.pendingData = d;
	}

	public void setPaused(boolean b) {
		// Only pausing does anything: it saves at once without rescheduling.
		if (!b) {
			return;
		}

		if (isConfigured()) {
			// Removing the pending tick first makes this save the only one; running stays true, so
			// resume can restart the cycle later.
			handler.removeMessages(0);
			saveAndReschedule(false);
			LogHelper.info(AutoFileSaver.this, "AutoFileSaver: paused");
		}
	}

	public String getFilePath() throws LExternalStorageAccessException, LExternalStorageNoneException, LExternalStorageReadOnlyException, LFileNotFoundException {
		if (!isConfigured()) {
			throw new LFileNotFoundException(null, null);
		}
		return StorageUtils.getAppDirPath(context, "autosave", fileName);
	}

	public interface DataProvider {
		boolean prepareData(AutoFileSaver saver) throws LException;
	}
}
