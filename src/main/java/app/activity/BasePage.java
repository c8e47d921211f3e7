/*
 * Base class for pages shown inside a BaseActivity, fixing a per-page memory size limit when it is
 * built. An optional ImageSaveTask host gets the activity results sent through
 * dispatchActivityResult and is cleaned up once by release. A result listener is called through
 * notifyListener, which shields the caller from listener exceptions. The static recordHistory
 * copies the options bar and task settings into an entry, then stores it as the "HISTORY" preset.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.storage.DisplayUtil;
import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;

import java.util.ArrayList;

public abstract class BasePage
{
    private ImageSaveTask host;

    private final BaseActivity activity;
    private final long sizeLimit;
    private ResultListener listener;


    public interface ResultListener
    {
        void onResult(ArrayList<ImageSource> _imageList);
    }

    public BasePage(BaseActivity _activity)
    {
        activity = _activity;

        // Determine most of the memory we can use
        long _memLimit = MemoryLimits.getMemoryBudget(_activity);
        // The limit is the memory budget minus screen width × density × 2, divided by 8 and capped
        // at 30,000,000. For example, a budget of 256,000,000 with width 1080 and density 3 gives
        // 256,000,000 − 6,480 = 255,993,520, and dividing by 8 gives 31,999,190, which is capped.
        _memLimit -= DisplayUtil.getScreenWidth(_activity) * DisplayUtil.getDensity((Context)_activity) * 2;
        _memLimit /= 8;

        // Cap the limit
        if( _memLimit > 30000000L ) {
            _memLimit = 30000000L;
        }

        sizeLimit = _memLimit;
    }


    public final void setListener(ResultListener _listener)
    {
        listener = _listener;
    }

    // Accessors

    public final BaseActivity getActivity() {
        return activity;
    }
    
    public final Context getContext() {
        return activity;
    }


    protected final long getSizeLimit() {
        return sizeLimit;
    }

    public ImageSaveTask getHost()
    {
        return host;
    }


    // Common methods

    protected final void notifyListener(ArrayList<ImageSource> _selectList)
    {
        if( listener != null )
        {
            try {
                // Any exception from the listener is printed and swallowed, so the page keeps
                // running.
                listener.onResult( _selectList );
            }
            catch(Exception _error) {
                _error.printStackTrace();
            }
        }
    }


    // Abstract

    public abstract View findView(int _id);

    public abstract void bindView(View _view);

    public abstract void bindData(ImageJob _job);

    public abstract void refresh();

    public void onResults(ArrayList<ImageSource> _selectList) {
    }

    public void onPause() {
    }

    public abstract void display(String _name, boolean _visible);


    public void setHost(ImageSaveTask _host)
    {
        host = _host;
    }

    public void release()
    {
        // onPause runs before the host is dropped. Nulling the host means a second release does
        // not repeat cleanup and later activity results are ignored.
        onPause();

        if( host != null )
        {
            host.cleanup();
            host = null;
        }
    }


    // Misc

    public final void dispatchActivityResult(int _requestCode, int _resultCode, Intent _data)
    {
        if( host != null )
        {
            host.onActivityResult(this, _requestCode, _resultCode, _data);
        }
    }


    public static void recordHistory(
        ImageSaveTask _task, SaveOptions _optBar, String _section, FilterValues _entry)
    {
        _optBar.saveTo( _entry );
        _task.saveSettings( _entry );

        // An entry already named "HISTORY" is updated in place. Any other entry is renamed and
        // added as a new preset under the section, so the copying above must happen before the
        // rename.
        if( _entry.name != null && _entry.name.equals("HISTORY") )
        {
            SettingsStore.getInstance().updatePreset( _entry );
        }
        else
        {
            _entry.name = "HISTORY";
            SettingsStore.getInstance().addPreset(_section, _entry);
        }
    }
}
