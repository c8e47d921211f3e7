/*
 * BaseAdapter base that tracks views through weak references. When recycle() is called, it strips
 * their image and compound drawables and then calls the onRecycle hook. Subclasses register views
 * with trackView, and views that have already been garbage-collected are skipped.
 */
package lib.ui.widget;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class RecyclingAdapter extends BaseAdapter
{
	private List<WeakReference<View>> recycledViews;

	public RecyclingAdapter()
	{
		super();
		recycledViews = new ArrayList<WeakReference<View>>();
	}

	private void clearViewDrawables(View view)
	{
		if (view instanceof ImageView)
		{
			// Recycle image view drawable
			ImageView imageView = (ImageView)view;
			// Both calls clear the image, so the source is dropped whether it was set as a bitmap
			// or as a drawable.
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
		}

		if (view instanceof TextView)
		{
			// Recycle compundDrawables
			TextView textView = (TextView)view;
			textView.setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * So the view can be collected on recycle
	 */
	protected final void trackView(View view)
	{
		recycledViews.add(new WeakReference<View>(view));
	}

	public final void recycle()
	{
		try
		{
			for (WeakReference<View> entry : recycledViews)
			{
				View view = entry.get();
				if (view != null)
				{
					clearViewDrawables(view);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A separate try block means a failure while clearing drawables still lets onRecycle run.
		try
		{
			onRecycle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onRecycle()
	{
	}
}
