package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcel;
import android.util.Log;

import com.lanmetra.thechurchapp.api.ScrollStateListener;

/**
 * Navigation handler that can hand parse completion and load failures to a
 * fragment compat callback instead of the default handling.
 */
public class FragmentCompatNavigationHandler extends NavigationHandler
{
    public static final String TAG = "FragmentCompatNavigationHandler";

    /**
     * While set, this callback takes over both parse completion and load failures.
     */
    private ScrollStateListener fragmentCompatCallback = null;

    @Override
    public void loadDataFailed(LoadError loadError)
    {
        if (fragmentCompatCallback != null)
        {
            // The failed state is still recorded even though the default failure handling is
            // skipped.
            dataState = DataState.DOWNLOAD_FAILED;
            fragmentCompatCallback.onExit();
        }
        else
        {
            super.loadDataFailed(loadError);
        }
    }

    @Override
    protected void onParseCompleted()
    {
        Log.d(TAG, "Parse completed");
        if (fragmentCompatCallback != null)
        {
            // The base completion handling does not run when the callback is set.
            fragmentCompatCallback.onEnter();
        }
        else
        {
            super.onParseCompleted();
        }
    }

    //	Parcelable Interface
    //----------------------------

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        // The title goes after the base fields; readFromParcel must read in the same order.
        out.writeString(getTitle());
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        setTitle(in.readString());
    }

    //	Sets the callback that takes over parse completion and load failure handling.
    public void setHandlerFragmentCompatCallback(ScrollStateListener callback)
    {
        fragmentCompatCallback = callback;
    }
}
