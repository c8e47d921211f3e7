/*
 * Static helpers that let the user pick a file or folder, either with the system document picker
 * or with the app's own choosers. The choice depends on FeatureFlags.scopedStorage and the SAF and
 * folder-picker settings. Each result goes to a callback, and an exception thrown by that callback
 * is printed, not propagated. A document-picker onFailure reports error 19 through the activity.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.activity.BaseActivity.ResultCallback;
import app.activity.filebrowser.FileChooser;
import app.activity.filebrowser.FileChooser.FileChooserCallback;
import app.activity.filebrowser.FolderChooser;
import app.activity.filebrowser.FolderChooser.FolderChooserCallback;
import app.storage.FeatureFlags;

public class FilePicker
{
	public interface StringCallback
	{
		public void onResult(String value);
	}

	public interface UriCallback
	{
		public void onResult(Uri value);
	}

	public static void pickFile(final BaseActivity activity, final String mimeType,
		final String originalDocument, final UriCallback callback)
	{
		// An empty originalDocument is treated like null.
		final String normalizedPath = ( originalDocument != null && !originalDocument.isEmpty() ) ?
				originalDocument : null;
		StorageHelper.showOpenDocumentOption(activity, new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = StorageHelper.createOpenDocumentIntent(normalizedPath, mimeType);
				activity.startActivityForCallback("PATH_PICKER_OPEN_FILE", intent, new ResultCallback()
				{
					@Override
					public void onResult(int result, Intent intent)
					{
						// A cancelled result, a null intent or an unresolved URI ends without
						// calling the callback.
						if ( result == Activity.RESULT_OK && intent != null )
						{
							Uri uri = StorageHelper.getUriFromResult(normalizedPath, intent);
							if ( uri != null )
							{
								try
								{
									callback.onResult(uri);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}
					}

					@Override
					public void onFailure(Exception ex)
					{
						activity.onError(19, null, null);
					}
				});
			}
		});
	}

	/**
	 * Opens the folder chooser with fileName as its first argument and returns the path it
	 * reports.
	 */
	public static void pickText(final BaseActivity activity, String fileName, final StringCallback callback)
	{
		FolderChooser chooser = new FolderChooser(activity);
		chooser.show(fileName, null, new FolderChooserCallback()
		{
			@Override
			public void onFolderSelected(String path)
			{
				try
				{
					callback.onResult(path);
				}
					catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	public static void pickFileOrUri(final BaseActivity activity, String title, String message,
		final String mimeType, final String originalDocument, final UriCallback callback)
	{
		// Under scoped storage the app's file chooser is skipped and the document picker is used
		// directly.
		if (FeatureFlags.scopedStorage)
		{
			pickFile(activity, mimeType, originalDocument, callback);
		}
		else
		{
			boolean allowContentUri = false;

			// Content URIs are allowed only with a MIME type and SAF enabled; a null mimeType
			// keeps allowContentUri false even when SAF is on.
			if ( mimeType != null && AppSettings.isSafEnabled() )
				allowContentUri = true;

			FileChooser chooser = new FileChooser(activity);
			chooser.show(title, message, allowContentUri, new FileChooserCallback()
			{
				@Override
				public void onFileSelected(Uri uri)
				{
					try
					{
						callback.onResult(uri);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				@Override
				public void onConfirm()
				{
					pickFile(activity, mimeType, originalDocument, callback);
				}
			});
		}
	}

	public static void pickFolder(final BaseActivity activity, final String initialFolder,
		final StringCallback callback)
	{
		// Folder-picker setting 1, or SAF off, selects FolderChooser, but scoped storage always
		// forces the document tree picker. For example, SAF on with setting 0 gives useFilePath
		// false.
		boolean useFolderBrowser = ( AppSettings.getFolderPicker() == 1 );
		boolean useFilePath = !AppSettings.isSafEnabled() || useFolderBrowser;

		if (FeatureFlags.scopedStorage)
			useFilePath = false;

		if ( useFilePath )
		{
			FolderChooser chooser = new FolderChooser(activity);
			chooser.show(initialFolder, null, new FolderChooserCallback()
			{
				@Override
				public void onFolderSelected(String path)
				{
					try
					{
						callback.onResult(path);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		else
		{
			StorageHelper.showOpenDocumentTreeOption(activity, new Runnable()
			{
				@Override
				public void run()
				{
					Intent intent = StorageHelper.createOpenDocumentTreeIntent(initialFolder);
					activity.startActivityForCallback("PATH_PICKER_OPEN_FOLDER", intent, new ResultCallback()
					{
						@Override
						public void onResult(int result, Intent intent)
						{
							if ( result == Activity.RESULT_OK && intent != null )
							{
								try
								{
									// The tree result is turned into a path string by
									// StorageHelper before it reaches the callback.
									callback.onResult(StorageHelper.getTreePathFromResult(activity, intent));
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Exception ex)
						{
							activity.onError(19, null, null);
						}
					});
				}
			});
		}
	}
}
