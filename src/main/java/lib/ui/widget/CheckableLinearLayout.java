/*
 * Row layout that forwards every Checkable call to the descendant whose id was given to
 * setCheckableId. With id 0, or with no matching child, isChecked returns false and setChecked and
 * toggle do nothing.
 */
package lib.ui.widget;

import android.content.Context;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable
{
	private int checkableId;

	public CheckableLinearLayout(Context context)
	{
		super(context);
		checkableId = 0;
	}

	@Override
	public boolean isChecked()
	{
		if (checkableId == 0)
		{
			return false;
		}
		// The found view is cast to Checkable, so the id must name a Checkable view.
		Checkable checkable = (Checkable)findViewById(checkableId);
		if (checkable == null)
		{
			return false;
		}
		return checkable.isChecked();
	}

	public void setCheckableId(int checkableId)
	{
		this.checkableId = checkableId;
	}

	@Override
	public void setChecked(boolean checked)
	{
		if (checkableId == 0)
		{
			return;
		}
		Checkable checkable = (Checkable)findViewById(checkableId);
		if (checkable == null)
		{
			return;
		}
		checkable.setChecked(checked);
	}

	@Override
	public void toggle()
	{
		if (checkableId == 0)
		{
			return;
		}
		Checkable checkable = (Checkable)findViewById(checkableId);
		if (checkable == null)
		{
			return;
		}
		checkable.toggle();
	}
}
