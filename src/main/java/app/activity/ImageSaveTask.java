/*
 * Runs a batch image operation on a background thread. For each ImageSource it loads metadata,
 * builds a target name and path, produces the output through subclass hooks, and publishes one
 * ImageJob per item to the bound page. Callers bind a page and a pixel limit first, then call
 * start with the images and SaveOptions; start fixes the output mode and launches execute. A
 * RenameOperation subclass renames each source instead of writing a new image. Output is written
 * to a temp file, JPEGs may get their metadata rewritten into a second temp file, and the result
 * is then renamed into place or copied to a document directory.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.activity.imageoptions.FilenameTemplate;
import base.settings.SettingsStore;
import lib.file.FileUtils;
import app.filesaver.SizeFormatter;
import app.filesaver.Template;
import app.metadata.ColorProfile;
import app.metadata.ExifManager;
import app.metadata.ImageOrientation;
import common.io.UriStreams;
import app.log.LogHelper;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import app.res.LocaleManager;

/**
 * Outcomes travel only through progress, one ImageJob per item; the Void result carries nothing.
 */
public abstract class ImageSaveTask extends AsyncTask<Void, ImageJob, Void>
{
	private final String menuText;

	private final String optionsText;
	private BasePage page;
	/**
	 * Pixel cap set by bind; updateInfo shows it and subclasses read it through getMaxPixels.
	 */
	private long maxPixels;
	/**
	 * Reset to empty by bind and overwritten by each failing step; a failed job's message is built
	 * from it.
	 */
	private String errorMessage;
	private ArrayList<ImageSource> images;
	private SaveOptions options;
	// Output to a document (SAF) directory: files are written in tempDir and copied there.
	private boolean useDocument;
	/**
	 * Directory for the temp files in document mode, copied from options.label by start.
	 */
	private String tempDir;
	private FilenameTemplate filenameTemplate;

	/**
	 * A single manager is reloaded for each item in doInBackground and then read by loadBitmap and
	 * writeMetadata, so those calls must come after the load for the same item.
	 */
	private ExifManager exif = new ExifManager();
	private final Template infoTemplate;
	private final SizeFormatter sizeFormatter;

	/////////////////////////////////////////////////////////////////

	public ImageSaveTask(final Context context, final String vMenuText, final String vOptionsText)
	{
		this.menuText = vMenuText;
		this.optionsText = vOptionsText;
		// The template text comes from a localized resource; updateInfo fills its maxPixels value.
		this.infoTemplate = new Template(LocaleManager.getString2(context, 262));
		this.sizeFormatter = new SizeFormatter(context);
	}
	
	/////////////////////////////////////////////////////////////////
	
	protected final void setExif(final ExifManager vExif)
	{
		this.exif = vExif;
	}
	
	public final ExifManager getExif()
	{
		return this.exif;
	}
	
	protected final long getMaxPixels()
	{
		return this.maxPixels;
	}
	
	/////////////////////////////////////////////////////////////////

	public final String getMenuText()
	{
		return this.menuText;
	}
	
	public final String getOptionsText()
	{
		return this.optionsText;
	}
	
	/////////////////////////////////////////////////////////////////
	
	protected final String getSecondTempPath()
	{
		// The second temp file receives the JPEG with rewritten metadata. In document mode it sits
		// beside image.tmp in tempDir; otherwise it is a hidden file in the output directory. Both
		// cases need start to have set options.
		if( this.useDocument )
		{
			return this.tempDir + File.separator + "image2.tmp";
		}
		
		return this.options.directory + "/.photoeditor2.tmp";
	}
	
	/////////////////////////////////////////////////////////////////
	
	protected void cleanup()
	{
	}
	
	@Override
	protected final void onCancelled()
	{
		super.onCancelled();
		// Cleanup runs on cancel just as it does on normal completion, and the page is refreshed
		// and then dropped so no later callback touches it.
		this.cleanup();
		
		if( this.page != null )
		{
			this.page.refresh();
			this.page = null;
		}
	}
	
	/////////////////////////////////////////////////////////////////
	
	// Tasks that only rewrite metadata keep the source bytes, and with them the source's ICC
	// profile; the batch screen reads this too (format and quality do not apply).
	public boolean preservesIccProfile()
	{
		return false;
	}

	/////////////////////////////////////////////////////////////////

	public final void bind(final BasePage vPage, final long vSize)
	{
		this.page = vPage;
		this.maxPixels = vSize;
		// The error text is cleared for each new run.
		this.errorMessage = "";
	}

	/////////////////////////////////////////////////////////////////

	protected abstract Bitmap processBitmap(ImageJob job, Bitmap original);

	// Returns an error message when the task cannot run, otherwise null
	protected String validate(final BasePage vPage)
	{
		return null;
	}

	/////////////////////////////////////////////////////////////////

	protected final String getString(final int resId)
	{
		BasePage page;
		
		// The field is read once, so the null check and the use see the same page; without a page
		// the result is an empty string.
		page = this.page;
		if( page != null )
		{
			return LocaleManager.getString2(page.getContext(), resId);
		}

		return "";
	}

	/////////////////////////////////////////////////////////////////
	
	public void updateInfo(final BasePage vPage)
	{
		this.infoTemplate.setValue("maxPixels", this.formatMegapixels(this.getMaxPixels()));
		vPage.display(this.infoTemplate.render(), true);
	}
	
	/////////////////////////////////////////////////////////////////
	
	private Bitmap decodeSource(final Context appContext, final ImageJob job, final long limitPixels)
	{
		Bitmap result;
		BitmapFactory.Options opt;

		result = null;
		try
		{
			// The callback receives the measured outWidth and outHeight, stores them on the job as
			// the unsampled source size, and switches to a full decode at the sample size computed
			// from limitPixels.
			opt = BitmapUtils.createOptions(Bitmap.Config.ARGB_8888, true);
			BitmapUtils.OptionsCallback callback = new BitmapUtils.OptionsCallback()
			{
				@Override
				public void configure(final BitmapFactory.Options options, final LBitmapCodec.ImageFormat format)
				{
					job.sourceWidth = options.outWidth;
					job.sourceHeight = options.outHeight;
					options.inSampleSize = BitmapUtils.calculateSampleSize(job.sourceWidth, job.sourceHeight, limitPixels);
					options.inJustDecodeBounds = false;
				}
			};
			
			// A content Uri is used when present; the file path is used only for items without
			// one.
			if( job.item.uri != null )
			{
				result = BitmapUtils.decodeUri(appContext, job.item.uri, opt, true, true, callback);
			}
			else
			{
				result = BitmapUtils.decodeFile(job.item.path, opt, true, true, callback);
			}
		}
		catch( final LFileNotFoundException e )
		{
			// Each failure leaves result null and records a message; the specific exception types
			// are caught before the general LException.
			this.setErrorMessage(this.getString(20));
		}
		catch( final LFileDecodeException e )
		{
			this.setErrorMessage(this.getString(21));
		}
		catch( final LOutOfMemoryException e )
		{
			this.setErrorMessage(this.getString(24));
		}
		catch( final LException e )
		{
			e.printStackTrace();
			this.setErrorMessage(e.toString());
		}

		return result;
	}

	/////////////////////////////////////////////////////////////////

	protected final void setErrorMessage(final String vError)
	{
		this.errorMessage = vError;
	}
	
	/////////////////////////////////////////////////////////////////
	
	protected final String getErrorMessage()
	{
		return this.errorMessage;
	}

	/////////////////////////////////////////////////////////////////

	protected String formatMegapixels(final long megaPixel)
	{
		return this.sizeFormatter.formatMegapixels(megaPixel);
	}

	protected String formatResolution(final int width, final int height)
	{
		return this.sizeFormatter.formatResolution(width, height);
	}

	protected String formatNumber(final int number)
	{
		return this.sizeFormatter.formatNumber(number);
	}

	/////////////////////////////////////////////////////////////////

	public final void start(final ArrayList<ImageSource> vImages, final SaveOptions vOptions)
	{
		this.images = vImages;
		this.options = vOptions;
		// The batch screen marks a document (SAF) output as active and names the app's "batch"
		// folder for the temp files in label.
		this.useDocument = this.options.active;
		this.tempDir = this.options.label;
		this.filenameTemplate = new FilenameTemplate(this.options.filename);
		this.onBeforeExecute(this.page);
		this.execute();
	}

	/////////////////////////////////////////////////////////////////

	protected final Bitmap loadBitmap(final Context appContext, final ImageJob job, final long limitPixels)
	{
		Bitmap original;
		Bitmap result;
		int i;
		
		// A null return from decoding already has errorMessage set, so the caller only needs to
		// check for null.
		original = this.decodeSource(appContext, job, limitPixels);
		if( original == null )
		{
			return null;
		}
		result = original;
		// The orientation comes from the exif data loaded for the current item.
		i = this.exif.getOrientation();
		if( ImageOrientation.hasNonDefaultOrientation(i) )
		{
			try
			{
				result = BitmapUtils.applyOrientation(original, i);
			}
			catch( final LException e )
			{
				e.printStackTrace();
				this.setErrorMessage(e.toString());
				return null;
			}
			finally
			{
				// The decoded original is recycled whether or not rotation succeeded; on success
				// only the rotated copy remains.
				BitmapUtils.recycle(original);
			}
			// For a transposed orientation the recorded size swaps, e.g. a 4000x3000 source
			// becomes 3000x4000, so sourceWidth and sourceHeight describe the rotated bitmap.
			if( ImageOrientation.isTransposed(i) )
			{
				int tmp;
				tmp = job.sourceWidth;
				job.sourceWidth = job.sourceHeight;
				job.sourceHeight = tmp;
			}
		}
		return result;
	}

	/////////////////////////////////////////////////////////////////

	protected abstract boolean writeImage(Context appContext, final ImageJob job);

	/////////////////////////////////////////////////////////////////

	protected void onBeforeExecute(final BasePage vCaller)
	{
	}

	/////////////////////////////////////////////////////////////////

	// Not asked by the batch screen, which shows getMenuText.
	public String getTitle(BasePage vPage)
	{
		return this.getMenuText();
	}

	/////////////////////////////////////////////////////////////////

	// Runs in the background before the items (validate ran on the UI thread before start):
	// loads what the task needs (a picked image). Returns an error message, or null when the
	// task can run.
	protected String getSourceName(final BasePage vPage)
	{
		return null;
	}

	/////////////////////////////////////////////////////////////////

	public void onActivityResult(final BasePage vPage, final int requestCode, final int resultCode, final Intent data)
	{
	}

	/////////////////////////////////////////////////////////////////

	public abstract void loadSettings(SettingsStore.FilterValues vSettings);

	public abstract void saveSettings(SettingsStore.FilterValues vSettings);

	public abstract void setupPage(final BasePage vPage, final Context appContext);

	/////////////////////////////////////////////////////////////////
	
	private void scanMedia(final String path, boolean forceOverwritten)
	{
		BasePage page;
		Context context;
		
		page = this.page;
		// Nothing happens without a page or a path; document outputs have a null targetPath and
		// are therefore never scanned here.
		if( page != null && path != null )
		{
			context = page.getContext();
			if( forceOverwritten )
			{
				// An overwritten file's old media entry is removed before the rescan.
				StorageUtils.removeFromMedia(context, path);
			}
			StorageUtils.scanFile(context, path, (StorageUtils.ScanCallback)null);
		}
	}

	/////////////////////////////////////////////////////////////////
	
	private boolean copyToDocument(final String targetNewPath, final String origFilePath, final ImageJob job, final LBitmapCodec.ImageFormat formatResult)
	{
		Context context;
		Uri uri;
		OutputStream os;
		
		os = null;
		context = this.page.getContext();
		// Resolves a document Uri in the directory origFilePath, using the output format's MIME
		// type and the job's output name; a null Uri yields the failure message below.
		uri = StorageHelper.findDocumentUri(context, origFilePath, LBitmapCodec.mimeType(formatResult), job.outputName);
		if( uri != null )
		{
			try
			{
				os = UriStreams.openOutputStream(context, uri);
				FileUtils.copyFileTo(targetNewPath, os);
				os.close();
				// os is nulled after a successful close, so the finally block closes it only when
				// the copy failed.
				os = null;
				// outputName becomes the display name that the provider reports for the new
				// document.
				job.outputName = StorageUtils.getDisplayName(context, uri);
			}
			catch( final Exception e )
			{
				e.printStackTrace();
				this.setErrorMessage(this.getString(254) + ": write failed");
				// Clearing uri makes the method return false.
				uri = null;
			}
			finally
			{
				if(os != null)
				{
					try
					{
						os.close();
					}
					catch( final IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			this.setErrorMessage(this.getString(254) + ": create failed");
		}

		return uri != null;
	}

	/////////////////////////////////////////////////////////////////
	
	protected final int writeMetadata(final Context context, Uri uri, final String curFile, final String outFile, final ImageJob job, boolean blnResized, final boolean blnSaveResolution, final boolean writeOrientation)
	{
		int saveExifMode;
		byte[] ICC;
		
		// The job's mode may be rewritten. Mode 1 passes through unchanged. Modes 0 and 2 disable
		// the writer's tags unless updateNonEmptyOnly is set, in which case they are enabled. Any
		// other mode enables them.
		saveExifMode = job.options.mode;
		if( this.exif.hasAnyMetadata() )
		{
			switch( saveExifMode )
			{
				case 1:
					break;
					
				case 0:
				case 2:
					if( !job.options.updateNonEmptyOnly )
					{
						this.exif.getTagSettings().disable(job.options.exifWriter);
					}
					else
					{
						this.exif.getTagSettings().enable(job.options.exifWriter);
					}
					// Mode 0 with EXIF data becomes 2, and every 2 becomes 3 below. For example,
					// mode 0 with EXIF data reaches saveExif as 3, while mode 0 with other
					// metadata but no EXIF data stays 0.
					if( saveExifMode == 0 && this.exif.hasExifData() )
					{
						saveExifMode = 2;
					}
					break;
					
				default:
					this.exif.getTagSettings().enable(job.options.exifWriter);
					break;
			}
		}
		else if( saveExifMode == 0 )
		{
			this.exif.getTagSettings().enable(job.options.exifWriter);
		}
		else
		{
			// With no metadata at all, mode 0 keeps its value with tags enabled, and every other
			// mode, including 2, becomes 4.
			saveExifMode = 4;
		}

		if( saveExifMode == 2 )
		{
			saveExifMode = 3;
		}
		if( blnResized )
		{
			// After a resize the stored dimensions are set to the job's output size.
			this.exif.setDimensions(job.outputWidth, job.outputHeight, 1);
		}
		if( blnSaveResolution )
		{
			// Either the source's own density is kept or the density chosen in the options is
			// applied.
			if( job.options.preserveDensity )
			{
				this.exif.applyResolution(this.exif.getDensity());
			}
			else
			{
				this.exif.applyResolution(job.options.activeDensity());
			}
		}
		// A task that keeps the source bytes reuses the source ICC profile. Otherwise the profile
		// named in the options is loaded, and without a page no profile is passed.
		if( this.preservesIccProfile() )
		{
			ICC = this.exif.getIccProfile();
		}
		else if( this.page != null )
		{
			ICC = ColorProfile.loadColorProfile(this.page.getContext(), job.options.iccProfile);
		}
		else
		{
			ICC = null;
		}
		saveExifMode = this.exif.saveExif(context, uri, curFile, outFile, saveExifMode, job.options.flags, ICC, writeOrientation);

		return saveExifMode;
	}

	/////////////////////////////////////////////////////////////////
	
	protected final boolean moveToTarget(final String currentFile, final String targetNewFile, final ImageJob job)
	{
		boolean success;

		// In document mode the temp file is copied into the document directory and then deleted
		// whether or not the copy succeeded. Otherwise it is renamed onto targetNewFile, and only
		// a failed rename deletes it. Delete errors are ignored in both cases.
		if( this.useDocument )
		{
			success = this.copyToDocument(currentFile, this.options.directory, job, this.options.format);
			try
			{
				FileUtils.delete2(currentFile);
			}
			catch( final LException e )
			{
			}
		}
		else
		{
			success = new File(currentFile).renameTo(new File(targetNewFile));
			if( !success )
			{
				try
				{
					FileUtils.delete2(currentFile);
				}
				catch( final LException e )
				{
				}
				this.setErrorMessage(this.getString(254) + ": #2");
			}
		}

		return success;
	}
	
	/////////////////////////////////////////////////////////////////
	
	protected boolean saveImage(final Context appContext, final ImageJob job)
	{
		String tempFile;
		int tmpRet;
		
		// The output of writeImage is taken to be at job.tempPath, which the rest of this method
		// rewrites or moves.
		boolean fileOK = this.writeImage(appContext, job);
		if( !fileOK )
		{
			return false;
		}
		// Only JPEG output gets a metadata pass; other formats move the first temp file as it is.
		if( job.options.format == LBitmapCodec.ImageFormat.JPEG )
		{
			//Save to temp out
			tempFile = this.getSecondTempPath();
			// This pass always writes dimensions and resolution, and never writes orientation.
			tmpRet = this.writeMetadata(appContext, null, job.tempPath, tempFile, job, true, true, false);
			// A negative result deletes the second temp file and falls back to moving the first;
			// any other nonzero result moves the second; zero moves the first.
			if( tmpRet < 0 )
			{
				try
				{
					FileUtils.delete2(tempFile);
				}
				catch( final LException e )
				{
				}
			}
			else if( tmpRet != 0 )
			{
				try
				{
					FileUtils.delete2(job.tempPath);
				}
				catch( final LException ignored )
				{
				}
				// The first temp file is removed before the rewritten one is moved into place.
				return this.moveToTarget(tempFile, job.targetPath, job);
			}
		}

		return this.moveToTarget(job.tempPath, job.targetPath, job);
	}

	/////////////////////////////////////////////////////////////////

	@Override
	protected final Void doInBackground(final Void... params)
	{
		ImageJob job;
		final int n;
		int i;
		
		String errorMsg;
		final Context appContext;

		// validate reads the page's views, so the page runs it on the UI thread before start();
		// only the loading step runs here.
		errorMsg = this.getSourceName(this.page);
		// A non-null message ends the run early with one finished job that carries the message at
		// 100% progress.
		if( errorMsg != null )
		{
			job = new ImageJob();
			job.finished = true;
			job.message = errorMsg;
			job.progress = 100;
			this.publishProgress(job);

			return null;
		}

		// appContext comes from the page, so bind must have run before start.
		appContext = this.page.getContext();
		n = this.images.size();
		
		Uri uri;
		ImageSource item;
		long lastModified;
		String safeName;
		long selectDate;
		boolean fileExists;
		
		for(i = 0; i < n; i++)
		{
			item = this.images.get(i);

			uri = item.uri;
			if( uri == null )
			{
				uri = Uri.fromFile(new File(item.path));
			}
			// The shared exif manager is reloaded for every item, with a file Uri built for items
			// that only have a path.
			this.exif.load(appContext, uri);

			selectDate = this.exif.getDateTaken();
			// Uri items use the provider's date, falling back to the current time when it is zero
			// or missing. Path items use File.lastModified, which is 0 when the file is missing.
			if( item.uri != null )
			{
				lastModified = StorageUtils.getDateModified(appContext, item.uri);
				if( lastModified <= 0 )
				{
					lastModified = System.currentTimeMillis();
				}
			}
			else
			{
				lastModified = new File(item.path).lastModified();
			}

			// A rename task builds the new name with buildName and renames the source itself; it
			// writes no new image and makes no temp file.
			if( this instanceof RenameOperation )
			{
				RenameOperation rename = (RenameOperation)this;

				final String[] fullName = StorageUtils.splitExtension(item.title);

				safeName = rename.buildName(fullName[0], selectDate, lastModified, fullName[1]);
				// Create and initialize job
				job = new ImageJob();
				job.item = item;
				// Target output file
				if( item.uri != null )
				{
					// Uri items get no target path, so the existence check below is skipped for
					// them.
					job.targetPath = null;
				}
				else
				{
					job.targetPath = new File(item.path).getParent() + "/" + safeName;
				}
				// Temp out file
				job.tempPath = "";
				// Original and output filenames
				job.sourceName = fullName[0] + fullName[1];
				job.outputName = safeName;
				// Save options
				job.options = this.options;
				// Times
				job.dateTaken = selectDate;
				job.lastModified = lastModified;
				job.outputWidth = 0;
				job.outputHeight = 0;
				// Update progress
				job.progress = (i + 1) * 100 / n;
				// Check for file existence
				if( job.targetPath != null && new File(job.targetPath).exists() )
				{
					job.success = false;
					job.message = this.getString(253);
				}
				else if( appContext != null )
				{
					Uri resultUri;

					resultUri = rename.renameFile(appContext, job, safeName);
					if( resultUri != null )
					{
						LogHelper.info(this, "resultUri=" + resultUri);
						//Delete old file
						if( item.uri == null )
						{
							// Only path items drop their old MediaStore entry; the renamed file is
							// then scanned at its resolved path.
							StorageUtils.deleteImageFromMediaStore(appContext, job.item.path);
						}
						//Add to media
						scanMedia(StorageUtils.getPathFromUri(appContext, resultUri), false);
						job.success = true;
						job.message = "OK";
					}
					else
					{
						job.success = false;
						job.message = "ERROR: " + this.getErrorMessage();
					}
				}
				else
				{
					job.success = false;
					job.message = "ERROR: Context is NULL";
				}
				if( job.success )
				{
					// The rename serial advances only after a successful rename.
					rename.incrementSerial();
				}
				this.publishProgress(job);
			}
			else
			{
				final String[] fullName = StorageUtils.splitExtension(item.title);

				// The template is applied to the base part of the title, the two dates and the
				// serial; the format's extension is appended and the whole name is passed through
				// getSafeName.
				safeName = StorageUtils.getSafeName(this.filenameTemplate.formatFilename(fullName[0], selectDate, lastModified, this.options.serialNumber) + LBitmapCodec.fileExtension(this.options.format));
				// Create and initialize job
				job = new ImageJob();
				job.item = item;
				// Target output file
				if( this.useDocument )
				{
					job.targetPath = null;
					// Document mode writes to a fixed temp file in tempDir, and the real target is
					// resolved later in copyToDocument.
					job.tempPath = this.tempDir + "/image.tmp";
				}
				else
				{
					job.targetPath = this.options.directory + "/" + safeName;
					job.tempPath = this.options.directory + "/.photoeditor.tmp";
				}
				// Original and output filenames
				job.sourceName = fullName[0] + fullName[1];
				job.outputName = safeName;
				// Save options
				job.options = this.options;
				// Times
				job.dateTaken = selectDate;
				job.lastModified = lastModified;
				job.outputWidth = 0;
				job.outputHeight = 0;
				// Update progress
				job.progress = (i + 1) * 100 / n;
				// Check for file existence
				fileExists = false;
				if( job.targetPath != null )
				{
					fileExists = new File(job.targetPath).exists();
				}
				// An existing target is skipped unless overwrite is set. In document mode
				// fileExists stays false, so no item is skipped by this check.
				if( !this.options.overwrite && fileExists )
				{
					job.success = false;
					job.message = this.getString(253);
				}
				else if( this.saveImage(appContext, job) )
				{
					job.success = true;
					scanMedia(job.targetPath, fileExists);
					job.message = "OK" + (fileExists ? " (Overwritten)" : "");
				}
				else
				{
					job.success = false;
					job.message = "ERROR: " + this.getErrorMessage();
				}

				// The serial advances only after a successful save and only when the template uses
				// numbers, so failed items consume no numbers.
				if( job.success && this.filenameTemplate.usesNumbers() )
				{
					this.options.serialNumber++;
				}
				this.publishProgress(job);
			}

			// Cancellation is checked after each item's progress is published, so the current item
			// always finishes.
			if( this.isCancelled() )
			{
				break;
			}
		}

		return null;
	}

	/////////////////////////////////////////////////////////////////

	@Override
	protected final void onProgressUpdate(final ImageJob ... job)
	{
		super.onProgressUpdate(job);
		if( this.page != null )
		{
			// Only the first job is bound, which matches doInBackground publishing one job per
			// call.
			this.page.bindData(job[0]);
		}
	}

	@Override
	protected final void onPostExecute(final Void result)
	{
		super.onPostExecute(result);
		// Cleanup runs before the page refresh, and the page is dropped so the finished task holds
		// no reference to it.
		this.cleanup();
		if( this.page != null )
		{
			this.page.refresh();
			this.page = null;
		}
	}

	/////////////////////////////////////////////////////////////////

}
