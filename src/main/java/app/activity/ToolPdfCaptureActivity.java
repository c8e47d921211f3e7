/*
 * Shows the pages of a PDF chosen through a picker or an incoming intent, one page at a time, and
 * lets the user crop the current page and hand it to a save view. A URI is checked for a "%PDF-"
 * signature and opened with PdfRenderer. If that open fails with an I/O or argument error, the
 * document is copied to a cache file and opened from there. Each page is drawn into a reused
 * bitmap sized from the screen density and a memory cap. The page and crop bitmaps, the renderer
 * and its descriptor are shared state, released before every new load and on destroy.
 */
package app.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.guru.rummy.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.activity.imageoptions.AlertDialogs;
import app.activity.imageoptions.RangeDialog;
import app.ads.AdBannerView;
import base.cloud.Analytics;
import app.editor.ImageInfo;
import app.editor.SyncedPhotoView;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import lib.file.FileUtils;
import app.filesaver.Template;
import app.metadata.DimensionValue;
import app.log.LogHelper;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;

public class ToolPdfCaptureActivity extends BaseActivity
{
	/**
	 * Descriptor the renderer reads from; closeRenderer closes it after the renderer.
	 */
	private ParcelFileDescriptor  fileDescriptor;
	private PdfRenderer           pdfRenderer;

	private AdBannerView          adView;
	private SyncedPhotoView       pageView;
	private TextView              messageView;
	private ImageButton           openButton;
	private ImageButton           prevButton;
	private ImageButton           jumpButton;
	private ImageButton           nextButton;
	private ImageButton           captureButton;
	private LinearLayout          toolbar;
	private SaveOptionsView       saveOptionsView;
	private SaveOptionsView.ImageSource  imageSource;

	private Uri					  sourceUri;
	/**
	 * Zero-based index of the page shown; the label and the jump dialog add one to it.
	 */
	private int                   pageIndex;
	private int                   pageCount;
	private int                   densityDpi;
	/**
	 * Upper bound on page bitmap pixels; zero or less leaves the size uncapped in renderRunnable.
	 */
	private long                  maxPixels;

	private BitmapHolder          pageBitmap;
	/**
	 * Holds the cropped copy while one exists; imageSource.getBitmap prefers it over the full
	 * page.
	 */
	private BitmapHolder          cropBitmap;

	/**
	 * Makes reportRestartIfNeeded act once per activity instance.
	 */
	private boolean               intentParsed = false;

	/**
	 * Static, so the count lives as long as the process and is shared by every instance of this
	 * activity.
	 */
	static int                    failureCount = 0;


	/**
	 * Called at the start of every load: once a counted failure exists, it resets the counter and
	 * ends the whole process with System.exit.
	 */
	private void restartIfFailed ()
	{
		if ( failureCount >= 1 )
		{
			failureCount = 0;

			System.exit ( 0 );
		}
	}


	/**
	 * Logs an analytics event when the current load attempt has hit a counted failure.
	 */
	private void reportRestart ()
	{
		if ( failureCount >= 1 )
			Analytics.logEvent ( this, "etc", "tool-pdf-capture-restart" );
	}


	/**
	 * Counts only IOExceptions whose message holds one of two given texts, and only below API 26
	 * or 29 respectively. A null throwable matches neither branch and counts nothing.
	 */
	private void noteRestartCause (Throwable t)
	{
		if ( t instanceof IOException && Build.VERSION.SDK_INT < 26 )
		{
			String s = t.getMessage ();

			if ( s != null && s.contains ( "create document." ) )
				++failureCount;
		}

		else
		if ( t instanceof IOException && Build.VERSION.SDK_INT < 29 )
		{
			String s = t.getMessage ();

			if ( s != null && s.contains ( "file not in PDF format or corrupted" ) )
				++failureCount;
		}
	}


	/**
	 * Returns true only if "%PDF-" starts within the first 1024 bytes read. Every read advances i,
	 * including EOF reads of -1, so the scan always stops by 1024. Example: a file starting with
	 * "%PDF-" reads five bytes, leaving i = 5 and logging offset 0. Any exception, including a
	 * null stream, is printed and gives false.
	 */
	private boolean checkFormat ()
	{
		InputStream  is = null;

		try
		{
			is = getContentResolver ().openInputStream ( sourceUri );

			if ( is == null )
				throw new IOException ( "openInputStream() failed" );

			// look for the "%PDF-" signature within the first 1024 bytes
			int i = 0;

			do
			{
				int c = is.read ();  ++i;

				// A mismatch on P, D or F loops back here, so a byte that is itself '%' restarts
				// the match without an extra read.
				while ( c == '%' && i < 1024 )
				{
					c = is.read ();  ++i;

					if ( c != 'P' ) continue;

					c = is.read ();  ++i;

					if ( c != 'D' ) continue;

					c = is.read ();  ++i;

					if ( c != 'F' ) continue;

					c = is.read ();  ++i;

					if ( c == '-' )
					{
						LogHelper.info ( this, "checkFormat: PDF: offset=" + ( i - 5 ) );

						return true;
					}
				}
			}
			while ( i < 1024 );
		}

		catch ( Throwable e )
		{
			e.printStackTrace ();
		}

		finally
		{
			if ( is != null )
			{
				try
				{
					is.close ();
				}

				catch ( IOException e )
				{
					e.printStackTrace ();
				}
			}
		}

		LogHelper.info ( this, "checkFormat: NO PDF" );

		return false;
	}


	/**
	 * Closes the renderer before its descriptor and nulls both. pdfRenderer == null is how the
	 * rest of the class tells that no document is open.
	 */
	private void closeRenderer ()
	{
		if ( pdfRenderer != null )
		{
			try
			{
				pdfRenderer.close ();
			}

			catch ( Exception e )
			{
				e.printStackTrace ();
			}

			pdfRenderer = null;
		}

		if ( fileDescriptor != null )
		{
			try
			{
				fileDescriptor.close ();
			}

			catch ( Exception e )
			{
				e.printStackTrace ();
			}

			fileDescriptor = null;
		}
	}


	/**
	 * Opens the URI directly. Returns null on success, with pageCount set. Returns the caught
	 * throwable otherwise, so loadRunnable can choose a fallback or an error message.
	 */
	private Throwable openRenderer ()
	{
		try
		{
			fileDescriptor = getContentResolver().openFileDescriptor ( sourceUri, "r" );

			if ( fileDescriptor == null )
				throw new IOException ( "openFileDescriptor() failed" );

			pdfRenderer = new PdfRenderer ( fileDescriptor );

			pageCount = pdfRenderer.getPageCount ();
		}

		catch ( Throwable t )
		{
			t.printStackTrace ();

			return t;
		}

		return null;
	}


	/**
	 * Copies in 1 KB chunks and fails with an LException once the running total passes 100 MB
	 * (104,857,600 bytes). The chunk that crosses the limit is written before the check.
	 */
	private static void copyStream (InputStream is, File dst)
			throws IOException, LException
	{
		OutputStream  os = null;

		try
		{
			os = new FileOutputStream ( dst );

			byte[]  buffer = new byte [1024];

			int length;
			int total = 0;

			while ( ( length = is.read ( buffer, 0, buffer.length ) ) != -1 )
			{
				os.write ( buffer, 0, length );

				total += length;

				if ( total > ( 100L * 1024 * 1024 /* 100MB */ ) )
					throw new LException ( "File too large (EFBIG)" );
			}

			os.close();  os = null;

			LogHelper.info ( ToolPdfCaptureActivity.class,
					"created: " + total + " bytes" );
		}

		finally
		{
			if ( os != null )
			{
				try
				{
					os.close ();
				}

				catch ( IOException e )
				{
					e.printStackTrace ();
				}
			}
		}
	}


	/**
	 * Fallback for URIs the renderer can't open directly. It copies the stream to
	 * "pdf-capture.pdf" in the cache dir, then opens a read-only descriptor on that file. Like
	 * openRenderer, it returns null on success or the caught throwable.
	 */
	private Throwable copyToTempFile ()
	{
		LogHelper.info ( this, "create temporary file..." );

		InputStream  is = null;
		String    path = null;

		try
		{
			is = getContentResolver ().openInputStream ( sourceUri );

			if ( is == null )
				throw new IOException ( "openInputStream() failed" );

			path = StorageUtils.getCacheDir ( this ) + "/pdf-capture.pdf";

			File  file = new File ( path );

			copyStream ( is, file );

			fileDescriptor = ParcelFileDescriptor.open ( file,
					ParcelFileDescriptor.MODE_READ_ONLY );

			if ( fileDescriptor == null )
				throw new IOException ( "ParcelFileDescriptor.open() failed" );

			pdfRenderer = new PdfRenderer ( fileDescriptor );

			pageCount = pdfRenderer.getPageCount ();
		}

		catch ( Throwable t )
		{
			t.printStackTrace ();

			return t;
		}

		finally
		{
			// The copy is deleted in finally whether or not opening succeeded. The renderer reads
			// through the descriptor that was opened before this point.
			if ( path != null )
			{
				try
				{
					FileUtils.delete2 ( path );
				}

				catch ( LException e )
				{
					e.printStackTrace ();
				}
			}

			if ( is != null )
			{
				try
				{
					is.close ();
				}

				catch ( IOException e )
				{
					e.printStackTrace ();
				}
			}
		}

		return null;
	}


	/**
	 * Needs pageView and both holders, which onCreate creates last, so this must not run before
	 * onCreate finishes.
	 */
	private void releaseResources ()
	{
		pageView.setBitmap ( null );

		pageBitmap.recycle ();
		cropBitmap.recycle ();

		closeRenderer ();
	}


	/**
	 * Resets the page state before the renderer is reopened, so no stale index or count outlives a
	 * failed load.
	 */
	private void startLoad ()
	{
		restartIfFailed ();

		pageCount   = 0;
		pageIndex   = 0;

		LoadingDialog  loadingDialog = new LoadingDialog ( this );

		loadingDialog.setCancelListener ( new LoadingDialog.OnCancelListener()
		{
			@Override
			public void onCancel (LoadingDialog dialog)
			{
				updateButtons ();
			}
		});

		loadingDialog.runWithDelay ( loadRunnable );
	}


	/**
	 * Runs through a LoadingDialog and does one load attempt. It checks the signature and opens
	 * the URI directly. After an IOException or IllegalArgumentException it retries from a temp
	 * copy. Any remaining error is mapped to a message by exception type. The first page is
	 * rendered only if a renderer with pages is left.
	 */
	private Runnable loadRunnable = new Runnable ()
	{
		@Override
		public void run ()
		{
			if ( ! checkFormat () )
			{
				Template t = new Template ( LocaleManager.getString2 (
						ToolPdfCaptureActivity.this, 23 ) );

				t.setValue ( "format", "PDF" );

				onError ( t.render (), null, null );

				return;
			}

			Throwable  t = openRenderer ();

			noteRestartCause ( t );

			// A SecurityException or other non-I/O failure from the direct open skips the
			// temp-copy fallback and goes straight to the error branch.
			if ( t != null
				 && ( ( t instanceof IOException )
					  || ( t instanceof IllegalArgumentException ) ) )
			{
				closeRenderer ();

				t = copyToTempFile ();

				noteRestartCause ( t );

				if ( t == null )
					Analytics.logEvent ( ToolPdfCaptureActivity.this,
							"etc", "tool-pdf-capture-tmp" );
			}

			reportRestart ();

			if ( t != null )
			{
				// Closing here sets pdfRenderer to null, so the render step below is skipped after
				// any error.
				closeRenderer ();

				if ( t instanceof SecurityException )
					onError ( 297, null, null );

				else
				if ( t instanceof FileNotFoundException )
					onError ( 20, null, null );

				else
				if ( t instanceof IOException )
					onError ( 39,
							t.toString (), null );

				else
				if ( t instanceof LException )
					onError ( 39,
							t.toString (), (LException) t );

				else
					onError ( 39,
							t.toString (), new LException ( t ) );
			}

			// pageIndex is 0 after startLoad, so this renders the first page; a document with no
			// pages renders nothing.
			if ( pdfRenderer != null && pageIndex < pageCount )
				renderRunnable.run ();
		}
	};


	/**
	 * Renders pageIndex into pageBitmap, reusing the bitmap when its size matches. An LException
	 * from bitmap creation is reported; other failures only drop the bitmap. The page is always
	 * closed in finally.
	 */
	private Runnable renderRunnable = new Runnable ()
	{
		@Override
		public void run ()
		{
			PdfRenderer.Page  page = null;

			try
			{
				page = pdfRenderer.openPage ( pageIndex );

				// Page sizes are in PDF points (1/72 inch). Example: a 612 × 792 pt page at 480
				// dpi becomes 4080 × 5280 px.
				int pageWidth  = Math.round ( densityDpi / 72f * page.getWidth () );
				int pageHeight = Math.round ( densityDpi / 72f * page.getHeight () );

				if ( maxPixels > 0 )
				{
					int  n = pageWidth * pageHeight;

					if ( n > maxPixels )
					{
						// Scales both sides by the same root so that their product drops to about
						// maxPixels. Example: 4080 × 5280 = 21,542,400 with maxPixels 10,000,000
						// gives scale ≈ 0.6813. The compound assignment truncates to 2779 × 3597.
						float  scale = (float) Math.sqrt (
								(float) maxPixels / n );

						pageWidth  *= scale;
						pageHeight *= scale;
					}
				}

				if ( ! pageBitmap.hasBitmap ()
						|| pageBitmap.getWidth () != pageWidth
						|| pageBitmap.getHeight () != pageHeight )
				{
					LogHelper.info ( this, "re-create bitmap: "
							+ pageWidth + " x " + pageHeight );

					pageBitmap.recycle ();

					Bitmap  bitmap = BitmapUtils.createBitmap ( pageWidth, pageHeight,
							Bitmap.Config.ARGB_8888 );

					pageBitmap.setBitmap ( bitmap );
				}

				Canvas  canvas = new Canvas ( pageBitmap.getBitmap () );

				// The reused bitmap is filled with opaque white first, so the previous page's
				// pixels don't show through areas the page render leaves untouched.
				canvas.drawColor ( Color.WHITE, PorterDuff.Mode.SRC );

				BitmapUtils.releaseCanvas ( canvas );

				page.render ( pageBitmap.getBitmap (), null, null,
						PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY );

				pageView.setBitmap ( pageBitmap.getBitmap () );

				String  label = ( pageIndex + 1 ) + "/" + pageCount;

				pageView.setText ( label );
			}

			catch ( LException e )
			{
				pageBitmap.recycle ();

				onError ( 39, null, e );
			}

			catch ( Throwable t )
			{
				pageBitmap.recycle ();

				t.printStackTrace ();
			}

			finally
			{
				if ( page != null )
				{
					try
					{
						page.close ();
					}

					catch ( Throwable t )
					{
						t.printStackTrace ();
					}
				}
			}
		}
	};


	/**
	 * The dialog works in one-based page numbers from 1 to pageCount. setValue converts back to an
	 * index through showPage, which range-checks it.
	 */
	private void showPageJumpDialog ()
	{
		RangeDialog.RangeSource  model = new RangeDialog.RangeSource ()
		{
			@Override
			public int getMin ()
			{
				return 1;
			}


			@Override
			public int getMax ()
			{
				return pageCount;
			}


			@Override
			public int getDefaultValue ()
			{
				return pageIndex + 1;
			}


			@Override
			public int getValue ()
			{
				return pageIndex + 1;
			}


			@Override
			public void setValue (int value)
			{
				showPage ( value - 1 );
			}


			@Override
			public String formatValue (int value)
			{
				return null;
			}
		};

		String  title = LocaleManager.getString2 ( this, 159 );

		RangeDialog.showRangeDialog ( this, title, model );
	}


	/**
	 * With no document or no pages every button is off. Otherwise prev and next follow the index
	 * bounds, and jump needs at least two pages.
	 */
	private void updateButtons ()
	{
		if ( pdfRenderer == null || pageCount <= 0 )
		{
			prevButton   .setEnabled ( false );
			jumpButton   .setEnabled ( false );
			nextButton   .setEnabled ( false );
			captureButton.setEnabled ( false );

			return;
		}

		prevButton   .setEnabled ( pageIndex > 0 );
		jumpButton   .setEnabled ( pageCount > 1 );
		nextButton   .setEnabled ( pageIndex + 1 < pageCount );
		captureButton.setEnabled ( true );
	}


	/**
	 * Any earlier crop is dropped first, since it belongs to the page being left. An index outside
	 * 0..pageCount-1 clears the view and the page bitmap instead of rendering. Rendering runs
	 * through a LoadingDialog.
	 */
	private void showPage (int newIndex)
	{
		cropBitmap.recycle ();

		if ( pdfRenderer != null && newIndex >= 0 && newIndex < pageCount )
		{
			pageIndex = newIndex;

			LoadingDialog  loadingDialog = new LoadingDialog ( this );

			loadingDialog.runWithDelay ( renderRunnable );
		}

		else
		{
			pageView.setBitmap ( null );

			pageBitmap.recycle ();
		}

		updateButtons ();
	}


	/**
	 * Builds a "capture" URI whose path segment is baseName plus ".jpg" and loads it into the save
	 * settings with the holder's dimensions. Then it refreshes the save view; the bitmap itself is
	 * read later through imageSource.
	 */
	private void shareBitmap (String baseName, BitmapHolder holder)
	{
		Uri  uri = new Uri.Builder ()
				.scheme ( "capture" )
				.authority ( "photoeditor.example" )
				.appendPath ( baseName + ".jpg" )
				.build ();

		imageSource.getSettings ().loadFromUri ( uri,
				holder.getWidth (), holder.getHeight () );

		saveOptionsView.refresh ();
	}


	/**
	 * Shown when the cropped copy can't be created; its button falls back to saving the whole page
	 * under the same name.
	 */
	private void showRetryDialog (final String baseName)
	{
		MessageDialog  messageDialog = new MessageDialog ( this );

		messageDialog.setButtonLabel ( 0, LocaleManager.getString2 ( this, 44 ) );

		messageDialog.setButtonClickListener (
				new MessageDialog.ButtonClickListener ()
				{
					@Override
					public void onButtonClicked (MessageDialog dialog, int which)
					{
						dialog.dismiss3 ();

						shareBitmap ( baseName, pageBitmap );
					}
				}
			);

		messageDialog.setTitleAndMessage ( null, LocaleManager.getString2 ( this, 296 ) );

		messageDialog.show ();
	}


	/**
	 * Opens a crop editor over the current page bitmap. Button 0 names the output and shares
	 * either the page or a cropped copy. Any other button only dismisses. The editor is released
	 * when the dialog is dismissed.
	 */
	private void showCropDialog ()
	{
		if ( ! pageBitmap.hasBitmap () )  return;

		MessageDialog  messageDialog = new MessageDialog ( this );

		messageDialog.setButtonLabel ( 1,
				LocaleManager.getString2 ( this, 47 ) );

		messageDialog.setButtonLabel ( 0,
				LocaleManager.getString2 ( this, 352 ) );

		LinearLayout  layout = new LinearLayout ( this );

		layout.setOrientation ( LinearLayout.HORIZONTAL );

		int  padding = LocaleManager.dpToPx ( this, 8 );

		layout.setPadding ( padding, padding, padding, padding );

		final FilterEditView
				cropView = new FilterEditView ( this,
					"Tool.PdfCapture",
					"Tool.PdfCapture.Crop" );

		cropView.setBitmap ( pageBitmap.getBitmap () );

		cropView.setControlViewEnabled ( false );

		cropView.setMode ( 1 );

		layout.addView ( cropView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

		messageDialog.setCloseListener (
				new MessageDialog.CloseListener ()
				{
					@Override
					public void onClose ()
					{
						cropView.onInit ();
					}
				}
			);

		messageDialog.setDismissCallback (
				new MessageDialog.DismissCallback ()
				{
					@Override
					public void onDialogDismissed (MessageDialog dialog)
					{
						cropView.release ();
					}
				}
			);

		messageDialog.setButtonClickListener (
				new MessageDialog.ButtonClickListener ()
				{
					@Override
					public void onButtonClicked (MessageDialog dialog, int which)
					{
						dialog.dismiss3 ();

						switch ( which )
						{
						case 0:
						{
							String  baseName = null;

							try
							{
								baseName = StorageUtils.stripExtension (
										StorageUtils.getDisplayName ( ToolPdfCaptureActivity.this, sourceUri ) );
							}

							catch ( Exception e )
							{
								e.printStackTrace ();
							}

							// Without a usable display name the name falls back to "pdf" plus the
							// date as yyyyMMdd. The page number is then appended, so "report.pdf"
							// on page 3 becomes "report_3".
							if ( baseName == null || baseName.isEmpty () )
							{
								Date  date = new Date ();

								DateFormat  dateFormat = new SimpleDateFormat (
										"yyyyMMdd", Locale.US );

								baseName = "pdf" + dateFormat.format ( date );
							}

							baseName = baseName + "_" + ( pageIndex + 1 );

							cropBitmap.recycle ();

							Rect  crop = cropView.getRect ();

							// A crop covering the full page shares pageBitmap directly, with no
							// copy.
							if ( crop.width  () == pageBitmap.getWidth ()
									&& crop.height () == pageBitmap.getHeight () )
							{
								shareBitmap ( baseName, pageBitmap );
							}

							else
							{
								try
								{
									Bitmap  bitmap = BitmapUtils.createBitmap (
											crop.width (), crop.height (),
											pageBitmap.getConfig () );

									Rect  dst = new Rect (
											0, 0, crop.width (), crop.height () );

									Canvas  canvas = new Canvas ( bitmap );

									BitmapUtils.drawBitmap ( canvas, pageBitmap.getBitmap (),
											crop, dst, null, false );

									BitmapUtils.releaseCanvas ( canvas );

									cropBitmap.setBitmap ( bitmap );

									shareBitmap ( baseName, cropBitmap );
								}

								catch ( LException e )
								{
									e.printStackTrace ();

									showRetryDialog ( baseName );
								}
							}
						}
							break;
						}
					}
				}
			);

		messageDialog.setCustomView ( layout );

		messageDialog.setLandscapeSize ( 100, ViewGroup.LayoutParams.MATCH_PARENT );

		messageDialog.show ();
	}


	/**
	 * Returns false when no document with pages is loaded, letting back close the activity at
	 * once. Otherwise it shows the menu dialog, whose runnable finishes the activity.
	 */
	private boolean confirmExit ()
	{
		if ( pdfRenderer == null || pageCount <= 0 )
			return false;

		String  title = LocaleManager.getString2 ( this, 294 );

		AlertDialogs.showMenuDialog ( this, title, false, new Runnable ()
			{
				@Override
				public void run ()
				{
					ToolPdfCaptureActivity.this.finish ();
				}
			}, "Tool.PdfCapture" );

		return true;
	}


	/**
	 * On the first call only: if consumeRecreated() reports true, the message view is shown
	 * instead of loading the intent's document.
	 */
	private void reportRestartIfNeeded ()
	{
		if ( intentParsed )  return;

		intentParsed = true;

		if ( consumeRecreated () )
			messageView.setVisibility ( View.VISIBLE );

		else
			parseIntent ();
	}


	/**
	 * ACTION_SEND takes the URI from EXTRA_STREAM. Any other non-null action uses the intent data.
	 * A null action loads nothing.
	 */
	private void parseIntent ()
	{
		Intent  intent = getIntent ();

		String  action = intent.getAction ();

		LogHelper.info ( this, "parseIntent: action=" + action );

		if ( action != null )
		{
			Uri  uri = null;

			if ( Intent.ACTION_SEND.equals ( action ) )
			{
				Bundle  extras = intent.getExtras ();

				if ( extras != null
						&& extras.containsKey (
								Intent.EXTRA_STREAM ) )
				{
					uri = extras.getParcelable (
							Intent.EXTRA_STREAM );
				}
			}

			else
				uri = getIntent ().getData ();

			loadUri ( uri );
		}
	}


	/**
	 * The message view is hidden even when the URI is null and nothing is loaded. The old document
	 * is released before the new load starts.
	 */
	private void loadUri (Uri uri)
	{
		messageView.setVisibility ( View.GONE );

		if ( uri == null )  return;

		LogHelper.info ( this, "load: " + uri.toString () );

		sourceUri = uri;

		releaseResources ();

		startLoad ();
	}


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate ( savedInstanceState );

		LinearLayout  container = createBaseLayout ();

		String  title = LocaleManager.getString2 ( this, 294 );

		setTitleText ( title );

		setMenuItemEnabled ( false );

		pageView = new SyncedPhotoView ( this );

		container.addView ( pageView,
				new LinearLayout.LayoutParams (
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f ) );

		{
			// Shared by the five toolbar buttons, so each gets an equal width share.
			LinearLayout.LayoutParams  contentParams =
					new LinearLayout.LayoutParams (
						0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f );

			toolbar = new LinearLayout ( this );

			toolbar.setOrientation ( LinearLayout.HORIZONTAL );

			container.addView ( toolbar );

			ColorStateList  tintList = LocaleManager.getIconTintColor ( this );

			openButton = ViewUtils.newPlainCompatViewH ( this );

			openButton.setImageDrawable (
					LocaleManager.getTintedDrawable ( this,
							R.drawable.ic_media_open, tintList ) );

			openButton.setOnClickListener (
				new View.OnClickListener ()
				{
					@Override
					public void onClick (View view)
					{
						if ( FeatureFlags.scopedStorage )
						{
							// Request code 5020 must match the one passed to getPickedUri in
							// onActivityResult.
							ImagePickerLauncher.startTypedOpenUriPicker (
									ToolPdfCaptureActivity.this, 5020, "application/pdf", false,
									"PDF_CAPTURE_GET_FILE", "Tool.PdfCapture" );
						}

						else
						{
							ImagePickerLauncher.startTypedPicker (
									ToolPdfCaptureActivity.this, 5020, "application/pdf", false,
									"PDF_CAPTURE_GET_FILE", "Tool.PdfCapture" );
						}
					}
				}
			);

			toolbar.addView ( openButton, contentParams );

			prevButton = ViewUtils.newPlainCompatViewH ( this );

			Drawable  prevIcon = LocaleManager.getTintedDrawable ( this,
					R.drawable.ic_arrow_left, tintList );

			LocaleManager.setAutoMirrored ( prevIcon );

			prevButton.setImageDrawable ( prevIcon );

			prevButton.setEnabled ( false );

			prevButton.setOnClickListener (
				new View.OnClickListener ()
				{
					@Override
					public void onClick (View view)
					{
						showPage ( pageIndex - 1 );
					}
				}
			);

			toolbar.addView ( prevButton, contentParams );

			jumpButton = ViewUtils.newPlainCompatViewH ( this );

			jumpButton.setImageDrawable (
					LocaleManager.getTintedDrawable ( this,
							R.drawable.ic_plus, tintList ) );

			jumpButton.setEnabled ( false );

			jumpButton.setOnClickListener (
				new View.OnClickListener ()
				{
					@Override
					public void onClick (View view)
					{
						showPageJumpDialog ();
					}
				}
			);

			toolbar.addView ( jumpButton, contentParams );

			nextButton = ViewUtils.newPlainCompatViewH ( this );

			Drawable  nextIcon = LocaleManager.getTintedDrawable ( this,
					R.drawable.ic_arrow_right, tintList );

			LocaleManager.setAutoMirrored ( nextIcon );

			nextButton.setImageDrawable ( nextIcon );

			nextButton.setEnabled ( false );

			nextButton.setOnClickListener (
				new View.OnClickListener ()
				{
					@Override
					public void onClick (View view)
					{
						showPage ( pageIndex + 1 );
					}
				}
			);

			toolbar.addView ( nextButton, contentParams );

			captureButton = ViewUtils.newPlainCompatViewH ( this );

			captureButton.setImageDrawable (
					LocaleManager.getTintedDrawable ( this,
							R.drawable.ic_media_capture, tintList ) );

			captureButton.setEnabled ( false );

			captureButton.setOnClickListener (
				new View.OnClickListener ()
				{
					@Override
					public void onClick (View view)
					{
						showCropDialog ();
					}
				}
			);

			toolbar.addView ( captureButton, contentParams );
		}

		// Save source for the save view. It hands out the cropped bitmap when one exists and the
		// full page otherwise; edits, density and output name are ignored.
		imageSource = new SaveOptionsView.ImageSource ()
		{
			private ImageInfo  imageInfo = new ImageInfo ();

			@Override
			public ImageInfo getSettings()
			{
				return imageInfo;
			}


			@Override
			public Bitmap getBitmap()
			{
				if ( cropBitmap.hasBitmap () )
					return cropBitmap.getBitmap ();
				else
					return pageBitmap.getBitmap ();
			}


			@Override
			public void setDensity (DimensionValue value)
			{

			}


			@Override
			public void applyEdit (PhotoInfo info)
			{

			}


			@Override
			public void setOutputName (String name)
			{

			}


			@Override
			public boolean isEditable ()
			{
				return false;
			}


			@Override
			public String getSourcePath ()
			{
				// The current time makes each returned path differ between calls.
				return "ToolPdfCaptureActivity:" + System.currentTimeMillis ();
			}


			@Override
			public String getTitle ()
			{
				return null;
			}


			@Override
			public boolean isFormatAllowed ()
			{
				return false;
			}
		};

		saveOptionsView = new SaveOptionsView ( this, imageSource );

		adView = new AdBannerView ( this );

		container.addView ( adView,
				new LinearLayout.LayoutParams (
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

		messageView = ViewUtils.newGravityTextView ( this, 1 );

		messageView.setVisibility ( View.GONE );

		messageView.setText ( LocaleManager.getString2 ( this, 298 ) );

		CoordinatorLayout.LayoutParams  messageParams =
				new CoordinatorLayout.LayoutParams (
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

		messageParams.gravity = Gravity.CENTER;

		getRootCoordinatorLayout ().addView ( messageView, messageParams );

		DisplayMetrics  display = getResources ().getDisplayMetrics ();

		densityDpi = display.densityDpi;

		// An eighth of the memory budget, in whatever unit MemoryLimits returns, caps the page
		// bitmap in renderRunnable.
		maxPixels = MemoryLimits.getMemoryBudget ( this ) / 8;

		// Created last in onCreate; releaseResources, showPage and the render step all assume both
		// holders exist.
		pageBitmap = new BitmapHolder ( this );
		cropBitmap = new BitmapHolder ( this );
	}


	@Override
	protected void onDestroy ()
	{
		// Recycles the bitmaps and closes the renderer before the view and ad are torn down.
		releaseResources ();

		pageView.releaseBitmap ();

		adView.destroy ();

		super.onDestroy ();
	}


	@Override
	protected void onPause ()
	{
		adView.pause ();

		super.onPause ();
	}


	@Override
	protected void onResume ()
	{
		super.onResume ();

		boolean  forceFullScreen = AppSettings.isStatusBarShown ();

		applyFullScreen ( forceFullScreen );

		// Only when isPermissionPending() is true does the one-time intent handling run.
		if ( isPermissionPending () )
			reportRestartIfNeeded ();

		adView.updateVisibility ();
	}


	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent resultData)
	{
		super.onActivityResult ( requestCode, resultCode, resultData );

		// Returns a URI only for request code 5020 with a picked result; anything else leaves the
		// current document as it is.
		Uri  uri = ImagePickerLauncher.getPickedUri (
				5020, requestCode, resultCode, resultData, "Tool.PdfCapture" );

		if ( uri != null )
			loadUri ( uri );
	}


	@Override
	public void onBackPressed ()
	{
		// Lets the default back handling run only when confirmExit did not show its dialog.
		if ( confirmExit () == false )
			super.onBackPressed ();
	}


	@Override
	public boolean onMenuItemSelected (int menuId)
	{
		return NavMenu.onNavigationItemClick ( this, menuId );
	}


	@Override
	public List<MenuEntry> getMenuItems ()
	{
		return NavMenu.getNavigationItems ( this );
	}
}
