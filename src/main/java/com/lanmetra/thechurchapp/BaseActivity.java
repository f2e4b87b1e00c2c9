/*
 * Base class for the app's screens. onCreate themes the bottom bar. Each setContentView call runs
 * applyToolbarSetup, which acts only when the layout has a drawer layout. It then installs the
 * toolbar as the support action bar, creates the AppMenuController once if allowsMenu is true (or
 * locks the drawer if not) and themes the top bar according to showsActionBar. Subclasses adjust
 * this through allowsMenu, usesDefaultTopBar, showsActionBar, createTitleClickListener and
 * getNavigationHandler. appMenu is the shared state behind the drawer, the ImageHolder methods and
 * the home button, and it is destroyed and cleared in onDestroy. The React Native back-button and
 * permission interfaces are bridged to the platform calls.
 */
package com.lanmetra.thechurchapp;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ImageHolder;
import com.lanmetra.util.ThemeApplier;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenuController;

public class BaseActivity extends AppCompatActivity
    implements com.facebook.react.modules.core.DefaultHardwareBackBtnHandler, ImageHolder, com.facebook.react.modules.core.PermissionAwareActivity
{
    public boolean showsActionBar()
    {
        // The action bar is suppressed when the intent carries any "suppress_actionbar" string
        // extra, whatever its value; without an intent it is shown.
        return !(getIntent() != null && getIntent().getStringExtra("suppress_actionbar") != null);
    }

    // BaseActivity Members
    protected AppMenuController appMenu = null;
    /**
     * Filled by setupTitle from createTitleClickListener and attached only through
     * setTitleClickable(true); the base hook returns null, so title taps do nothing unless a
     * subclass overrides it.
     */
    protected View.OnClickListener titleClickListener = null;

    /**
     * Stored by requestPermissions and used by onRequestPermissionsResult; a newer request
     * replaces the listener of an earlier one.
     */
    private com.facebook.react.modules.core.PermissionListener permissionListener;

    // BaseActivity Methods
    public void showBottomBar()
    {
        ThemeApplier.Builder builder = new ThemeApplier.Builder(this);
        builder.setPaletteName("bottomBar");
        builder.setGravity(Gravity.BOTTOM);
        builder.apply();
    }

    protected View.OnClickListener createTitleClickListener(FadingTextView titleView)
    {
        return null;
    }

    @Override
    public void setImageSource(DrawerArrowDrawable imageSource)
    {
        // appMenu stays null until applyToolbarSetup creates it, and for screens that disallow the
        // menu, so these ImageHolder calls are then no-ops.
        if((appMenu != null) && (appMenu.getDrawerToggle() != null))
        {
            appMenu.getDrawerToggle().setDrawerArrowDrawable(imageSource);
        }
    }

    @Override
    public void setDrawable(Drawable drawable)
    {
        if((appMenu != null) && (appMenu.getDrawerToggle() != null))
            appMenu.getDrawerToggle().setHomeAsUpIndicator(drawable);
    }

    @Override
    public void setTitle(String title)
    {
        FadingTextView titleView = (FadingTextView) findViewById(R.id.actionbar_title);
        if(titleView != null)
            titleView.setText(title);
    }

    public void setTitleClickable(boolean clickable)
    {
        FadingTextView titleView = (FadingTextView) findViewById(R.id.actionbar_title);
        if(titleView == null)
            return;

        titleView.setClickable(clickable);
        // Passing null when the title is not clickable also removes any listener attached earlier.
        titleView.setOnClickListener(clickable ? titleClickListener : null);
    }

    @Override
    public DrawerArrowDrawable getImageSource()
    {
        if((appMenu != null) && (appMenu.getDrawerToggle() != null))
            return appMenu.getDrawerToggle().getDrawerArrowDrawable();
        else
            return null;
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback)
    {
        ActionMode mode = super.startSupportActionMode(callback);

        // The top-bar palette is applied to the action mode that the superclass just created, so
        // contextual bars match the toolbar.
        ThemeApplier.Builder builder = new ThemeApplier.Builder(this);
        builder.setPaletteName("topBar");
        builder.setGravity(Gravity.TOP);
        builder.setTarget(mode);
        builder.apply();

        return mode;
    }

    public void setupToolbar(Toolbar toolbar)
    {
        if(usesDefaultTopBar())
        {
            ThemeApplier.Builder builder = new ThemeApplier.Builder(this);
            builder.setPaletteName("topBar");
            builder.setGravity(Gravity.TOP);
            builder.setTarget(toolbar);
            builder.apply();
        }
        else
        {
            // Without the default top bar, the primary colour is transparent and the accent white,
            // and no target is set.
            ThemeApplier.Builder builder = new ThemeApplier.Builder(this);
            // Without the default top bar, a transparent primary colour and a white accent are
            // applied instead.
            builder.setPrimaryColor(Color.TRANSPARENT);
            builder.setPrimaryAccentColor(Color.WHITE);
            builder.setGravity(Gravity.TOP);
            builder.apply();
        }
    }

    public void setActionBarVisible(boolean visible)
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar == null)
            return;

        if(visible)
            actionBar.show();
        else
            actionBar.hide();
    }

    protected boolean usesDefaultTopBar()
    {
        return true;
    }

    @Override
    public void invokeDefaultOnBackPressed()
    {
        // Called by React Native when its JavaScript does not handle back; it goes straight to
        // AppCompatActivity's onBackPressed, skipping any override in subclasses.
        super.onBackPressed();
    }

    public void setToolbarElevated(boolean elevated)
    {
        View toolbar = findViewById(R.id.main_toolbar);

        if(toolbar != null)
        {
            float elevation;
            if(elevated)
            {
                Resources r = TheChurchApp.getAppContext().getResources();
                // Elevation is the toolbar_elevation dimension in pixels; passing 0 removes the
                // shadow.
                elevation = r.getDimension(R.dimen.toolbar_elevation);
            }
            else
            {
                elevation = 0.0f;
            }

            ViewCompat.setElevation(toolbar, elevation);

        }
    }

    @Override
    public Drawable getDrawable()
    {
        ActionBarDrawerToggle.Delegate actionBarDrawerToggle = getDrawerToggleDelegate();
        // Returns null when there is no drawer toggle delegate.
        return (actionBarDrawerToggle != null) ? actionBarDrawerToggle.getThemeUpIndicator() : null;
    }

    // Activity Methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onActivityStarted runs here and again in onStart, so the app is notified on both
        // creation and every restart.
        TheChurchApp.onActivityStarted(this);

        showBottomBar();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(appMenu != null)
            appMenu.destroy();

        // Clearing the reference turns later drawer-related calls into no-ops once the menu has
        // been destroyed.
        appMenu = null;

        // The media cache is cleared only when the activity is really closing, not on a
        // configuration change.
        if(isFinishing())
            TheChurchApp.clearMediaCache();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle gets the first chance at every item; when it handles the home tap, the
        // switch below is skipped.
        if((appMenu != null) && (appMenu.getDrawerToggle() != null) && appMenu.getDrawerToggle().onOptionsItemSelected(item))
        {
            return true;
        }

        switch(item.getItemId())
        {
            case android.R.id.home:

                // Hide keyboard if around
                AppUtil.hideKeyboard(this);

                // Home closes an open menu first and finishes the screen only when no menu is
                // open.
                if(isMenuOpen())
                    closeMenu();
                else
                    finish();

                return true;

            case R.id.menuitem_chat:
            {
                AppUtil.openChat();
                return true;
            }

            case R.id.nowPlayingButton:
            {
                PlaybackController controller = PlaybackController.getInstance();
                controller.navigateToPlaylist(this);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The handler leaves the menu stack only on a real finish; the base getNavigationHandler
        // returns null, so this runs only in subclasses that supply one.
        if(isFinishing() && (appMenu != null) && (getNavigationHandler() != null))
            appMenu.removeFromStack(getNavigationHandler());

        // onAppStopped is reported on every pause, not only when the activity finishes.
        TheChurchApp.onAppStopped();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning true keeps the menu displayed after the now-playing and chat items are
        // updated.
        AppUtil.updateNowPlayingAndChatMenu(menu, this);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results arriving with no stored listener are dropped.
        if(permissionListener != null)
            permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TheChurchApp.onActivityResumed(this);

        if(appMenu != null)
        {
            // Refreshes the menu for this screen's handler on each resume; in the base class that
            // handler is null.
            appMenu.updateForHandler(getNavigationHandler());
        }
    }

    @Override
    protected void onStart()
    {
        // The app is notified before super.onStart runs.
        TheChurchApp.onActivityStarted(this);

        super.onStart();
    }

    protected boolean allowsMenu()
    {
        return true;
    }

    public void closeMenu()
    {
        if(appMenu != null && appMenu.isMenuOpen())
            appMenu.closeMenu();
    }

    public AppMenuController getAppMenu()
    {
        return appMenu;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void requestPermissions(String[] permissions, int requestCode, com.facebook.react.modules.core.PermissionListener listener)
    {
        // The listener is stored before the platform request, so the results callback can always
        // find it.
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    public NavigationHandler getNavigationHandler()
    {
        return null;
    }

    // Activity Methods
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        // Both overloads run applyToolbarSetup after inflation, because it needs the drawer layout
        // and toolbar views to exist.
        applyToolbarSetup();
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);

        applyToolbarSetup();
    }

    public ThemeApplier.Builder createTopBarBuilder()
    {
        ThemeApplier.Builder builder = new ThemeApplier.Builder(this);
        builder.setPaletteName("topBar");

        return builder;
    }

    public boolean isAlive()
    {
        return !isFinishing() && !isDestroyed();
    }

    public boolean isMenuOpen()
    {
        return ((appMenu != null) && (appMenu.isMenuOpen()));
    }

    public void openMenu()
    {
        if(appMenu != null)
        {
            appMenu.reload();
        }
    }

    protected void applyToolbarSetup()
    {
        View drawerLayout = findViewById(R.id.main_drawer_layout);
        // Layouts without main_drawer_layout skip all toolbar, menu and top-bar setup.
        if(drawerLayout == null)
            return;

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        setupTitle();

        // The menu is created only once: a later setContentView with an existing appMenu neither
        // recreates it nor changes the drawer lock.
        if(allowsMenu() && (appMenu == null))
        {
            //Init menu
            appMenu = new AppMenuController(this);
            AppMenuController.lockDrawer(this, false);
        }
        else if(!allowsMenu())
            AppMenuController.lockDrawer(this, true);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // The title shows in the toolbar's own title view (actionbar_title)
            actionBar.setDisplayShowTitleEnabled(false);
            boolean showActionBar = showsActionBar();
            setActionBarVisible(showActionBar);

            if(showActionBar)
            {
                // The up/drawer indicator is enabled only when a drawer toggle exists.
                if((appMenu != null) && (appMenu.getDrawerToggle() != null))
                    actionBar.setDisplayHomeAsUpEnabled(true);

                setupToolbar(toolbar);
            }
            else
            {
                // When the action bar is hidden, the "theme" palette is applied to the top with no
                // explicit target instead of the toolbar theming.
                ThemeApplier.Builder builder = new ThemeApplier.Builder(this);
                builder.setPaletteName("theme");
                builder.setGravity(Gravity.TOP);
                builder.apply();

                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    protected void setupTitle()
    {
        FadingTextView titleView = (FadingTextView) findViewById(R.id.actionbar_title);
        if(titleView != null)
        {
            // The title starts non-clickable; setTitleClickable(true) is what later attaches
            // titleClickListener.
            titleView.setClickable(false);
        }

        titleClickListener = createTitleClickListener(titleView);
    }
}
