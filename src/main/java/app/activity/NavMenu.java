/*
 * Builds the navigation drawer entries, runs the action for a tapped entry and hosts the
 * translation-tool dialog. buildNavigationItems creates MenuEntry items with ids 100–107, and
 * onNavigationItemClick maps the same ids to actions, so the two lists have to change together.
 * The dialog's export and load buttons go through exportTranslation and exportTranslationDialog.
 * Without FeatureFlags.scopedStorage these call the result handlers at once with a null Uri; with
 * it they first ask StorageHelper or FilePicker for a Uri. A successful load, unload or tool
 * toggle restarts MainActivity through launchMainActivity.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.guru.rummy.R;

import java.util.LinkedList;
import java.util.List;

import app.activity.imageoptions.AppLinks;
import app.filesaver.Template;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class NavMenu {
	
	/**
	 * Shows the loaded or unloaded state of the string resource and offers export, load, unload
	 * and two help links. The listeners capture dialog and exportStatusView, so later callbacks
	 * can dismiss the dialog or fill in the status line.
	 */
	private static void showTranslationDialog(final Context context) {
		final MessageDialog dialog = new MessageDialog(context);
		
		// text2 labels the language as "name (code)" when getLocaleName knows a name, else just
		// the code; for a name N and code C it reads "N (C)". localeName falls back to the code as
		// well, so infoText below never contains the text null.
		final String text2;
		String language = LocaleManager.getLanguage(context);
		String localeName = LocaleManager.getLocaleName(language, null);
		if (localeName == null) {
			text2 = language;
			localeName = language;
		} else {
			text2 = localeName + " (" + language + ")";
		}
		
		boolean loaded = LocaleManager.isStringResourceLoaded();
		
		dialog.setTitleAndMessage(LocaleManager.getString2(context, 2) + " : 10.01.01", null);
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 48));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int id) {
				dialog.dismiss3();
			}
		});
		
		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		int sideMargin = LocaleManager.dpToPx(context, 8);
		int verticalMargin = LocaleManager.dpToPx(context, 2);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 8dp side and 2dp vertical margins are
		// shared by every full-width row.
		LinearLayout.LayoutParams fullWidthWrap =
            new LinearLayout.LayoutParams(-1, -2);
		fullWidthWrap.leftMargin = sideMargin;
		fullWidthWrap.topMargin = verticalMargin;
		fullWidthWrap.rightMargin = sideMargin;
		fullWidthWrap.bottomMargin = verticalMargin;
		
		LinearLayout.LayoutParams wrapWrapParams =
            new LinearLayout.LayoutParams(-2, -2);
		wrapWrapParams.gravity = Gravity.CENTER_HORIZONTAL;
		wrapWrapParams.leftMargin = sideMargin;
		wrapWrapParams.topMargin = verticalMargin;
		wrapWrapParams.rightMargin = sideMargin;
		wrapWrapParams.bottomMargin = verticalMargin;
		
		// Weight 1 lets the two buttons placed in each horizontal row split the row's width
		// between them.
		LinearLayout.LayoutParams halfWidthParams =
            new LinearLayout.LayoutParams(-1, -2, 1.0f);
		
		TextView statusView = ViewUtils.newStartAlignedTextView(context);
		statusView.setSingleLine(true);
		if (loaded) {
			statusView.setText("Loaded - Plural Rules: " + text2);
			statusView.setTypeface(Typeface.DEFAULT_BOLD);
			statusView.setTextColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent));
		} else {
			statusView.setText("Unloaded - Current Language: " + text2);
		}
		rootLayout.addView(statusView, wrapWrapParams);
		
		// Stays hidden until onExportResult writes an exported file name into it. It is created
		// before the export buttons so their listeners can capture it.
		final TextView exportStatusView = ViewUtils.newStartAlignedTextView(context);
		exportStatusView.setSingleLine(true);
		exportStatusView.setTypeface(Typeface.DEFAULT_BOLD);
		exportStatusView.setVisibility(View.GONE);
		rootLayout.addView(exportStatusView, wrapWrapParams);
		
		Space spacer = new Space(context);
		rootLayout.addView(spacer, new LinearLayout.LayoutParams(-1, LocaleManager.dpToPx(context, 4)));
		
		Button exportFullButton = ViewUtils.newCompatFrameView(context);
		exportFullButton.setSingleLine(true);
		exportFullButton.setEllipsize(TextUtils.TruncateAt.END);
		exportFullButton.setText(LocaleManager.getString2(context, 3));
		// 0 is View.VISIBLE, so the full export is offered only while a string resource is loaded.
		// The button below is shown in both states.
		exportFullButton.setVisibility(loaded ? 0 : View.GONE);
		exportFullButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				exportTranslation(context, true, exportStatusView);
			}
		});
		rootLayout.addView(exportFullButton, fullWidthWrap);
		
		String infoText = LocaleManager.getString2(context, 3)
            + " 10.01.01"
            + " " + localeName;
		Button exportDiffButton = ViewUtils.newCompatFrameView(context);
		exportDiffButton.setSingleLine(true);
		exportDiffButton.setEllipsize(TextUtils.TruncateAt.END);
		exportDiffButton.setText(infoText);
		exportDiffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				exportTranslation(context, false, exportStatusView);
			}
		});
		rootLayout.addView(exportDiffButton, fullWidthWrap);
		
		LinearLayout topRow = new LinearLayout(context);
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.addView(topRow, fullWidthWrap);
		
		Button importButton = ViewUtils.newCompatFrameView(context);
		importButton.setSingleLine(true);
		importButton.setText(LocaleManager.getString2(context, 4));
		// Leads through exportTranslationDialog to onSaveResult, which loads a string file and
		// restarts MainActivity on success.
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				exportTranslationDialog(context, dialog);
			}
		});
		topRow.addView(importButton, halfWidthParams);
		
		Button testButton = ViewUtils.newCompatFrameView(context);
		testButton.setSingleLine(true);
		testButton.setText(LocaleManager.getString2(context, 5));
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// On a successful unload the dialog closes before MainActivity is restarted, so
				// the screens are rebuilt after the change. On failure the dialog stays open.
				if (LocaleManager.unloadStringResource(context)) {
					ToastHelper.showToastResId(context, 12, false);
					dialog.dismiss3();
					launchMainActivity(context);
				} else {
					ToastHelper.showToastResId(context, 13, false);
				}
			}
		});
		topRow.addView(testButton, halfWidthParams);
		
		LinearLayout bottomRow = new LinearLayout(context);
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.addView(bottomRow, fullWidthWrap);
		
		Button linksButton = ViewUtils.newCompatFrameView(context);
		linksButton.setSingleLine(true);
		linksButton.setText(LocaleManager.getString2(context, 6));
		linksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				AppLinks.openUrl(context, "https://www.editor.example/photoeditor/changelog/lang.html");
			}
		});
		bottomRow.addView(linksButton, halfWidthParams);
		
		Button guideButton = ViewUtils.newCompatFrameView(context);
		guideButton.setSingleLine(true);
		guideButton.setText(LocaleManager.getString2(context, 7));
		guideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				AppLinks.openUrl(context, "https://www.editor.example/photoeditor/translation/translator/guide.html");
			}
		});
		bottomRow.addView(guideButton, halfWidthParams);
		
		// The ScrollView keeps every row reachable on short screens, and its scrollbar never
		// fades.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(rootLayout);
		
		dialog.setCustomView(scrollView);
		dialog.show();
	}
	
	/**
	 * Disables the translation tool when it is present and enables it otherwise. A successful
	 * switch shows its own toast and restarts MainActivity. A failure in either branch falls
	 * through to toast 16.
	 */
	public static void checkLanguageAndRestart(Context context) {
		if (LocaleManager.hasTranslationTool(context)) {
			if (LocaleManager.setTranslationToolEnabled(context, false)) {
				ToastHelper.showToastResId(context, 15, true);
				launchMainActivity(context);
				return;
			}
		} else if (LocaleManager.setTranslationToolEnabled(context, true)) {
			ToastHelper.showToastResId(context, 14, true);
			launchMainActivity(context);
			return;
		}
		ToastHelper.showToastResId(context, 16, true);
	}
	
	/**
	 * No entry has id 0, so every entry is enabled.
	 */
	public static List<MenuEntry> getNavigationItems(Context context) {
		return buildNavigationItems(context, 0);
	}
	
	/**
	 * CLEAR_TOP removes activities stacked above an existing MainActivity. NEW_TASK allows
	 * starting from a Context that is not an activity.
	 */
	public static void launchMainActivity(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Adds entries in a fixed order. The entry whose id equals excludeId is created disabled
	 * through the last argument; for example, excludeId 103 disables only the report entry. The
	 * ids must match those in onNavigationItemClick.
	 */
	public static List<MenuEntry> buildNavigationItems(Context context, int excludeId) {
		LinkedList<MenuEntry> items = new LinkedList<>();

		String appName = LocaleManager.getString2(context, 1);

		items.add(new MenuEntry(100, R.drawable.ic_nav_settings, LocaleManager.getString2(context, 668), excludeId != 100));

		// The rate and share entries appear only in their build types. Their labels are templates
		// with the app name put into app_name.
		if (AppLinks.isStoreBuild()) {
			Template template = new Template(LocaleManager.getString2(context, 324));
			template.setValue("app_name", appName);
			items.add(new MenuEntry(101, R.drawable.ic_nav_rate, template.render(), excludeId != 101));
		}

		if (AppLinks.isAlternateBuild()) {
			Template template = new Template(LocaleManager.getString2(context, 325));
			template.setValue("app_name", appName);
			items.add(new MenuEntry(102, R.drawable.ic_nav_share, template.render(), excludeId != 102));
		}

		items.add(new MenuEntry(103, R.drawable.ic_nav_report, LocaleManager.getString2(context, 726), excludeId != 103));

		// The translation entry appears only while the tool is present, which
		// checkLanguageAndRestart switches.
		if (LocaleManager.hasTranslationTool(context)) {
			items.add(new MenuEntry(104, R.drawable.ic_nav_translation, LocaleManager.getString2(context, 2), excludeId != 104));
		}

		items.add(new MenuEntry(105, R.drawable.ic_nav_restart, LocaleManager.getString2(context, 328), excludeId != 105));
		items.add(new MenuEntry(106, R.drawable.ic_nav_backup, LocaleManager.getString2(context, 659), excludeId != 106));

		Template aboutTemplate = new Template(LocaleManager.getString2(context, 701));
		aboutTemplate.setValue("app_name", appName);
		items.add(new MenuEntry(107, R.drawable.ic_nav_about, aboutTemplate.render(), excludeId != 107));

		return items;
	}
	
	/**
	 * Without scoped storage, exportStringResource is called at once with a null Uri. Otherwise
	 * the user creates a text/plain document named strings.export.txt, and the export runs in the
	 * callback. The cast requires context to be a BaseActivity on that path.
	 */
	private static void exportTranslation(final Context context, final boolean isFull, final TextView statusView) {
		if (!FeatureFlags.scopedStorage) {
			onExportResult(context, isFull, null, statusView);
		} else {
			StorageHelper.showCreateDocumentOption("TRANSLATION_EXPORT", (BaseActivity) context,
                    "text/plain", "strings.export.txt", "TranslationTool.SaveUri",
				new StorageHelper.UriResultCallback() {
					@Override
					public void onUri(Uri uri) {
						onExportResult(context, isFull, uri, statusView);
					}
				});
		}
	}
	
	/**
	 * Uses the same split for loading: a null Uri straight away, or a text/plain file the user
	 * picks.
	 */
	private static void exportTranslationDialog(final Context context, final MessageDialog dialog) {
		if (!FeatureFlags.scopedStorage) {
			onSaveResult(context, null, dialog);
		} else {
			FilePicker.pickFile((BaseActivity) context,
                    "text/plain", "TranslationTool.SaveUri",
				new FilePicker.UriCallback() {
					@Override
					public void onResult(Uri uri) {
						onSaveResult(context, uri, dialog);
					}
				});
		}
	}
	
	/**
	 * Returns true for the ids 100–107 handled here and false for any other id, so the caller can
	 * handle it. Ids 101, 102 and 104 are acted on even in builds where buildNavigationItems never
	 * lists them.
	 */
	public static boolean onNavigationItemClick(BaseActivity activity, int menuId) {
		if (menuId == 100) {
			activity.startActivity(new Intent(activity, SettingsActivity.class));
			return true;
		} else if (menuId == 101) {
			AppLinks.rateApp(activity);
			return true;
		} else if (menuId == 102) {
			AppLinks.shareApp(activity);
			return true;
		} else if (menuId == 103) {
			ErrorReporter.reportBug(activity);
			return true;
		} else if (menuId == 104) {
			showTranslationDialog(activity);
			return true;
		} else if (menuId == 105) {
			activity.startActivity(new Intent(activity, RestartActivity.class));
			return true;
		} else if (menuId == 106) {
			activity.startActivity(new Intent(activity, BackupActivity.class));
			return true;
		} else if (menuId == 107) {
			activity.startActivity(new Intent(activity, AboutActivity.class));
			return true;
		}
		return false;
	}
	
	private static void onExportResult(Context context, boolean isFull, Uri uri, TextView statusView) {
		if (LocaleManager.exportStringResource(context, isFull, uri)) {
			// Only the scoped-storage path has a Uri whose display name can be shown. The null-Uri
			// path still gets the success toast.
			if (statusView != null && uri != null) {
				statusView.setText("Exported: " + StorageUtils.getDisplayName(context, uri));
				statusView.setVisibility(View.VISIBLE);
			}
			ToastHelper.showToastResId(context, 8, false);
		} else {
			ToastHelper.showToastResId(context, 9, false);
		}
	}
	
	/**
	 * On success the dialog is dismissed before the restart. On failure only a toast is shown and
	 * the dialog stays open for another try.
	 */
	private static void onSaveResult(Context context, Uri uri, MessageDialog dialog) {
		if (LocaleManager.loadStringResource(context, uri)) {
			ToastHelper.showToastResId(context, 10, false);
			dialog.dismiss3();
			launchMainActivity(context);
		} else {
			ToastHelper.showToastResId(context, 11, false);
		}
	}
	
}
