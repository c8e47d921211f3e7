/*
 * Copies filter parameter values between parameter objects and a stored FilterValues map, keyed by
 * each parameter's getKey(). restoreParameter reads the stored value with the parameter's current
 * value as the default, so a missing key leaves the parameter untouched and reports no change.
 * saveParameter writes each value back with the matching typed put. Both methods walk the same
 * chain of instanceof checks in the same order, so the type a key is saved as matches the getter
 * used to restore it. A parameter that matches none of the listed types is skipped by both.
 */
package app.activity;

import android.net.Uri;

import base.settings.SettingsStore;
import app.drawing.FontFace;
import app.filter.ChoiceOption;
import app.filter.ColorParam;
import app.filter.FilterParameter;
import app.filter.FloatOption;
import app.filter.FontParam;
import app.filter.HueParam;
import app.filter.IntParam;
import app.filter.Param;
import app.filter.TextParam;
import app.filter.UriParameter;

//////////////////////////////////////////////////////////////////////////

public class EditStateUtil
{
	// Returns true when the stored value differs and was applied to the parameter
	public static boolean restoreParameter(final SettingsStore.FilterValues vals, final FilterParameter parameter)
	{
		boolean result;
		
		// result stays false unless a branch actually changes the parameter, so a true return
		// always means a setter was called with a different value.
		result = false;
		// The first matching check wins and Param is tested last, so any parameter that also
		// matches an earlier type is handled by that earlier, typed branch.
		if( parameter instanceof ColorParam )
		{
			ColorParam colorParam;
			int oldValue;
			int newValue;
			
			colorParam = (ColorParam)parameter;
			oldValue = colorParam.getValue();
			// Passing oldValue as the default means an absent key yields oldValue, and the setter
			// below is skipped.
			newValue = vals.getInt(parameter.getKey(), oldValue);
			if( newValue != oldValue )
			{
				colorParam.setValue(newValue);
				result = true;
			}
		}
		else if( parameter instanceof IntParam )
		{
			IntParam intParam;
			int oldValue;
			int newValue;
			
			intParam = (IntParam)parameter;
			oldValue = intParam.getValue();
			newValue = vals.getInt(parameter.getKey(), oldValue);
			if( newValue != oldValue )
			{
				intParam.setValue(newValue);
				result = true;
			}
		}
		else if( parameter instanceof FloatOption )
		{
			FloatOption fltParam;
			float oldValue;
			float newValue;
			
			fltParam = (FloatOption)parameter;
			oldValue = fltParam.getValue();
			newValue = vals.getFloat(parameter.getKey(), oldValue);
			// The floats are compared exactly, so any stored difference, e.g. 0.5 against 0.50001,
			// counts as a change.
			if( newValue != oldValue )
			{
				fltParam.setValue(newValue);
				result = true;
			}
		}
		else if( parameter instanceof TextParam )
		{
			TextParam textParam;
			String oldValue;
			String newValue;
			
			textParam = (TextParam)parameter;
			oldValue = textParam.getValue();
			newValue = vals.getString(parameter.getKey(), oldValue);
			if( !newValue.equals(oldValue) )
			{
				textParam.setValue(newValue);
				result = true;
			}
		}
		else if( parameter instanceof ChoiceOption )
		{
			ChoiceOption choiceParam;
			String newValue;
			String oldValue;
			
			choiceParam = (ChoiceOption)parameter;
			// A choice is stored and compared by the selected option's value string, not by an
			// index, matching what saveParameter writes.
			oldValue = choiceParam.getOption().value;
			newValue = vals.getString(parameter.getKey(), oldValue);
			if( !newValue.equals(oldValue) )
			{
				choiceParam.setOption(newValue);
				result = true;
			}
		}
		else if( parameter instanceof UriParameter )
		{
			UriParameter uriParam;
			String newValue;
			String oldValue;
			
			uriParam = (UriParameter)parameter;
			// The Uri is compared in its string form, the same form saveParameter stores.
			oldValue = uriParam.getValue().toString();
			newValue = vals.getString(parameter.getKey(), oldValue);
			if( !newValue.equals(oldValue) )
			{
				try
				{
					uriParam.setValue(Uri.parse(newValue));
					result = true;
				}
				catch( final Exception e )
				{
					// A thrown exception from parsing or setting is printed, and the method then
					// reports false for this parameter.
					e.printStackTrace();
					result = false;
				}
			}
		}
		else if( parameter instanceof FontParam )
		{
			FontParam fontParam;
			FontFace fontFace;
			String oldValue;
			String newValue;
			int pos;
			
			fontParam = (FontParam)parameter;
			oldValue = fontParam.getValue().getFontPath();
			newValue = vals.getString(parameter.getKey(), oldValue);
			if( !newValue.equals(oldValue) )
			{
				// Unless the stored spec starts with "!", everything up to and including the first
				// '|' is dropped before parsing; e.g. "a|b|c" becomes "b|c", and a value with no
				// '|' passes through whole.
				if(!newValue.startsWith("!"))
				{
					pos = newValue.indexOf('|');
					if( pos >= 0 )
					{
						newValue = newValue.substring(pos + 1);
					}
				}
				// The stripped spec is not compared with oldValue again, so result is true
				// whenever the raw stored string differed.
				fontFace = FontFace.fromSpec(newValue);
				fontParam.setValue(fontFace);
				result = true;
			}
		}
		else if( parameter instanceof HueParam )
		{
			HueParam hueParam;
			int oldValue;
			int newValue;
			
			hueParam = (HueParam)parameter;
			oldValue = hueParam.getValue();
			newValue = vals.getInt(parameter.getKey(), oldValue);
			if( newValue != oldValue )
			{
				hueParam.setValue(newValue);
				result = true;
			}
		}
		else if( parameter instanceof Param )
		{
			Param rawParam;
			String oldValue;
			String newValue;
			
			rawParam = (Param)parameter;
			oldValue = rawParam.getRawValue();
			newValue = vals.getString(parameter.getKey(), oldValue);
			// A null stored string is ignored here, leaving the raw value as it was.
			if( newValue != null && !newValue.equals(oldValue) )
			{
				rawParam.setValue(newValue);
				result = true;
			}
		}

		return result;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	
	public static void saveParameter(final SettingsStore.FilterValues vals, final FilterParameter parameter)
	{
		// Mirrors restoreParameter, with the same type order and the same key: int storage for
		// colour, int and hue parameters, float for FloatOption, and strings for the rest.
		if( parameter instanceof ColorParam )
		{
			vals.putInt(parameter.getKey(), ((ColorParam)parameter).getValue());
		}
		else if( parameter instanceof IntParam )
		{
			vals.putInt(parameter.getKey(), ((IntParam)parameter).getValue());
		}
		else if( parameter instanceof FloatOption )
		{
			vals.putFloat(parameter.getKey(), ((FloatOption)parameter).getValue());
		}
		else if( parameter instanceof TextParam )
		{
			vals.putString(parameter.getKey(), ((TextParam)parameter).getValue());
		}
		else if( parameter instanceof ChoiceOption )
		{
			vals.putString(parameter.getKey(), ((ChoiceOption)parameter).getOption().value);
		}
		else if( parameter instanceof UriParameter )
		{
			vals.putString(parameter.getKey(), ((UriParameter)parameter).getValue().toString());
		}
		else if( parameter instanceof FontParam )
		{
			FontFace fontFace;

			fontFace = ((FontParam)parameter).getValue();
			// The font is saved by its path; restoreParameter turns it back into a FontFace
			// through FontFace.fromSpec.
			vals.putString(parameter.getKey(), fontFace.getFontPath());
		}
		else if( parameter instanceof HueParam )
		{
			vals.putInt(parameter.getKey(), ((HueParam)parameter).getValue());
		}
		else if( parameter instanceof Param )
		{
			vals.putString(parameter.getKey(), ((Param)parameter).getRawValue());
		}
	}

	//////////////////////////////////////////////////////////////////////////
	
}
