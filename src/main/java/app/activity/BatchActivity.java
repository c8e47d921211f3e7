/*
 * Lets the user build a list of images and run one batch operation on all of them, chosen from a
 * dialog. The run button is enabled only while the list has items; pressing it lists the
 * operations, and the choice builds an ImageSaveTask that goes to the batch view with the current
 * items. The batch view sends back a new item list through its result listener, which replaces the
 * activity's list, and every picker result is forwarded to it. One list entry shares the images
 * instead of building a task.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import app.provider.FileShareProvider;
import app.filter.portrait.CorrectionEffect;
import app.filter.preset.FilterPresets;
import app.storage.StorageUtils;
import lib.ui.widget.MessageDialog;
import app.res.LocaleManager;

import java.io.File;
import java.util.ArrayList;

public class BatchActivity extends PhotoPickerActivity {
	/**
	 * Created in onSetupViews and released in onReleaseViews; each chosen task is handed to it
	 * through setHost.
	 */
	private BasePage batchController;
	private Button runButton;

	@Override
	protected String getSubtitle() {
		return LocaleManager.getString2(this, 210);
	}

	@Override
	protected void updateActionState() {
		// With zero items the button is disabled, so the chooser cannot be opened on an empty
		// list.
		runButton.setEnabled(getItemCount() > 0);
	}

	@Override
	protected String getKeyPrefix() {
		return "Batch";
	}

	@Override
	protected void onSetupViews() {
		runButton = addTextButton(LocaleManager.getString2(this, 247));
		runButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTaskChooser();
			}
		});

		batchController = new BatchTaskView(this);
		batchController.setListener(new BasePage.ResultListener() {
			@Override
			public void onResult(ArrayList<ImageSource> items) {
				// The list returned by the batch view replaces the activity's items as a whole.
				setItems(items);
			}
		});
	}

	@Override
	protected void onResumeViews() {}

	@Override
	protected void onPauseViews() {}

	@Override
	protected void onReleaseViews() {
		batchController.release();
	}

	private void showTaskChooser() {
		MessageDialog dlg = new MessageDialog(this);
		dlg.setTitleAndMessage(LocaleManager.getString2(this, 247), null);
		// Button 1 only dismisses the dialog, so it acts as the cancel choice.
		dlg.setButtonLabel(1, LocaleManager.getString2(this, 47));

		// The position of each label is the index tested in the choice listener below, so adding
		// or reordering entries means changing both together; index 18 shares and 19 is the last
		// task.
		final String[] items = new String[] {
			LocaleManager.getString2(this, 92),
			LocaleManager.getString2(this, 248),
			LocaleManager.getString2(this, 433),
			LocaleManager.getString2(this, 441),
			LocaleManager.getString2(this, 442),
			LocaleManager.getString2(this, 454),
			LocaleManager.getString2(this, 455),
			LocaleManager.getString2(this, 456),
			LocaleManager.getString2(this, 542),
			LocaleManager.getString2(this, 552),
			LocaleManager.getString2(this, 567),
			LocaleManager.getString2(this, 649),
			LocaleManager.getString2(this, 650),
			LocaleManager.getString2(this, 643),
			LocaleManager.getString2(this, 651),
			LocaleManager.getString2(this, 658),
			LocaleManager.getString2(this, 86) + " (JPEG)",
			LocaleManager.getString2(this, 427) + " (JPEG, " + LocaleManager.getString2(this, 86) + ")",
			LocaleManager.getString2(this, 73),
			LocaleManager.getString2(this, 249),
		};

		dlg.setItems(items, -1);

		dlg.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(MessageDialog dlg, int idx) {
				// The dialog is closed before the chosen work starts, for every index.
				dlg.dismiss3();

				// Stays null for an index outside 0 to 19, in which case nothing is started.
				ImageSaveTask task = null;
				if (idx == 0) {
					// Each task gets the activity, a fixed key string and the label the user just
					// picked.
					task = new PassThroughResizeAction(BatchActivity.this, "Format", items[idx]);
				} else if (idx == 1) {
					task = new RenameOperation(BatchActivity.this, "Rename", items[idx]);
				} else if (idx == 2) {
					task = new ColorValuesFilter(BatchActivity.this, "Color", items[idx]);
				} else if (idx == 3) {
					task = new ColorCurveFilterView(BatchActivity.this, "Filter.Color.Curve", items[idx]);
				} else if (idx == 4) {
					task = new ColorCurveFilter(BatchActivity.this, "Filter.Color.Level", items[idx]);
				} else if (idx == 5) {
					// Indices 5 to 8 share FilterListEffect and differ only in key and filter
					// list.
					task = new FilterListEffect(BatchActivity.this, "Filter.Effect", items[idx], app.filter.color.FilterFactory.createFilters(BatchActivity.this));
				} else if (idx == 6) {
					task = new FilterListEffect(BatchActivity.this, "Filter.Effect2", items[idx], app.effect.transform.FilterFactory.createFilters(BatchActivity.this));
				} else if (idx == 7) {
					task = new FilterListEffect(BatchActivity.this, "Filter.Frame", items[idx], app.effect.overlay.FilterFactory.createFilters(BatchActivity.this));
				} else if (idx == 8) {
					task = new FilterListEffect(BatchActivity.this, "Filter.Correction", items[idx], CorrectionEffect.getLightFilters(BatchActivity.this));
				} else if (idx == 9) {
					task = new ImageEffectTask(BatchActivity.this, "Denoise", items[idx], FilterPresets.createDefaultPresets(BatchActivity.this));
				} else if (idx == 10) {
					task = new ObjectModeEditor(BatchActivity.this, "Object", items[idx]);
				} else if (idx == 11) {
					task = new RotateFilter(BatchActivity.this, "Rotation", items[idx]);
				} else if (idx == 12) {
					task = new StraightenFilter(BatchActivity.this, "Straighten", items[idx]);
				} else if (idx == 13) {
					task = new CropTool(BatchActivity.this, "Crop", items[idx]);
				} else if (idx == 14) {
					task = new ResizeOperation(BatchActivity.this, "Resize", items[idx]);
				} else if (idx == 15) {
					task = new FitResizeEffect(BatchActivity.this, "Fit", items[idx]);
				} else if (idx == 16) {
					task = new JpegFormat(BatchActivity.this, "MetaData", items[idx]);
				} else if (idx == 17) {
					task = new TimeShiftOption(BatchActivity.this, "MetaDataTime", items[idx]);
				} else if (idx == 18) {
					// Returns early so the batch view is not given a task or items.
					shareSelected();
					return;
				} else if (idx == 19) {
					task = new FilterChain(BatchActivity.this, "MultiTask", items[idx]);
				}
				if (task != null) {
					// The task is set before the items are passed, so the view already has its
					// host when onResults runs.
					batchController.setHost(task);
					batchController.onResults(getItemsCopy());
				}
			}
		});

		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dlg, int whichButton) {
				dlg.dismiss3();
			}
		});
		dlg.show();
	}

	// Shares the selected images; plain files are registered with the provider first.
	private void shareSelected() {
		ArrayList<ImageSource> items = getItemsCopy();
		ArrayList<FileShareProvider.MediaEntry> entries = new ArrayList<>();
		// Counts only entries built from a file path; for example 3 items of which 2 have a uri
		// give count 1, and registerEntries is called with all 3 entries.
		int count = 0;
		for (ImageSource item: items) {
			if (item.uri != null) {
				entries.add(new FileShareProvider.MediaEntry(item.uri));
			} else {
				// The MIME type is looked up from a file uri of the path; a null result becomes
				// "image/unknown".
				String mimeType = StorageUtils.getMimeType(this, Uri.fromFile(new File(item.path)));
				entries.add(new FileShareProvider.MediaEntry(item.path, mimeType == null? "image/unknown" : mimeType));
				count++;
			}
		}
		if (count > 0) {
			// If registration fails an error is reported and no share intent is started.
			if (!FileShareProvider.getInstance().registerEntries(entries)) {
				onError(372, null, null);
				return;
			}
		}

		// Uris are collected in the same order as getItemsCopy().
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Each entry's uri is read after the registration step, in the same order as the entries
		// were added.
		for (FileShareProvider.MediaEntry entry: entries) {
			uris.add(entry.uri);
		}

		try {
			// Any exception from startActivity, such as no activity handling the share intent, is
			// caught and reported instead of crashing.
			startActivity(IntentFactory.createShareIntent("image/*", uris));
		} catch (Exception e) {
			onError(19, null, null);
		}
	}

	@Override
	protected void onPickerResult(int requestCode, int resultCode, Intent data) {
		// The activity handles no picker result itself; all of them go to the batch view
		// unchanged.
		batchController.dispatchActivityResult(requestCode, resultCode, data);
	}
}
