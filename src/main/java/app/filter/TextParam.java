package app.filter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Text parameter (e.g. a caption). openEditor shows a dialog with an edit field; OK stores the
 * text and calls Listener.refresh. When text-map values are enabled, a third button lets the
 * listener insert a value into the field.
 */
public class TextParam extends FilterParameter {

	public interface Listener {
		void refresh();

		void pickTextInto(Context context, EditText editText);
	}

	private final boolean singleLine;
	private final boolean allowEmpty;
	private String text;

	public TextParam(String key, String title, String text, boolean singleLine, boolean allowEmpty) {
		super(key, title);
		this.text = text != null ? text : "";
		this.singleLine = singleLine;
		this.allowEmpty = allowEmpty;
	}

	public String getValue() {
		return text;
	}

	public String getText() {
		return text;
	}

	public void setValue(String text) {
		this.text = text != null ? text : "";
	}

	public void setText(String text) {
		setValue(text);
	}

	public void openEditor(final Context context, final Listener listener, boolean textMap) {
		final EditText editText = new EditText(context);
		if (singleLine) {
			editText.setSingleLine(true);
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		editText.setText(text);
		editText.setSelection(editText.getText().length());

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getTitle());
		builder.setView(editText);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = editText.getText().toString();
				if (value.isEmpty() && !allowEmpty) {
					return;
				}
				if (!value.equals(text)) {
					text = value;
					if (listener != null) {
						listener.refresh();
					}
				}
			}
		});
		if (textMap && listener != null) {
			builder.setNeutralButton("{ }", null);
		}
		final AlertDialog dialog = builder.create();
		dialog.show();
		if (textMap && listener != null) {
			// Set after show so the button does not dismiss the dialog.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					listener.pickTextInto(context, editText);
				}
			});
		}
	}
}
