/*
 * Loads an image URI into an ImageElement while its FilterEditView has drawing turned off, and
 * shows an error dialog chosen by the exception type if loading fails. It then posts an
 * ImageLoadFinishTask to the view. The two specific exceptions are caught before LException, and
 * the finish task is posted after a failed load too, so drawing comes back on either way.
 */
package app.activity;

import android.net.Uri;

import app.drawing.ImageElement;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.ui.widget.ErrorDialog;

class ImageLoadTask implements Runnable
{
	final ObjectEditorPanel panel;
	final FilterEditView editView;
	final ImageElement imageElement;
	final Uri uri;

	ImageLoadTask(ObjectEditorPanel panel,
				  FilterEditView editView, ImageElement imageElement, Uri uri)
	{
		this.panel = panel;
		this.editView = editView;
		this.imageElement = imageElement;
		this.uri = uri;
	}

	@Override
	public void run()
	{
		editView.setOnDrawEnabled(false);
		try
		{
			imageElement.setImageUri(uri);
		}
		catch (LFileNotFoundException e)
		{
			ErrorDialog.show(panel.getContext(), 20, e.describe(panel.getContext()), null);
		}
		catch (LFileDecodeException e)
		{
			ErrorDialog.show(panel.getContext(), 21, e.describe(panel.getContext()), null);
		}
		catch (LException e)
		{
			ErrorDialog.show(panel.getContext(), 39, null, e);
		}
		editView.post(new ImageLoadFinishTask(this));
	}
}
