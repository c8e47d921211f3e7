/*
 * Builds and shows a dialog for creating a new blank image, with a size editor, a filename field,
 * a color picker and a row of stored color swatches. The default size and the pixel limit come
 * from available memory. The last size spec and color specs are read from settings history when
 * the dialog opens and written back on confirm. Confirming checks the pixel count with
 * updateSizeLabel and then checks the filename; either failure keeps the dialog open. Only after
 * both checks does it create the image, pass its Uri to the callback and possibly advance the
 * filename serial number.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.guru.rummy.R;

import app.activity.imageoptions.FilenameTemplate;
import app.activity.imageoptions.SizeEditor;
import app.drawing.ColorValue;
import base.media.ImageCreator;
import app.format.UnitConverter;
import app.res.LocaleManager;
import app.storage.StorageUtils;
import base.settings.SettingsStore;
import base.settings.SettingsStore.PrefEntry;
import lib.ui.widget.ColorCodeBar;
import lib.ui.widget.ColorSelectorView;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

import java.util.List;

public class CreateImageDialog
{
	/**
	 * Returns true and hides the label when width × height fits the limit. Otherwise it shows the
	 * largest allowed dimensions and returns false. A side under 1 gives a square of side
	 * sqrt(limit), and a side over 30000 pins that side to 30000 with the other side set to limit
	 * / 30000. For example, a limit of 1,000,000 with a 2000×800 request gives an area of
	 * 1,600,000, so the label shows 2000 × 500.
	 */
	private static boolean updateSizeLabel(TextView _label, SizeEditor _sizeEdit, int _width, int _height, long _sizeLimit)
	{
		int _pointWidth, _pointHeight;
		if( _width < 1 || _height < 1 )
		{
			_pointWidth = (int)Math.sqrt( _sizeLimit );
			_pointHeight = _pointWidth;
		}
		else if( _width > 30000 )
		{
			_pointWidth = 30000;
			_pointHeight = (int)(_sizeLimit / 30000);
		}
		else if( _height > 30000 )
		{
			_pointWidth = (int)(_sizeLimit / 30000);
			_pointHeight = 30000;
		}
		else
		{
			long _area = (long)_width * (long)_height;
			if( _area <= _sizeLimit )
			{
				_label.setVisibility( View.INVISIBLE );
				return true;
			}

			_pointWidth = _width;
			_pointHeight = (int)(_sizeLimit / _width);
		}

		Context _context = _label.getContext();

		// Pixel values are converted into the editor's current unit before formatting, and the
		// converted value of 1 is passed as both density arguments.
		float _density = _sizeEdit.toUnitValue( 1 );
		float _maxWidth = _sizeEdit.toUnitValue( Math.min(_pointWidth, 30000) );
		float _maxHeight = _sizeEdit.toUnitValue( Math.min(_pointHeight, 30000) );

		String _limitStr = LocaleManager.getString2( _context, 196 );

		String _dimStr = UnitConverter.formatDimensions(
			_context, _density, _density, _maxWidth, _maxHeight, _sizeEdit.getSizeUnit()
		);

		_label.setText( _limitStr + ": " + _dimStr );
		_label.setVisibility( View.VISIBLE );

		return false;
	}


	/**
	 * Holds either a plain color int or a ColorValue graphic. Specs look like "c:<int>" or
	 * "g:<serialized>", and parse also accepts a bare integer.
	 */
	private static class ColorSwatch
	{
		int color = 0;
		ColorValue graphic = null;

		public ColorSwatch(int _color, ColorValue _graphic)
		{
			color = _color;
			graphic = _graphic;
		}

		public static ColorSwatch parse(String _text)
		{
			if( _text.startsWith("c:") )
			{
				try
				{
					int _color = Integer.parseInt( _text.substring(2) );
					return new ColorSwatch(_color, null);
				}
				catch(Exception _error) {
				}
			}
			else if( _text.startsWith("g:") )
			{
				ColorValue _graphic = new ColorValue();
				_graphic.parse( _text.substring(2) );
				return new ColorSwatch(0, _graphic);
			}
			else
			{
				try
				{
					int _color = Integer.parseInt( _text );
					return new ColorSwatch(_color, null);
				}
				catch(Exception _error) {
				}
			}

			// An unparsable number gives null. The "g:" branch returns a swatch whatever its
			// content parses to.
			return null;
		}

		public String toSpec()
		{
			// A graphic takes priority, so toSpec output parses back through the matching prefix.
			if( graphic != null )
			{
				return "g:" + graphic.serialize();
			}
			return "c:" + color;
		}
	}


	public interface CreateCallback
	{
		void onCreated(Uri _uri);
	}


	public static void showCreateDialog(Context _context, CreateCallback _callback)
	{
		long _availBytes = MemoryLimits.getAvailableMemory((BaseActivity)_context);
		// The limit is an eighth of available bytes, and the start width is 0.9 × sqrt(limit)
		// rounded down to a multiple of 10. For example, 80,000,000 bytes gives a limit of
		// 10,000,000, sqrt ≈ 3162.3, × 0.9 ≈ 2846, so the width is 2840.
		long _sizeLimit = _availBytes / 8;

		int _width = (int)(Math.sqrt((double)_sizeLimit) * 0.9f / 10.0);
		_width = _width * 10;
		int _height = _width;

		// Pixel count limit used to validate the requested size
		long _maxPixels = (long)_width * _width;
		// _maxPixels keeps the square bound (2840² = 8,065,600 in the example) for validation,
		// even when a limit this large switches the default size to 1280×800.
		if( _maxPixels >= 1024000 )
		{
			_width = 1280;
			_height = 800;
		}

		String _sizeSpec = null;
		List<PrefEntry> _sizeList = SettingsStore.getInstance().getEntries("View.Create.Size");
		for(PrefEntry _entry : _sizeList)
		{
			try
			{
				// The first non-empty stored spec wins. An entry whose value throws, such as a
				// null value, is skipped.
				if( _entry.value.isEmpty() ) continue;
				_sizeSpec = _entry.value;
				break;
			}
			catch(Exception _error) {
				continue;
			}
		}

		// Slot 0 starts as opaque white, and up to five parsed stored colors fill slots 1–5. When
		// any exist, the picker starts from the first stored one instead.
		ColorSwatch[] _swatches = new ColorSwatch[6];
		_swatches[0] = new ColorSwatch(0xFFFFFFFF, null);
		int _swatchCount = 1;
		List<PrefEntry> _swatchList = SettingsStore.getInstance().getEntries("View.Create.Color");

		for(PrefEntry _entry : _swatchList)
		{
			if( _swatchCount < _swatches.length )
			{
				ColorSwatch _swatch = ColorSwatch.parse( _entry.value );
				if( _swatch != null )
				{
					_swatches[_swatchCount++] = _swatch;
				}
			}
		}

		if( _swatchCount > 1 )
		{
			_swatches[0] = _swatches[1];
		}


		//------------------------------------------------------------
		//  Create dialog views


		LinearLayout _mainView = new LinearLayout( _context );
		_mainView.setOrientation( LinearLayout.VERTICAL );
		_mainView.setGravity( Gravity.CENTER_HORIZONTAL );
		LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams(-1, -2);
		_lp.bottomMargin = LocaleManager.dpToPx( _context, 6 );


		// Scrollable main layout
		LinearLayout _scrollView = new LinearLayout( _context );
		_scrollView.setOrientation( LinearLayout.VERTICAL );
		ScrollView _scrollPane = new ScrollView( _context );
		_scrollPane.setScrollbarFadingEnabled( false );
		_scrollPane.addView( _scrollView );
		_mainView.addView( _scrollPane, new LinearLayout.LayoutParams(-1, -2, 1) );


		// Size edit field

		SizeEditor _sizeEdit = new SizeEditor( _context );
		_sizeEdit.setMode( false );
		_sizeEdit.setLastEditTextActionNext( true );
		// _sizeSpec may still be null here, in which case the computed width and height are passed
		// as well.
		_sizeEdit.restoreSpec(_sizeSpec, _width, _height, 0);
		_scrollView.addView( _sizeEdit, 0 );


		// Filename text box

		EditText _nameText = ViewUtils.newPlainCompatView( _context );
		_nameText.setSingleLine( true );
		_nameText.setInputType( InputType.TYPE_CLASS_TEXT );
		_nameText.setImeOptions( EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI );
		_scrollView.addView( _nameText, _lp );

		String _filename = AppSettings.getNewFilename();
		FilenameTemplate _fnameTemplate = new FilenameTemplate( _filename );

		// The serial number is only read here; it advances after a successful create.
		_filename = _fnameTemplate.formatFilename("", 0, 0, AppSettings.getNewSerialNumber());
		_filename = StorageUtils.getSafeName( _filename + ".jpg" );
		_nameText.setText( _filename );


		// Color picker

		final ColorSelectorView _colorPicker = new ColorSelectorView( _context );
		_colorPicker.setColorOrGradient(_swatches[0].color, _swatches[0].graphic);
		_scrollView.addView( _colorPicker, _lp );


		// Add color swatches

		LinearLayout _swatchesView = new LinearLayout( _context );
		_swatchesView.setOrientation( LinearLayout.HORIZONTAL );
			_scrollView.addView( _swatchesView, _lp );
			// The row appears only with at least two stored swatches, since the first is already
			// shown in the picker.
			_swatchesView.setVisibility(( _swatchCount > 2 )? View.VISIBLE : View.GONE);

		LinearLayout.LayoutParams _lp2 = new LinearLayout.LayoutParams(0, -2, 1);

		// Five equal-weight slots are filled, and empty ones get a Space so swatch widths stay the
		// same.
		for(int ig=1; ig < _swatches.length; ig++)
		{
			if( ig < _swatchCount )
			{
				final ColorSwatch _swatch = _swatches[ig];
				ColorCodeBar _imgView = new ColorCodeBar( _context );
				_imgView.setColorAndGradient(_swatch.color, _swatch.graphic);
				_imgView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_colorPicker.setColorOrGradient(_swatch.color, _swatch.graphic);
					}
				});

				_swatchesView.addView( _imgView, _lp2 );
			}
			else
			{
				_swatchesView.addView( new Space( _context ), _lp2 );
			}
		}


		// Embed dimension label

		final TextView _dimText = ViewUtils.newStartAlignedTextView( _context );
		_dimText.setTextColor( LocaleManager.getDialogStyleFromAttr(_context, R.attr.colorError) );
			_mainView.addView( _dimText, new LinearLayout.LayoutParams(-2, -2) );


		//------------------------------------------------------------
		//  Display dialog window


		// Create custom dialog

		MessageDialog _msgDialog = new MessageDialog(_context);

		_msgDialog.setButtonLabel(1, LocaleManager.getString2(_context, 47));
		_msgDialog.setButtonLabel(0, LocaleManager.getString2(_context, 44));

		_msgDialog.setButtonClickListener(new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog dialog, int which)
			{
				if( which == 0 )
				{
					int _newWidth = _sizeEdit.getPixelWidth();
					int _newHeight = _sizeEdit.getPixelHeight();

					// An oversized request shows the allowed maximum and leaves the dialog open.
					if( !updateSizeLabel(_dimText, _sizeEdit, _newWidth, _newHeight, _maxPixels) ) {
						return;
					}

					String _filename = StorageUtils.getSafeName( _nameText.getText().toString() );
					// A name that sanitizes to empty is refused without feedback.
					if( _filename.length() <= 0 ) {
						return;
					}

					dialog.dismiss3();

					ColorSwatch _colorSwatch = new ColorSwatch(_colorPicker.getColor(), _colorPicker.getGraphicColor());
					// History is written before the image is created, so it is kept even if
					// creation fails.
					SettingsStore.getInstance().addEntry("View.Create.Size", _sizeList, _sizeEdit.toSpec(), 5);
					SettingsStore.getInstance().addEntry("View.Create.Color", _swatchList, _colorSwatch.toSpec(), 5);

					Uri _fileUri = ImageCreator.createImage(
						"create",
						"com.iudesk.android.photo.editor", _filename, _newWidth, _newHeight, _colorSwatch.color, 
						_colorSwatch.graphic, _sizeEdit.getDensityHolder()
					);
					
					// A null Uri shows an error dialog. The serial number advances only on success
					// and only when the template uses numbers, even if the callback throws.
					if( _fileUri != null )
					{
					    try
					    {
    						_callback.onCreated( _fileUri );
					    }
					    catch(Exception _error)
					    {
					        _error.printStackTrace();
					    }

						if( _fnameTemplate.usesNumbers() )
						{
							AppSettings.setNewSerialNumber( AppSettings.getNewSerialNumber() + 1 );
						}
					}
					else
					{
						ErrorDialog.show(_context, 39, null, null);
					}
				}
				else
				{
					dialog.dismiss3();
				}
			}
		});

		_msgDialog.setCustomView( _mainView );
		_msgDialog.setSizeLimits(360, 0);
		_msgDialog.setAdjustResize();
		_msgDialog.show();
	}
}
