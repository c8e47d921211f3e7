package lib.ui.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import app.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Manager keeping a list of things that should be automatically handled on differnet situations.
 *
 * It is useful for dismissing things (like ui elements), were their dismiss method should never be called while the activity is not resumed (like dialogs, popups etc).
 */
public class PendingTaskManager
{
	private boolean resumed;
	private boolean pendingFlush;
	private HashMap<Dismissible, Boolean> tasks;

	public PendingTaskManager()
	{
		resumed = false;
		pendingFlush = false;
		tasks = new HashMap<Dismissible, Boolean>();
	}

	public void dismissAll()
	{
		dismissMatching(true);
	}

	public void dismissUnshown()
	{
		dismissMatching(false);
	}

	/**
	 * Dismissing must not happen while the host is paused. In that case the flush is only marked
	 * pending and onResume runs it.
	 */
	public synchronized void flushIfResumed()
	{
		if (resumed)
		{
			pendingFlush = false;
			removeInactive();
		}
		else
		{
			pendingFlush = true;
		}
	}

	/**
	 * Runs a flush that was deferred while paused, then clears the mark so it runs once.
	 */
	public void onResume()
	{
		resumed = true;
		if (pendingFlush)
		{
			pendingFlush = false;
			removeInactive();
		}
	}

	public void onPause()
	{
		resumed = false;
	}

	/**
	 * Registers with the first TaskHost found by unwrapping the context. Null context, null task
	 * or no host does nothing. Adding the same task again just replaces its flag.
	 */
	public static void addTask(Context context, Dismissible task, boolean dismissWhiteUnshown)
	{
		if (context != null && task != null)
		{
			TaskHost host = findTaskHost(context);
			if (host != null)
			{
				host.getTaskManager().putTask(task, dismissWhiteUnshown);
			}
		}
	}

	/**
	 * Same lookup as addTask. Unknown tasks are ignored.
	 */
	public static void removeTask(Context context, Dismissible task)
	{
		if (context != null && task != null)
		{
			TaskHost host = findTaskHost(context);
			if (host != null)
			{
				host.getTaskManager().removeTaskEntry(task);
			}
		}
	}

	private synchronized void putTask(Dismissible task, boolean dismissWhiteUnshown)
	{
		tasks.put(task, dismissWhiteUnshown);
	}

	private synchronized void removeTaskEntry(Dismissible task)
	{
		try
		{
			if (tasks.containsKey(task))
			{
				tasks.remove(task);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tasks are collected first and removed afterwards, since removing from the map while
	 * iterating its entry set would throw ConcurrentModificationException. Each task leaves the
	 * map before dismiss(), so a dismiss callback calling removeTask finds nothing left.
	 */
	private synchronized void dismissMatching(boolean all)
	{
		ArrayList<Dismissible> removed = new ArrayList<Dismissible>();
		Set<Entry<Dismissible, Boolean>> entries = tasks.entrySet();
		for (Entry<Dismissible, Boolean> entry : entries)
		{
			// Get the key
			Dismissible task = entry.getKey();
			boolean dismissUnShown = entry.getValue();

			// Collect the tasks to dismiss
			if (dismissUnShown || all)
			{
				removed.add(task);
			}
		}

		// Remove what we need to
		for (Dismissible task : removed)
		{
			tasks.remove(task);
			task.dismiss();
		}
	}

	public synchronized void removeInactive()
	{
		// Go through the list and dismiss what's not needed
		ArrayList<Dismissible> removed = new ArrayList<Dismissible>();
		Set<Entry<Dismissible, Boolean>> entries = tasks.entrySet();
		for (Entry<Dismissible, Boolean> entry : entries)
		{
			// Get the tasks that are no longer handling events (i.e. not active)
			Dismissible task = entry.getKey();
			// A task answering false to handleBack counts as inactive and is dismissed.
			if (!task.handleBack())
			{
				removed.add(task);
			}
		}

		// Remove what we need to
		for (Dismissible task : removed)
		{
			tasks.remove(task);
			task.dismiss();
		}
	}

	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogHelper.info(this, "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);

		// Get the tasks list
		ArrayList<Dismissible> removed = new ArrayList<Dismissible>();
		Set<Entry<Dismissible, Boolean>> entries = tasks.entrySet();
		for (Entry<Dismissible, Boolean> entry : entries)
		{
			removed.add(entry.getKey());
		}

		// Send the event to each task
		for (Dismissible task : removed)
		{
			task.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Follows getBaseContext through ContextWrapper layers until a TaskHost appears. Stops with
	 * null at the first context that is not a wrapper.
	 */
	private static TaskHost findTaskHost(Context context)
	{
		// Look for a host
		Context actContext = context;
		while (actContext != null)
		{
			if (actContext instanceof TaskHost)
			{
				return (TaskHost)actContext;
			}
			else if (!(actContext instanceof ContextWrapper))
			{
				return null;
			}
			else
			{
				ContextWrapper ctxWrapper = (ContextWrapper)actContext;
				actContext = ctxWrapper.getBaseContext();
			}
		}

		return null;
	}

	public interface TaskHost
	{
		public PendingTaskManager getTaskManager();
	}
}
