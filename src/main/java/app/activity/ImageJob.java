package app.activity;

/**
 * One batch item as ImageSaveTask handles it: the source, where the output goes, the sizes and
 * times read on the way, and the outcome published to the page (BasePage.bindData).
 */
public class ImageJob {
	public ImageSource item;

	/** Final output file; null when the output goes to a document (SAF) or has no path. */
	public String targetPath;
	/** File the task writes first; moved to targetPath (or copied to the document) at the end. */
	public String tempPath;

	public String sourceName;
	public String outputName;

	public SaveOptions options;

	public long dateTaken;
	public long lastModified;

	/** Size of the decoded source, after orientation. */
	public int sourceWidth;
	public int sourceHeight;
	/** Size of the written image. */
	public int outputWidth;
	public int outputHeight;

	/** Percent of the items done, this one included. */
	public int progress;
	public boolean success;
	public String message;
	/** A notice that ends the run (validation error), not an item. */
	public boolean finished;
}
