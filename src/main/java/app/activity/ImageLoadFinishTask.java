/*
 * Second step of ImageLoadTask, posted to the edit view: clears the flips on both objects, shows
 * the element's bitmap and alpha, and turns drawing back on.
 */
package app.activity;

class ImageLoadFinishTask implements Runnable
{
	final ImageLoadTask task;

	ImageLoadFinishTask(ImageLoadTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.imageElement.setFlipX(false);
		task.imageElement.setFlipY(false);
		task.editView.setFlipX(false);
		task.editView.setFlipY(false);
		task.editView.setBitmap(task.imageElement.getBitmap());
		task.editView.setBitmapAlpha(task.imageElement.getAlpha());
		task.editView.setOnDrawEnabled(true);
	}
}
