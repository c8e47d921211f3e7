/*
 * Builds the settings dialog for a batch image task, then runs the task while showing its progress
 * and log. onResults lets the task add its own views through bindView. It then adds shared output
 * controls (folder, filename, overwrite, format, quality, XMP) and wires them to one SaveOptions,
 * seeded from the newest preset saved under a per-task history key. Confirming validates the
 * input, copies the widget values into the options and, through ConfirmStartRunnable and
 * StartRunnable, calls startTask. During the run, display and bindData update the status line, the
 * log and the progress bar. cancelTask hands the collected results to the listener and records the
 * options as history.
 */
package app.activity;

import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import app.activity.imageoptions.FormatButton;
import app.activity.imageoptions.FormatButton.FormatChangedListener;
import app.activity.imageoptions.ImageOptionsView;
import app.activity.imageoptions.ImageQualityView;
import app.filesaver.Template;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;
import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.MessageDialog.ButtonClickListener;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BatchTaskView extends BasePage
{
	/**
	 * Views the task registered through bindView, in call order; findView indexes into this list,
	 * and onResults places these views first in the form.
	 */
	private ArrayList<View> itemViews = new ArrayList<>();
	/**
	 * Items of successful jobs, gathered by bindData and passed to notifyListener in cancelTask.
	 */
	private ArrayList<ImageSource> results = new ArrayList<>();
	/**
	 * task, taskParams, taskKey and history are set together by startTask and cleared together by
	 * cancelTask, so a non-null task means a run is active.
	 */
	private ImageSaveTask task;
	private SaveOptions taskParams;
	private String taskKey;
	private FilterValues history;
	/**
	 * Error color as an HTML hex string, used in the font tags that bindData writes to the log.
	 */
	private String errorColor;

	private TextView statusView, logView;
	private ProgressBar smallProgress, progressBar;
	private MessageDialog progressDialog;

	public BatchTaskView(BaseActivity activity)
	{
		super(activity);
		int errorColorId = LocaleManager.getDialogStyleFromAttr(activity, R.attr.colorError);
		// The alpha byte is masked off and the rest is printed as six hex digits, so a color int
		// of 0xFFB00020 becomes "#B00020".
		errorColor = String.format(Locale.US, "#%06X", (0xFFFFFF & errorColorId));
	}

	/**
	 * Repeated calls are harmless: the listener call, cancellation and history save happen only
	 * while a task is held, and keep-screen-on is released on every call.
	 */
	private void cancelTask()
	{
		if ( task != null )
		{
			// The listener receives the successes collected so far before the task is cancelled,
			// so a partial run still reports its output.
			notifyListener(results);
			task.cancel(true);
			recordHistory(task, taskParams, taskKey, history);
			task = null;
			taskParams = null;
			taskKey = null;
			history = null;
		}
		DisplayUtil.setKeepScreenOn(getActivity(), false);
	}

	@Override
	public void refresh()
	{
		// Button 1, which cancels the task in startTask's listener, is disabled, and button 0,
		// which closes the dialog, is enabled.
		progressDialog.setButtonEnabled(1, false);
		progressDialog.setButtonEnabled(0, true);
		smallProgress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the page stops any running task, so neither the work nor the keep-screen-on flag
		// outlives the page.
		cancelTask();
	}

	@Override
	public void onResults(ArrayList<ImageSource> sources)
	{
		super.onResults(sources);
		final BaseActivity activity = getActivity();
		final ImageSaveTask currentTask = getHost();
		final ArrayList<ImageSource> list = sources;

		// Both lists are emptied before the task binds new views, so nothing from an earlier
		// dialog is shown again or reported.
		results.clear();
		itemViews.clear();

		LinearLayout.LayoutParams layoutParams;
		int i, count;
		ImageButton button;
		Button pathButton;
		LinearLayout row;
		// The key is built from the task's menu text; its first preset seeds the form, and an
		// empty FilterValues is used when none is stored.
		final String historyKey = "Batch.TaskHistory."+currentTask.getMenuText();
		List<FilterValues> historyList = SettingsStore.getInstance().getPresets(historyKey);
		final FilterValues history = ( historyList.size() > 0 ) ? historyList.get(0) :
				new FilterValues();
		final SaveOptions options = new SaveOptions(history);
		// The task is set up before the layout is built, so any views it passes to bindView during
		// these calls are in itemViews when the loop below adds them.
		currentTask.bind(this, getSizeLimit());
		currentTask.loadSettings(history);
		currentTask.setupPage(this, activity);
		options.skipKeyBytes = !currentTask.preservesIccProfile();

		ScrollView scrollView = new ScrollView(activity);
		final LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setFocusableInTouchMode(true);
		scrollView.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1));
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = LocaleManager.dpToPx(activity, 8);

		// Task views go in first, so child indices 0 to n-1 belong to the task; the
		// RenameOperation branch relies on this.
		for ( View v : itemViews )
		{
			content.addView(v, layoutParams);
		}

		TextView caption = ViewUtils.newCaptionTextView(activity);
		caption.setText(LocaleManager.getString2(activity, 367));
		content.addView(caption);

		pathButton = ViewUtils.newCompatFrameView(activity);
		pathButton.setSingleLine(false);
		content.addView(pathButton, layoutParams);

		row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(row, layoutParams);

		final TextInputEditText editText = ViewUtils.newTextInputEditText(activity);
		editText.setText(options.filename);
		ViewUtils.moveCursorToEndPosted(editText);
		editText.setSingleLine(true);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);

		TextInputLayout textLayout = ViewUtils.newTextInputLayout(activity);
		textLayout.addView(editText);
		textLayout.setHint(LocaleManager.getString2(activity, 368));
		row.addView(textLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1));

		button = ViewUtils.newPlainCompatViewH(activity);
		button.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity,
				R.drawable.ic_plus));
		button.setOnClickListener(new ValueClickListener(this, activity, options, editText));
		row.addView(button);

		final CheckBox overwriteBox = ViewUtils.newStartCenteredView(activity);
		overwriteBox.setText(LocaleManager.getString2(activity, 369));
		overwriteBox.setChecked(options.overwrite);
		content.addView(overwriteBox);

		final FormatButton formatButton = new FormatButton(activity, options.format);
		content.addView(formatButton, layoutParams);

		final ImageQualityView qualityView = new ImageQualityView(activity, options.format,
				false, true, options.extras);
		qualityView.setQuality(options.quality);
		content.addView(qualityView, layoutParams);

		final ImageOptionsView optionsView = new ImageOptionsView(activity, options.format);
		content.addView(optionsView, layoutParams);

		final View xmpPanel = XmpOptionsPanel.createSettingRow(activity, 2, true,
				options.exifWriter, options);
		content.addView(xmpPanel, layoutParams);

		// a content path can't be used without SAF support, so fall back to the default output folder
		if ( !AppSettings.isSafEnabled() && StorageHelper.isContentPath(options.directory) )
		{
			options.directory = StorageUtils.getExternalPath("output");
		}
		pathButton.setText(StorageHelper.getDisplayPath(activity, options.directory));
		// PickResultHandler applies the same overwrite rule whenever the folder changes.
		if ( StorageHelper.isContentPath(options.directory) )
		{
			overwriteBox.setVisibility(View.GONE); // no overwrite option for content paths
		}
		else
		{
			overwriteBox.setVisibility(View.VISIBLE);
		}

		pathButton.setOnClickListener(new PickButtonListener(this, activity, options, pathButton,
				overwriteBox));

		// Quality is shown only for formats that support it, and the XMP panel only for JPEG.
		formatButton.setOnFormatChangedListener(new FormatChangedListener()
		{
			@Override
			public void onFormatSelected(ImageFormat newFormat)
			{
				qualityView.setImageFormat(newFormat);
				qualityView.setVisibility(LBitmapCodec.supportsQuality(newFormat) ? View.VISIBLE :
						View.GONE);
				if ( newFormat == ImageFormat.JPEG )
					xmpPanel.setVisibility(View.VISIBLE);
				else
					xmpPanel.setVisibility(View.GONE);

				optionsView.setImageFormat(newFormat);
			}
		});
		// Called after the listener is attached, so if setFormat notifies it, the dependent views
		// match the initial format.
		formatButton.setFormat(options.format);

		statusView = ViewUtils.newGravityTextView(activity, Gravity.CENTER_HORIZONTAL);
		content.addView(statusView, layoutParams);

		// Runs after statusView exists, so a display call made here has a target.
		currentTask.updateInfo(this);

		// Hides every child after the task's own views. For example, with 3 task views the nine
		// shared views make 12 children, and indices 3 to 11 are hidden, including statusView.
		if ( currentTask instanceof RenameOperation )
		{
			for ( i = itemViews.size(), count = content.getChildCount(); i < count; ++i )
			{
				View v = content.getChildAt(i);
				if ( v != null )
					v.setVisibility(View.GONE); // hide the remaining items
			}
		}
		else if ( currentTask instanceof JpegFormat )
		{
			// JpegFormat tasks always write JPEG, so the format is fixed and its choosers hidden;
			// the XMP panel stays visible, while the TimeShiftOption branch hides it too.
			formatButton.setFormat(ImageFormat.JPEG);
			formatButton.setVisibility(View.GONE);
			qualityView.setVisibility(View.GONE);
			optionsView.setVisibility(View.GONE);
		}
		else if ( currentTask instanceof TimeShiftOption  )
		{
			formatButton.setFormat(ImageFormat.JPEG);
			formatButton.setVisibility(View.GONE);
			qualityView.setVisibility(View.GONE);
			optionsView.setVisibility(View.GONE);
			xmpPanel.setVisibility(View.GONE);
		}

		final MessageDialog dialog = new MessageDialog(activity);
		// A one-element array serves as a mutable flag shared by the dismiss callback and
		// StartRunnable. It starts true, so closing the dialog without starting saves the form as
		// history.
		final boolean[] saveOnDismiss = new boolean[] { true };
		final Runnable confirmStart = new ConfirmStartRunnable(this, activity, dialog,
				saveOnDismiss, currentTask, list, options, historyKey, history);
		dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
		dialog.setButtonClickListener(new ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog dlg, int which)
			{
				// Button 0 tries to start the task; any other button only closes the dialog.
				if ( which == 0 )
				{
					// Rename tasks skip the folder, filename and format checks; after validation
					// they request storage access, and that request runs the confirmation.
					if ( currentTask instanceof RenameOperation )
					{
						String message = currentTask.validate(BatchTaskView.this);
						if ( message != null )
						{
							activity.onError(message, null, null);
						}
						else
						{
							((RenameOperation)currentTask).requestStorageAccess(activity, list,
									confirmStart);
						}
					}
					else
					{
						String message = currentTask.validate(BatchTaskView.this);
						if ( message != null )
						{
							activity.onError(message, null, null);
							return;
						}

						// The checks run in order: folder accessible, folder writable,
						// content-path handling, then a non-empty name. Each failure reports an
						// error and returns, leaving the dialog open.
						String path = options.directory;
						if ( !StorageHelper.isAccessiblePath(path) )
						{
							Template template = new Template(
									LocaleManager.getString2(activity, 255));
							template.setValue("name", LocaleManager.getString2(activity, 367));
							activity.onError(template.render(), null, null);
							return;
						}

						if ( !StorageHelper.isPathWritable(activity, path, true) )
						{
							activity.onError(LocaleManager.getString2(activity, 374), null, null);
							return;
						}

						if ( StorageHelper.isContentPath(path) )
						{
							options.active = true;
							// content path: use an app folder for the output files
							try
							{
								options.label = StorageUtils.getExternalFilesDirPath(activity, "batch",
										null, true);
							}
							catch (LException ex)
							{
								// If the external app folder can't be used, the internal files
								// folder is tried; only when both fail is an error shown and the
								// start aborted.
								try
								{
									options.label = StorageUtils.getFilesDirPath(activity, "batch",
											null, true);
								}
								catch (LException ex2)
								{
									activity.onError(LocaleManager.getString2(activity, 252),
											null, null);
									return;
								}
							}
						}

						String name = editText.getText().toString().trim();
						// The name is trimmed first, so input such as "   " is rejected as empty.
						if ( name.length() <= 0 )
						{
							Template template = new Template(
									LocaleManager.getString2(activity, 255));
							template.setValue("name", LocaleManager.getString2(activity, 368));
							activity.onError(template.render(), null, null);
							return;
						}

						// store the current options before starting the task
						options.filename = name;
						options.overwrite = overwriteBox.isChecked();
						options.format = formatButton.getFormat();
						// Formats without a quality setting get 100, whatever the hidden slider
						// holds.
						options.quality = LBitmapCodec.supportsQuality(options.format) ?
								qualityView.getQuality() : 100;
						options.backgroundColor = optionsView.getImageBackgroundColor();
						optionsView.putOptions(options.extras);

						confirmStart.run();
					}
				}
				else
				{
					dialog.dismiss();
				}
			}
		});
		dialog.setDismissCallback(new MessageDialog.DismissCallback()
		{
			@Override
			public void onDialogDismissed(MessageDialog dialog)
			{
				// Only a dismiss that didn't start the task saves the form. validate runs here,
				// but its message is ignored.
				if ( saveOnDismiss[0] )
				{
					currentTask.validate(BatchTaskView.this);
					options.filename = editText.getText().toString().trim();
					options.overwrite = overwriteBox.isChecked();
					options.format = formatButton.getFormat();
					options.quality = LBitmapCodec.supportsQuality(options.format) ?
							qualityView.getQuality() : 100;
					options.backgroundColor = optionsView.getImageBackgroundColor();
					recordHistory(currentTask, options, historyKey, history);
				}
				// After the dialog closes, display does nothing and findView returns null.
				itemViews.clear();
				statusView = null;
			}
		});

		dialog.setCustomView(scrollView);
		dialog.setSizeLimits(460, 0);
		dialog.show();
	}

	/**
	 * Cancels any previous run first, which records that run's history. It then builds the
	 * progress dialog from the batch_worker layout and starts the task.
	 */
	final void startTask(ImageSaveTask task, ArrayList<ImageSource> list, SaveOptions options,
		String taskKey, FilterValues history)
	{
		cancelTask();

		final BaseActivity activity = getActivity();

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.batch_worker, null);
		logView = (TextView)view.findViewById(R.id.log_textview);
		smallProgress = (ProgressBar)view.findViewById(R.id.progressbar_small);
		progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
		progressBar.setProgress(0);

		progressDialog = new MessageDialog(activity);
		progressDialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		progressDialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
		// Not cancelable, so the dialog closes only through its buttons, and each of those paths
		// reaches cancelTask.
		progressDialog.setCancelable(false);
		progressDialog.setButtonClickListener(new ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog dlg, int which)
			{
				// Button 1 cancels the task but keeps the log open; button 0 closes the dialog,
				// and the dismiss callback then cancels.
				if ( which == 1 )
					cancelTask();
				else
					progressDialog.dismiss();
			}
		});
		progressDialog.setDismissCallback(new MessageDialog.DismissCallback()
		{
			@Override
			public void onDialogDismissed(MessageDialog dlg)
			{
				cancelTask();
			}
		});
		// Button 0 stays disabled until refresh enables it.
		progressDialog.setButtonEnabled(0, false);
		progressDialog.setCustomView(view);
		progressDialog.setLandscapeSize(90, 90);
		progressDialog.show();

		// Fields are stored before start, so cancelTask can record history for a run that is
		// cancelled at once. logView and progressBar are already assigned for bindData.
		this.taskParams = options;
		this.taskKey = taskKey;
		this.history = history;
		this.task = task;
		this.task.start(list, options);
		DisplayUtil.setKeepScreenOn(activity, true);
	}

	@Override
	public void bindView(View view)
	{
		itemViews.add(view);
	}

	/**
	 * Indices follow bindView call order; out-of-range ids, or any id after the dialog closes,
	 * give null.
	 */
	@Override
	public View findView(int id)
	{
		if ( id >= 0 && id < itemViews.size() )
			return itemViews.get(id);
		return null;
	}

	@Override
	public void display(String text, boolean isError)
	{
		// Silently ignored while no settings dialog is open.
		if ( statusView != null )
		{
			statusView.setText(text);
			int color;

			if ( isError )
				color = LocaleManager.getDialogStyleFromAttr(getContext(), R.attr.colorError);
			else
				color = LocaleManager.getDialogStyleFromAttr(getContext(), android.R.attr.textColorPrimary);
			statusView.setTextColor(color);
		}
	}

	@Override
	public void bindData(ImageJob job)
	{
		// A finished job logs only its message, in the error color, with no source or output name.
		if ( job.finished )
		{
			logView.append(LocaleManager.fromHtml(
					"<font color=\""+errorColor+"\">"+job.message+"</font><br><br>\n"));
		}
		else
		{
			if ( job.success )
			{
				// Only successful jobs add their item to results; failures are logged in the error
				// color.
				results.add(job.item);
				logView.append(LocaleManager.fromHtml(
						job.sourceName+" -&gt; "+job.outputName+" : "+
						job.message+"<br><br>\n"));
			}
			else
			{
				logView.append(LocaleManager.fromHtml(
						job.sourceName+" -&gt; "+job.outputName+" :"+
						" <font color=\""+errorColor+"\">"+job.message+"</font><br><br>\n"));
			}
		}
		// The bar is set from each job's progress value, whatever its outcome.
		progressBar.setProgress(job.progress);
	}
}
