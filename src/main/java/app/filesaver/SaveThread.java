/*
 * Performs file writes on one background looper thread, in the order they were queued. queueWrite
 * posts a path and a byte array, and the handler passes them to writeFile. writeFile writes to the
 * path plus "_" and renames that file over the target only if the thread was not interrupted. The
 * writing flag is guarded by this object's monitor, so isWriting can poll it and cancelWrite
 * interrupts only while a write is running.
 */
package app.filesaver;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import lib.file.FileUtils;
import app.log.LogHelper;

public class SaveThread extends HandlerThread {
	private Handler handler;

	private boolean writing;

	public SaveThread(String name) {
		super(name, Process.THREAD_PRIORITY_BACKGROUND);

		// The thread must be started before getLooper, which waits until the looper exists; the
		// handler then runs every message on this thread.
		start();
		handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					final Object[] args = (Object[]) msg.obj;
					// Clearing obj removes the message's reference to the path and data.
					msg.obj = null;
					writeFile((String) args[0], (byte[]) args[1]);
				}
			}
		};
	}

	public synchronized boolean isWriting() {
		return writing;
	}

	@Override
	public void run() {
		LogHelper.info(SaveThread.this, "FileSaver: started: " + this);
		long start = System.currentTimeMillis();
		super.run();
		LogHelper.info(SaveThread.this, "FileSaver: finished: " + this + ", runningTime=" + (System.currentTimeMillis() - start) + "ms");
	}

	private void writeFile(String path, byte[] data) {
		synchronized (this) {
			writing = true;
		}
		boolean ok = false;
		int length = 0;

		LogHelper.info(SaveThread.this, "FileSaver: start: " + path);
		long start = System.currentTimeMillis();

		FileOutputStream stream = null;
		FileChannel channel = null;

		try {
			// write to a temporary file first, then rename it over the target
			String tempPath = path + "_";
			// An existing temporary file is overwritten. With null data an empty file is created
			// and still renamed over the target.
			stream = new FileOutputStream(tempPath);

			if (data != null) {
				length = data.length;
				ByteBuffer buffer = ByteBuffer.wrap(data);
				channel = stream.getChannel();
				// FileChannel.write may write fewer bytes than remain, so it loops until the
				// buffer is drained.
				while (buffer.remaining() > 0) {
					channel.write(buffer);
				}
				channel.close();
			}
			stream.close();

			// interrupted() also clears the flag. An interrupt that arrived before this check
			// leaves the target unchanged and the temporary file in place.
			if (!interrupted()) {
				FileUtils.rename(tempPath, path);
				ok = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		finally {
			// These close calls matter when an exception skipped the earlier ones; after a normal
			// close they do nothing further.
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		LogHelper.info(SaveThread.this, "FileSaver: end: " + path + " : " + ok + "," + length + "," +
				(System.currentTimeMillis() - start) + "ms");
		synchronized (this) {
			// Clears an interrupt that arrived after the check, so it cannot cancel the next queued
			// write; cancelWrite cannot interrupt again before writing is cleared.
			interrupted();
			writing = false;
		}
	}

	public void queueWrite(String path, byte[] bytes) {
		handler.sendMessage(handler.obtainMessage(0, new Object[]{path, bytes}));
	}

	public synchronized void cancelWrite() {
		if (writing) {
			interrupt();
			LogHelper.info(SaveThread.this, "FileSaver: cancelSave");
		}
	}
}
