/*
 * Text input field that, on older platform versions and on one manufacturer's devices only, sets
 * an empty hint when the enclosing TextInputLayout provides the hint but the TextView's own hint
 * field is still null. The reflective lookups run once, in the static initializer, and are shared
 * by all instances. onAttachedToWindow uses them on every attach.
 */
package lib.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textfield.TextInputEditText;

import app.log.LogHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LTextInputEditText extends TextInputEditText
{
	private static Field hintField;
	private static Method getTextInputLayoutMethod;
	static
	{
		// The lookups run only below Android O; on newer versions both members stay null and
		// onAttachedToWindow returns early. A failed lookup is logged and leaves that member null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			try
			{
				getTextInputLayoutMethod = TextInputEditText.class.getDeclaredMethod("getTextInputLayout");
				if (!getTextInputLayoutMethod.isAccessible())
					getTextInputLayoutMethod.setAccessible(true);
			}
			catch (Exception e)
			{
				LogHelper.error(LTextInputEditText.class, "Could not find method getTextInputLayout. Oh well.");
			}

			try
			{
				hintField = TextView.class.getDeclaredField("mHint");
				if (!hintField.isAccessible())
					hintField.setAccessible(true);
			}
			catch (Exception e)
			{
				LogHelper.error(LTextInputEditText.class, "Could not find field mHint. Oh well.");
			}
		}
	}

	public LTextInputEditText(Context context)
	{
		super(context);
	}

	public LTextInputEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Both reflective members are needed; if either is missing, nothing is done.
		if (getTextInputLayoutMethod == null || hintField == null)
			return;

		String manufacturer = Build.MANUFACTURER;
		// The comparison ignores case and is skipped when the platform reports no manufacturer.
		if (manufacturer != null && manufacturer.equalsIgnoreCase("Meizu"))
		{
			try
			{
				TextInputLayout til = (TextInputLayout) getTextInputLayoutMethod.invoke(this);
				if (til != null)
				{
					boolean b = til.isProvidingHint();
					CharSequence hint = (CharSequence) hintField.get(this);
					// Only the case of a layout-provided hint combined with a null field is
					// changed; an existing hint is left as is.
					if (b && hint == null)
					{
						this.setHint("");
						LogHelper.info(this, "LTextInputEditText: fixed Meizu bug");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
