/*
 * Shows error dialogs shaped by the exception type and builds email bug reports, optionally with a
 * device log attached. showErrorDialog chooses buttons per exception class; the native,
 * wrapped-source and generic paths offer a report button that opens showExceptionDialog. That
 * dialog captures the stack trace and asks whether to attach the log. sendOrAttachReport either
 * calls sendBugReport at once or first runs writeLogcatFile under a ProgressTask and sends from
 * its dismiss listener. reportBug enters the same flow with no exception, so the email gets the
 * reproduce/expected/actual template instead of a stack trace.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import app.activity.imageoptions.AppLinks;
import app.provider.FileShareProvider;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;
import lib.exception.LHelpException;
import lib.exception.LNativeException;
import lib.exception.LOutOfMemoryException;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.SeparatedButtonBar;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import base.cloud.Analytics;

public class ErrorReporter {
	
	// Dumps the logcat buffer into a file in the cache directory
	private static File writeLogcatFile(Context context) {
		// Returns null if the cache directory can't be resolved or the dump can't be read or
		// written; otherwise returns the freshly written file.
		String filePath;
		try {
			filePath = StorageUtils.getCacheDir(context) + "/PhotoEditorLog.txt";
		} catch (LException e) {
			e.printStackTrace();
			return null;
		}
		
		// Delete old temp file
		File file = new File(filePath);
		// Any previous dump is removed first; an exception here is only printed, so the new dump
		// is still attempted.
		try { file.delete(); } catch (Exception e) { e.printStackTrace(); }

		Process process = null;
		BufferedReader bufferedReader = null;
		BufferedOutputStream outputStream = null;
		try {
			String cmd = "/system/bin/logcat -v threadtime -d"; // thread-time format + dump only
			// The -d flag makes logcat exit after dumping the buffer, so readLine reaches end of
			// stream instead of blocking.
			process = Runtime.getRuntime().exec(cmd);
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			String line;
			outputStream.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}); // UTF-8 BOM
			while ((line = bufferedReader.readLine()) != null) {
				// String.getBytes uses the platform default charset, which on Android is UTF-8 and
				// matches the BOM written above.
				outputStream.write(line.getBytes());
				outputStream.write("\n".getBytes());
			}
			// Closing inside the try flushes the buffer, so a write failure reaches the catch and
			// yields null instead of a truncated file.
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) { e.printStackTrace(); }
            // The error stream is closed and the process destroyed whether the dump succeeded or
            // not.
            if (process != null) {
                try {
                    process.getErrorStream().close();
                } catch (IOException e) { e.printStackTrace(); }
                process.destroy();
            }
		}
		return file;
	}
	
	/**
	 * A null stackTrace means a user-initiated report, which adds the blank
	 * reproduce/expected/actual sections; otherwise the trace is appended after the device
	 * information. The leading blank lines leave room for the user to type.
	 */
	public static void sendBugReport(BaseActivity activity, String stackTrace, File logcatFile) {
		String subject = "[" + LocaleManager.getDefaultLocaleName() + " 10.01.01] Bug Report";
		String message = "\n\n\n\n\n"; // for spacing
		if (stackTrace == null) {
			message += "[Steps to reproduce]\n\n\n\n"
					+ "[Expected Result]\n\n\n\n"
					+ "[Actual Result]\n\n\n\n";
		}
		message += "[Device Information]\n";
		message += DisplayUtil.getDeviceInfo(activity);
		if (stackTrace != null) {
			message += "\n[StackTrace]\n" + stackTrace + "\n\n";
		}
		
		// Execute email client to send the report and the logcat file that was created
		Uri attachmentUri = null;
		// The log lives in app-private cache, so it is attached through the share provider's URI
		// rather than a plain file URI.
		if (logcatFile != null) {
			String mimeType = StorageUtils.getMimeType(activity, Uri.fromFile(logcatFile));
			if (mimeType == null)
				mimeType = "application/octet-stream";
			attachmentUri = FileShareProvider.getInstance().getShareUri(logcatFile.getPath(), null, mimeType);
		}
		Intent emailIntent = IntentFactory.createEmailIntent("bugreport@mail.example", subject, message, attachmentUri);
		try {
			// If no app can handle the email intent, startActivity throws and the failure is
			// routed to the activity's own error handler.
			activity.startActivity(emailIntent);
		} catch (Exception e) {
			activity.onError(19, null, null);
		}
	}
	
	public static void reportBug(BaseActivity activity) {
		showExceptionDialog(activity, null);
	}
	
	/**
	 * Picks one of five layouts: no exception gives a plain message; out-of-memory gives help and
	 * restart buttons plus an analytics event; native errors give help and report; help exceptions
	 * give their own help link and a report button only when they wrap a source; anything else
	 * gives a report button unless external storage is missing or read-only.
	 */
	public static void showErrorDialog(final BaseActivity activity, String errMsg, String details, final LException exception) {
		if (exception == null) {
			MessageDialog dialog = new MessageDialog(activity);
			dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
			dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
				@Override
				public void onButtonClicked(MessageDialog dialog, int which) {
					dialog.dismiss3();
				}
			});
			if (details != null)
				errMsg += "\n\n" + details;
			dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), errMsg);
			dialog.show();
			
		} else if (exception instanceof LOutOfMemoryException) {
			final MessageDialog dialog = new MessageDialog(activity);
			SeparatedButtonBar bar = new SeparatedButtonBar(activity);
			bar.addButton(LocaleManager.getString2(activity, 57), R.drawable.ic_help, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLinks.openFaq(activity, "oom-error");
				}
			});
			bar.addButton(LocaleManager.getString2(activity, 328), R.drawable.ic_nav_restart, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss3();
					Intent intent = new Intent(activity, RestartActivity.class);
					activity.startActivity(intent);
				}
			});
			dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
			dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
				@Override
				public void onButtonClicked(MessageDialog dialog, int which) {
					dialog.dismiss3();
				}
			});
			dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), LocaleManager.getString2(activity, 24));
			dialog.setContentView(bar, false);
			dialog.show();
			
			int memClass = MemoryLimits.getMemoryClass(activity);
			// Buckets the memory class by upper bound, e.g. 192 is below 256 and logs "oom-255",
			// while 1024 or more logs plain "oom".
			String eventName =
					(memClass<32) ? "oom-31" : (memClass<64) ? "oom-63" : (memClass<128) ? "oom-127" : (memClass<256) ? "oom-255"
					: (memClass<384) ? "oom-383" : (memClass<512) ? "oom-511" : (memClass<768) ? "oom-767" : (memClass<1024) ? "oom-1023" : "oom";
			Analytics.logEvent(activity, "etc", eventName);
			
			exception.printStackTrace();
		} else if (exception instanceof LNativeException) {
			MessageDialog dialog = new MessageDialog(activity);
			SeparatedButtonBar bar = new SeparatedButtonBar(activity);
			bar.addButton(LocaleManager.getString2(activity, 57), R.drawable.ic_help, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLinks.openFaq(activity, "native-error");
				}
			});
			bar.addButton(LocaleManager.getString2(activity, 726), R.drawable.ic_nav_report, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss3();
					// The report carries the native exception's own stack trace.
					showExceptionDialog(activity, exception);
				}
			});
			dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
			dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
				@Override
				public void onButtonClicked(MessageDialog dialog, int which) {
					dialog.dismiss3();
				}
			});
			dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), LocaleManager.getString2(activity, 25));
			dialog.setContentView(bar, false);
			dialog.show();
			
			Analytics.logEvent(activity, "etc", "native-exception");

		} else if (exception instanceof LHelpException) {
			final LHelpException e = (LHelpException)exception;
			// May be null, in which case only the help button is shown.
			final LException sourceException = e.getException();
			
			MessageDialog dialog = new MessageDialog(activity);
			SeparatedButtonBar bar = new SeparatedButtonBar(activity);
			bar.addButton(LocaleManager.getString2(activity, 57), R.drawable.ic_help, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLinks.openFaq(activity, e.getHelpUrl());
				}
			});
			if (sourceException != null) {
				bar.addButton(LocaleManager.getString2(activity, 726), R.drawable.ic_nav_report, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss3();
						showExceptionDialog(activity, sourceException);
					}
				});
			}
			dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
			dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
				@Override
				public void onButtonClicked(MessageDialog dialog, int which) {
					dialog.dismiss3();
				}
			});
			if (details != null)
				errMsg += "\n\n" + details;
			dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), errMsg);
			dialog.setContentView(bar, false);
			dialog.show();
			
		} else {
			MessageDialog dialog = new MessageDialog(activity);
			SeparatedButtonBar bar = null;
			// Missing or read-only storage is not reported, so bar stays null and no content view
			// is set.
			if (exception instanceof LExternalStorageNoneException
					|| exception instanceof LExternalStorageReadOnlyException) {
				// Do not send bug report
			} else {
				bar = new SeparatedButtonBar(activity);
				bar.addButton(LocaleManager.getString2(activity, 726), R.drawable.ic_nav_report, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss3();
						showExceptionDialog(activity, exception);
					}
				});
			}
			dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
			dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
				@Override
				public void onButtonClicked(MessageDialog dialog, int which) {
					dialog.dismiss3();
				}
			});
			// Only the immediate cause is checked; a timeout nested deeper adds no hint.
			if (exception.getCause() instanceof java.net.SocketTimeoutException) {
				errMsg += "\n\n" + LocaleManager.getString2(activity, 30);
			}
			if (details != null)
				errMsg += "\n\n" + details;
			dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), errMsg);
			if (bar != null)
				dialog.setContentView(bar, false);
			dialog.show();
		}
	}
	
	/**
	 * A null exception leaves stackTrace null, which makes sendBugReport add the reproduce
	 * template. Otherwise the full printed trace, including causes, is captured as text.
	 */
	private static void showExceptionDialog(final BaseActivity activity, final Exception exception) {
		final String stackTrace;
		if (exception == null) {
			stackTrace = null;
		} else {
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter));
			stackTrace = stringWriter.toString();
		}

		MessageDialog dialog = new MessageDialog(activity);
		final int verticalPadding = LocaleManager.dpToPx(activity, 16);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final CheckBox checkBox = ViewUtils.newStartCenteredView(activity);
		checkBox.setText(LocaleManager.getString2(activity, 727));
		layout.addView(checkBox);
		TextView messageView = ViewUtils.newStartAlignedTextView(activity);
		messageView.setText(LocaleManager.getString2(activity, 729));
		messageView.setPadding(0, verticalPadding, 0, 0);
		layout.addView(messageView);
		
		dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(activity, 726));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				// Dismissed before acting, so both buttons close the dialog; only button 0 goes on
				// to send.
				dialog.dismiss3();
				if (which == 0) {
					sendOrAttachReport(activity, stackTrace, checkBox.isChecked());
				}
			}
		});
		dialog.setCustomView(layout);
		dialog.show();
	}
	
	private static void sendOrAttachReport(final BaseActivity activity, final String stackTrace, boolean attachLogcatFile) {
		if (!attachLogcatFile) {
			sendBugReport(activity, stackTrace, null);
			
		} else {
			// Carries the file from the background runnable to the dismiss listener; it stays null
			// if writing failed, and the report is then sent without an attachment.
			final File[] logcatFileRef = new File[1];
			ProgressTask task = new ProgressTask(activity);
			task.setMessage(LocaleManager.getString2(activity, 728));
			task.setDismissListener(new ProgressTask.DismissListener() {
				@Override
				public void onDismiss(ProgressTask sender) {
					// Sending happens in the dismiss listener, so it uses whatever the runnable
					// stored in logcatFileRef.
					sendBugReport(activity, stackTrace, logcatFileRef[0]);
				}
			});
			task.runWithProgress(new Runnable() {
				@Override
				public void run() {
					logcatFileRef[0] = writeLogcatFile(activity);
				}
			});
		}
	}
}
