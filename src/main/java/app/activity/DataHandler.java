/*
 * Connects the filename token picker to the batch settings form. Picked tokens are appended to the
 * filename field, and the serial number is read from and written to the shared SaveOptions.
 */
package app.activity;

import app.activity.imageoptions.FilenameTemplate;

class DataHandler implements FilenameTemplate.TemplateOptions
{
	final ValueClickListener outer;

	DataHandler(ValueClickListener parent)
	{
		this.outer = parent;
	}

	@Override
	public boolean showsName()
	{
		return true;
	}

	@Override
	public boolean showsExif()
	{
		return true;
	}

	@Override
	public boolean showsNumbers()
	{
		return true;
	}

	@Override
	public void insertToken(String token)
	{
		this.outer.textField.append(token);
	}

	@Override
	public void setNumber(long value)
	{
		this.outer.options.serialNumber = value;
	}

	@Override
	public long getNumber()
	{
		return this.outer.options.serialNumber;
	}
}
