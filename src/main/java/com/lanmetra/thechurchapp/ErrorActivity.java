/*
 * Hosts an ErrorFragment that receives the launching intent's extras as its arguments. The action
 * bar shows only if the base rule allows it, the current ApplicationInstance's display options
 * enable the top bar, and the "showOptionsMenu" extra (default true) agrees. The drawer menu
 * follows the same rule. A now-playing button is added to the options menu when the action bar
 * shows and "showNowPlayingButton" (default true) allows it.
 */
package com.lanmetra.thechurchapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;

public class ErrorActivity extends BaseActivity
{
	//BaseActivity Members
	private ErrorFragment errorFragment = null;
	private boolean showNowPlayingButton = true;
	
	//BaseActivity Methods
	@Override
	public boolean showsActionBar()
	{
		Bundle extras = getIntent().getExtras();
		// Missing extras keys default to true, so only an explicit false hides the action bar.
		return super.showsActionBar() && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar && extras.getBoolean("showOptionsMenu", true);
	}
	
	//Activity Methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(!DeviceUtils.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		setContentView(R.layout.fragment_host_activity);
		
		Bundle extras = getIntent().getExtras();
		// Calculated after setContentView, which already consulted showsActionBar and allowsMenu
		// while applyToolbarSetup ran.
		showNowPlayingButton = showsActionBar() && extras.getBoolean("showNowPlayingButton", true);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		errorFragment = new ErrorFragment();
		errorFragment.setArguments(extras);
		// The fragment is added under the tag "FragmentContent".
		transaction.add(R.id.fragment_container, errorFragment, "FragmentContent");
		
		transaction.commit();
	}
	
	/**
	 * Back with the drawer open closes the menu and consumes the key; every other key, and back
	 * with the menu closed, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Handle the back button
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && isMenuOpen())
	        closeMenu();
	    else
	        return super.onKeyDown(keyCode, event);
	    
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The existence check stops repeated onPrepareOptionsMenu calls from adding duplicate
		// items; the base now-playing and chat update is not called here.
		if(showNowPlayingButton && (menu.findItem(R.id.nowPlayingButton) == null))
		{
			MenuItem nowPlayingMenuItem =  menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button);
			nowPlayingMenuItem.setIcon(R.drawable.title_bar_now_playing);
			MenuItemCompat.setShowAsAction(nowPlayingMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		return true;
	}
	
	@Override
	protected boolean allowsMenu() 
	{
		// The drawer is allowed only when the action bar is also shown, so hiding the top bar also
		// locks the menu.
		return super.allowsMenu() && showsActionBar();
	}
}
