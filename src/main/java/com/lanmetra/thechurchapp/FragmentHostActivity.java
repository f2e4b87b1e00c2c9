/*
 * Hosts one content fragment, always tagged "FragmentContent", which comes from a
 * NavigationHandler. On create, the handler is taken first from the instance retained across a
 * configuration change, then from saved state, then from the launching intent. Its fragment is
 * then shown and its data loaded. Back keys, activity results, permission results and, for React
 * Native fragments, every key event are routed to the tagged fragment. The handler is retained
 * over configuration changes and destroyed only on a real destroy, and finishing may navigate home
 * and then to the handler recorded in its back navigation.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.widgets.FadingTextView;

/**
 * Activity host class that sets a specific fragment and is driven by a NavigationHandler.
 */
public class FragmentHostActivity extends BaseActivity
{
    protected NavigationHandler _navigationHandler = null;

    private boolean isSapTimestampExpired()
    {
        String sapTimestamp = getIntent().getStringExtra("sapTimestamp");
        // The sapTimestamp extra holds epoch milliseconds as a string, and the launch counts as
        // expired once it is more than 3000 ms old. For example, a stamp of 10000 read at 13500 is
        // 3500 ms old, so it is expired. With no extra, the launch is never expired.
        return sapTimestamp != null && System.currentTimeMillis() - new Long(sapTimestamp) > 3000;
    }

    /**
     * onCreate passes this to setContentView, and subclasses can return a different layout.
     */
    protected int getLayoutResId()
    {
        return R.layout.fragment_host_activity;
    }

    /**
     * Creates the click listener for the title bar, which forwards the click to the navigation handler.
     */
    @Override
    protected View.OnClickListener createTitleClickListener(final FadingTextView titleView)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The title click is reported to the handler as an action item with the title
                // view's id. onCreate makes the title clickable only if the handler supports that
                // id.
                if (_navigationHandler != null)
                    _navigationHandler.onActionItemClicked(titleView.getId());
            }
        };
    }

    /**
     * Swaps the content fragment.
     */
    protected void showFragment(HandlerFragment fragment)
    {
        // A null fragment does nothing here, which is what happens when onCreate found no handler.
        if (fragment != null)
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment currentFragment = fm.findFragmentByTag("FragmentContent");

            //the fragment we're trying to load is the one currently displayed
            if (fragment.equals(currentFragment))
            {
                // Showing the same fragment instance again reattaches it rather than adding a
                // second copy under the same tag.
                ft.attach(currentFragment);
            }
            //add the fragment
            else
            {
                // If something already holds the tag the fragment is replaced, otherwise it is
                // added. Either way the new fragment takes the tag, so later lookups find it.
                if (currentFragment != null)
                    ft.replace(R.id.fragment_container, fragment, "FragmentContent");
                else
                    ft.add(R.id.fragment_container, fragment, "FragmentContent");
            }

            ft.commit();

            // toggle main toolbar shadow.
            // if fragment or its parent either want to suppress toolbar elevation we should do so
            boolean suppressMainToolbar = fragment.suppressesMainToolbarElevation();
            // The toolbar loses its elevation if either the fragment or a HandlerFragment parent
            // asks for that. For example, a child that does not suppress inside a parent that does
            // still gets a flat toolbar.
            if (!suppressMainToolbar) {
                Fragment parentFragment = fragment.getParentFragment();
                if (parentFragment instanceof HandlerFragment) {
                    suppressMainToolbar = ((HandlerFragment) parentFragment).suppressesMainToolbarElevation();
                }
            }
            setToolbarElevated(!suppressMainToolbar);
        }
    }

    public void setKeepScreenOn(final boolean alwaysOn)
    {
        // Posting to the main looper lets callers on any thread change the window flag. The change
        // takes effect when the posted runnable runs, not when this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (alwaysOn)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // A React Native fragment gets first pick of every key event. Normal activity dispatch
        // runs only if that fragment returns false or the content fragment is of another kind.
        final HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");
        return ((fragment instanceof ReactNativeHandlerFragment) &&
                ((ReactNativeHandlerFragment) fragment).dispatchKeyEvent(event)) ||
                super.dispatchKeyEvent(event);
    }

    @Override
    public void finish()
    {
        super.finish();

        // Custom back navigation runs after the activity has started finishing, unless the
        // launching intent sets suppress_custom_back_navigation. It navigates to home first and
        // then to the last handler recorded in the back navigation.
        boolean suppress = getIntent() != null && getIntent().getBooleanExtra("suppress_custom_back_navigation", false);
        if (!suppress && _navigationHandler != null && _navigationHandler.backNavigation != null)
        {
            BackNavigation backNav = _navigationHandler.backNavigation;
            NavigationHandler backNavHandler = backNav.getLastNavigationHandler();

            if (_navigationHandler != null)
            {
                NavigationHandler.navigate("home", null, this);
                backNavHandler.navigate(this);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Hands the live handler to the next instance after a configuration change, where onCreate
        // reads it back before any other source.
        return _navigationHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        final HandlerFragment currentFragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");
        // Results are forwarded only to the tagged content fragment.
        if (currentFragment != null)
          currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        getWindow().setFormat(PixelFormat.RGBA_8888);

        HandlerFragment contentFragment = null;
        Intent intent = getIntent();
        _navigationHandler = (NavigationHandler) getLastCustomNonConfigurationInstance();

        // The timestamp check applies only when no handler was retained. An expired launch
        // restarts the whole app and stops setting up this activity.
        if (_navigationHandler == null && isSapTimestampExpired())
        {
            TheChurchApp.restartApp(this);
            return;
        }

        // Restore the activity state if there is one
        if (_navigationHandler == null && savedInstanceState != null)
             _navigationHandler = savedInstanceState.getParcelable("keyHandlerParcel");

        //Fall back to the intent if the navigation handler still can't be found
        if (_navigationHandler == null)
            _navigationHandler = intent.getParcelableExtra("keyHandlerParcel");

        // If no source yields a handler, contentFragment stays null and nothing is shown.
        if (_navigationHandler != null)
        {
            contentFragment = _navigationHandler.getFragment();
            _navigationHandler.loadData();
            setTitleClickable(_navigationHandler.supportsActionItem(R.id.actionbar_title));
        }

        showFragment(contentFragment);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // During a configuration change the handler lives on through the retained instance, so it
        // is kept for the next instance then.
        if (!isChangingConfigurations() && _navigationHandler != null)
            _navigationHandler.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (isMenuOpen())
            {
                closeMenu();
                handled = true;
            }
            else
            { 
                HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");
                // Back closes an open menu first, then lets the fragment consume it, and otherwise
                // finishes, which may trigger custom back navigation. The back key is always
                // reported as handled and never reaches the base class.
                if (fragment == null || !fragment.onBackKeyPressed())
                {
                    finish();
                }
                handled = true;
            }
        }
        
        if (!handled)
            handled = super.onKeyDown(keyCode, event);
        
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final HandlerFragment currentFragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");
        if (currentFragment != null)
            currentFragment.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        // let the fragment dictate orientation
        // but not if this is a tablet
        if (!DeviceUtils.isTablet())
        {
            // This applies to phones only. With auto-rotate off, the screen is forced to sensor
            // portrait unless a fragment supports user orientation, in which case the orientation
            // is left alone. With auto-rotate on, the fragment's own orientation is used, and
            // without a fragment nothing changes.
            HandlerFragment fragment = _navigationHandler != null ? _navigationHandler.getFragment() : null;
            int orientation;

            if (!DeviceUtils.isAutoRotateEnabled())
            {
                if (fragment == null || fragment.getSupportedOrientations() != ActivityInfo.SCREEN_ORIENTATION_USER)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                else
                    return;
            }
            else
            {
                if (fragment != null)
                    orientation = fragment.getSupportedOrientations();
                else
                    return;
            }
            
            setRequestedOrientation(orientation);
        }
    }

    /**
     * Used to store the activity's state so that it can reconstruct the NavigationHandler when needed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        //Save the parcel to the state.
        if (_navigationHandler != null)
        {
            // The handler is marked not loaded before it is parceled, which also changes the live
            // handler. A handler restored from this bundle then has loadData called on it in
            // onCreate from that state.
            _navigationHandler.dataState = CommonHandler.DataState.NOT_LOADED;
            outState.putParcelable("keyHandlerParcel", _navigationHandler);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the NavigationHandler that is the basis for the currently hosted fragment.
     */
    @Override
    public NavigationHandler getNavigationHandler()
    {
        return _navigationHandler;
    }
}
