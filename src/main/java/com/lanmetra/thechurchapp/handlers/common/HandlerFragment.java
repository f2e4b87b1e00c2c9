package com.lanmetra.thechurchapp.handlers.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler.DataState;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler.LoadError;
import com.lanmetra.thechurchapp.handlers.locationSettings.LocationSettingsHandler;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ImageHolder;
import com.lanmetra.util.ThemeApplier;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.ServiceRegistry;
import com.lanmetra.widgets.FadingTextView;

/**
 * 	The primary class used by content handlers to display information over a UI. Each {@link HandlerFragment}
 * 	holds onto its corresponding {@link NavigationHandler}.
 */

public class HandlerFragment extends Fragment
{
	private static final String TAG = "HandlerFragment";

	private static final int LOADING_LAYOUT = R.layout.loading;

	private static final int	SPINNER_FADE_DURATION	= 300;

	public static final int VIEW_STATE_LOADING	= 0;
	public static final int VIEW_STATE_CONTENT	= 1;
	public static final int VIEW_STATE_ERROR	= 2;

	protected ViewAnimator viewStates = null;
	protected ViewGroup viewPort = null;
	protected View contentRootView = null;
	protected ViewGroup errorView = null;
	protected ViewGroup loadingView = null;

	// The corresponding content handler that the HandlerFragment represents
	protected NavigationHandler handler = null;

	protected int currentViewState = VIEW_STATE_CONTENT;

	// The connection bar data binding placed on top of the view port
	private ViewDataBinding connectionBarBinding = null;

	//Handlers that do not support casting should set this to false
	//in their onCreate method, or in their constructor.
	protected boolean castIconEnabled = true;

	/**
	 * 	This empty constructor is only here because of Android's restriction on Fragments.
	 * 	It logs a warning when used.
	 */
	public HandlerFragment()
	{
		// Retained across configuration changes, so the handler reference survives rotation.
		setRetainInstance(true);
		Log.d(TAG, "WARNING: Using empty fragment constructor.");
	}

	public HandlerFragment(NavigationHandler handler)
	{
		setRetainInstance(true);
		this.handler = handler;
	}

	////////////
	// VIEWS  //
	////////////

	///
	/// Initialization
	///

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	//initialize subviews and layout params
		viewPort = (ViewGroup)inflater.inflate(getRootLayoutResourceId(), container, false);
		applyBackground();
    	// Children are added in the order loading, content, error so their indices match the
    	// VIEW_STATE constants.
    	viewStates = new ViewAnimator(getActivity());
		contentRootView = inflater.inflate(getLayoutResourceId(), null);
		loadingView = (ViewGroup)inflater.inflate(LOADING_LAYOUT, null);
		
		// Passing null leaves the spinner color unchanged.
		updateLoadingView(null);

		errorView = new RelativeLayout(getActivity());
		errorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		spinnerFadeOutAnimation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
		spinnerFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		spinnerFadeOutAnimation.setDuration(SPINNER_FADE_DURATION);
		spinnerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Once the spinner is invisible, display the proper view
				if (viewStates != null)
				{
					// Uses the latest state, so a change made while the fade runs still wins.
					viewStates.setDisplayedChild(currentViewState);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});

		ViewGroup.LayoutParams contentParams = generateViewStatesLayoutParams();

		viewStates.addView(loadingView, contentParams);
		viewStates.addView(contentRootView, contentParams);
		viewStates.addView(errorView, contentParams);
		viewStates.setDisplayedChild(currentViewState);
		viewPort.addView(viewStates, contentParams);
		
		// Removed again in onDestroy; without that this fragment would stay referenced by the
		// global data.
		ApplicationInstance.getCurrentInstance().connectionBarData.addOnPropertyChangedCallback(connectionBarDataChangeCallback);
		return viewPort;
	}

	/**
	 * 	Finds a view inside the content root view.
	 *
	 * @return	The view, or null if there is no content root view
	 */
	public View findViewById(int id)
	{
		if (contentRootView != null)
		{
			return contentRootView.findViewById(id);
		}
		return null;
	}

	/**
	 * 	Sets the {@link ViewGroup.LayoutParams} for the animator views. Defaults to matching the parent
	 * 	view. Override this method if you want to wrap content of use any other layout parameters.
	 * 
	 * @return	The {@link ViewGroup.LayoutParams} applied to the contents of this fragment
	 */
	protected ViewGroup.LayoutParams generateViewStatesLayoutParams()
	{
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 	Updates the error view with the correct values for an error. Returns whether or not the view was
	 * 	updated successfully.
	 * 
	 * @param error	The specific error the {@link HandlerFragment} is responding to
	 *
	 * @return	true if a state was updated, false otherwise
	 */
	protected boolean updateErrorView(LoadError error)
	{
		if (errorView == null)
			return false;

		errorView.removeAllViews();
		int errorLayout = getErrorLayoutResourceId(error);

		ViewHelper.inflate(errorLayout, errorView, TheChurchApp.getAppContext());

		// If they used our layout for the error, then we can populate it with the correct values
		if (errorLayout == R.layout.error)
		{
			// Pass in the correct graphic, title, label, and button action.
			int graphic = 0;
			int title = R.string.error_default_title;
			int label = R.string.error_default_text;
			// Auth failures show no graphic; every other error shows the lightning graphic.
			switch(error)
			{
				case AUTH_FAILED:
					title = R.string.error_auth_title;
					label = R.string.error_auth_text;
					break;
				default:
					graphic = R.drawable.graphic_lightning;
					break;
			}

			ErrorFragment.populateErrorView(errorView, graphic, title, label, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (handler == null)
						return;
					// Clearing the flag lets retry attempt a login again before reloading.
					handler.hasAttemptedAuthLogin = false;
					handler.dataState = DataState.NOT_LOADED;
					handler.loadData();
				}
			});
		}
		return true;
	}

	/**
	 * 	Updates the loading view with the correct palette. This is called from {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} and
	 * 	can be overriden to listen to display option changes
	 * 
	 * @param displayOptions	The current instance's display options
	 */
	protected void updateLoadingView(DisplayOptions displayOptions)
	{
		// The brand palette is used without a null check once the theme palette exists.
		if (displayOptions != null && loadingView != null && displayOptions.getPalette("theme") != null)
		{
			ColorPalette theme = displayOptions.getPalette("theme");
			int paletteInColor = ColorUtil.parseColorOrDefault(theme.primary);
			
			ColorPalette brandPalette = displayOptions.getPalette("brandableElements");
			String primaryAccent = brandPalette.primaryAccent;
			// The brand primary color replaces the accent only if it contrasts with the theme
			// primary.
			if (displayOptions.isBrandPalette(brandPalette))
			{
				int brandColor = ColorUtil.parseColorOrDefault(brandPalette.primary);
				if (ColorUtil.isContrasting(brandColor, paletteInColor))
				{
					primaryAccent = brandPalette.primary;
				}
			}

			View progressBar = loadingView.findViewById(R.id.loading_spinner);
			ViewHelper.setProgressBarColorHex(progressBar, primaryAccent);
		}
	}
	
	private void updateActivityElevation()
	{
		if ((getActivity() instanceof BaseActivity))
		{
			// A child fragment also suppresses elevation when its parent HandlerFragment does.
			boolean shouldSuppress = suppressesMainToolbarElevation() || (getParentFragment() instanceof HandlerFragment
						&& ((HandlerFragment)getParentFragment()).suppressesMainToolbarElevation());
			((BaseActivity)getActivity()).setToolbarElevated(!shouldSuppress);
		}
	}

	/**
	 * 	Updates the current ViewPort's ActionBar view with the passed string. This string is animated using FadingTextView.
	 * 
	 * @param title			The string to set as the new title
	 */
	protected void setTitleInViewPort(String title)
	{
		if (viewPort == null)
			return;

		FadingTextView actionBar = ((FadingTextView)viewPort.findViewById(R.id.actionbar_title));
		if (actionBar != null)
		{
			actionBar.setText(title);
		}
	}

	protected void setTitle(String title) {
		if(title != null && getActivity() instanceof ImageHolder) {
			// The main activity does not take the title
			if( !(getActivity() instanceof MainActivity) ) {
				ImageHolder holder = ((ImageHolder)getActivity());
				holder.setTitle(title);
			}

		}
	}

	////////////
	// STATES //
	////////////

	///
	/// View States
	///

	/**
	 * 	Sets the error view to the corresponding {@link CommonHandler.LoadError}. Similar methods are {@link #showError()} and {@link #showLoading()}
	 */
	public void showError(LoadError error){
		setupConnectionBar(); // Update connection bar and view state
		updateErrorView(error);
		setViewState(VIEW_STATE_ERROR);
	}

	/**
	 * 	Sets the error view to default settings. See {@link #updateErrorView(LoadError)} for more information.
	 * 
	 * 	Similar methods are {@link #showError(LoadError)} and {@link #showLoading()}
	 */
	public void showError()
	{
		showError(LoadError.NONE);
	}

	/**
	 * 	Attempts to show the loading view. 
	 * 
	 * 	Similar methods are {@link #showError(LoadError)} and {@link #showContent()}
	 */
	public void showLoading()
	{
		setupConnectionBar(); // Update connection bar and view state
		updateLoadingView(null);
		setViewState(VIEW_STATE_LOADING);
	}

	/**
	 * 	Shows the root {@link View} in this {@link Fragment}.
	 * 
	 * 	Similar methods are {@link #showError(LoadError)} and {@link #showError()}
	 */
	public void showContent()
	{
		// Stop any pull-to-refresh indicator
		SwipeRefreshLayout refreshLayout = (contentRootView != null) ? (SwipeRefreshLayout)contentRootView.findViewById(R.id.swipe_refresh) : null;
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);

		setupConnectionBar();
		setViewState(VIEW_STATE_CONTENT);
	}

	/**
	 * 	Called by this {@link HandlerFragment} to display the given view state. If the loading view is showing,
	 * 	it fades out first.
	 * 
	 * @param viewState	One of {@link #VIEW_STATE_LOADING}, {@link #VIEW_STATE_ERROR} or {@link #VIEW_STATE_CONTENT}
	 */
	protected void setViewState(int viewState)
	{
		// Stored first so the fade-out listener shows the right child when it ends.
		currentViewState = viewState;
		if (viewStates != null)
		{
			// Leaving loading always fades the spinner; setting loading again while on loading
			// keeps it showing.
			if (viewStates.getDisplayedChild() == VIEW_STATE_LOADING && viewState != VIEW_STATE_LOADING)
			{
				viewStates.getCurrentView().startAnimation(spinnerFadeOutAnimation);
			}
			else
			{
				viewStates.setDisplayedChild(viewState); // Otherwise, hop to the desired view
			}
		}
	}

	/**
	 * 	Gets the view states that can be shown to the user, either {@link #VIEW_STATE_LOADING}, 
	 * 	{@link #VIEW_STATE_ERROR} or {@link #VIEW_STATE_CONTENT}
	 * 
	 * @return	An integer describing the current state
	 */
	public int getViewState()
	{
		return currentViewState;
	}

	/**
	 * 	Called from {@link #onStart} when the handler already has data. Subclasses populate their views here.
	 */
	public void initializeContent() {
	}

	/**
	 * 	Checks whether data should be reloaded on resume: only after an error, once the handler is authorized.
	 */
	protected boolean shouldLoadDataOnResume()
	{
		// A failed load is retried on resume only once the handler is authorized.
		return getViewState() == VIEW_STATE_ERROR && (handler != null && handler.isAuthorized());
	}

	public String getBackgroundColorHex()
	{
		return null;
	}

	public int getBackgroundResourceId()
	{
		return R.color.plain_background;
	}
	
	/**
	 * 	Paints the view port with the background colour, else with the background resource.
	 */
	protected void applyBackground()
	{
		String backgroundColorHex = getBackgroundColorHex();
		if (backgroundColorHex != null)
			setBackgroundColor(ColorUtil.parseColorOrDefault(backgroundColorHex));
		else
			setBackgroundResource(getBackgroundResourceId());
	}

	public void setBackgroundColor(int color)
	{
		if (viewPort == null)
			return;

		viewPort.setBackgroundColor(color);
	}

	public void setBackgroundResource(int resourceId)
	{
		if(viewPort == null)
		{
			return;
		}

		viewPort.setBackgroundResource(resourceId);
	}

	public boolean isActivityContextAlive() {
		return this.getActivity() != null && this.getActivity() instanceof BaseActivity && ((BaseActivity)this.getActivity()).isAlive();
	}

	/**
	 * 	Gets the correct error layout for the provided error type. Defaults to a basic layout,
	 * 	but you can override this for specific behavior.
	 * 
	 * @param error	The {@link LoadError} that has occured
	 * 
	 * @return	A valid ID for an error layout resource
	 */
	protected int getErrorLayoutResourceId(LoadError error)
	{
		return R.layout.error;
	}

	public int getRootLayoutResourceId()
	{
		return R.layout.activity_layout;
	}

	public int getLayoutResourceId()
	{
		return R.layout.activity_layout;
	}

	///////////////
	// ANIMATION //
	///////////////

	// Fades out the loading spinner before switching view states
	private AlphaAnimation spinnerFadeOutAnimation = null;

	/**
	 * 	Hook for subclasses to set up animations on the fragment transaction.
	 */
	public void setupCustomAnimations(FragmentTransaction fragmentTransaction) {}

	///////////////////////
	// CONNECTION HANDLING //
	///////////////////////

	// Updates the presence of the connection bar when data is bound again
	private Observable.OnPropertyChangedCallback connectionBarDataChangeCallback = new Observable.OnPropertyChangedCallback()
	{
		@Override
		public void onPropertyChanged(Observable sender, int propertyId)
		{
			setupConnectionBar();
		}
	};

	/**
	 * 	Adds and displays a connection bar over the {@link #viewPort}, if the current handler calls for it. If the handler
	 * 	doesn't support one, any existing one is removed from the hierarchy.
	 * 
	 * 	New instances will be populated with the {@link ApplicationInstance#connectionBarData}, which updates dynamically as connection
	 * 	state changes
	 */
	private void setupConnectionBar()
	{
		if (viewPort == null)
			return;

		if (!supportsConnectionBar()) // If the handler doesn't support a connection bar, hide it and return
		{
			// Only the last binding made here is removed.
			if (connectionBarBinding != null)
				viewPort.removeView(connectionBarBinding.getRoot());

			return;
		}

		// Keeps a single bar even though this runs on every state change and data update.
		if (viewPort.findViewById(R.id.connection_bar) != null)
			return; // If a connection bar exists in the ViewPort, just leave it there and return

		// Inflating needs a live BaseActivity context; otherwise nothing is added.
		if (getContext() == null || !(getContext() instanceof BaseActivity) || !((BaseActivity)getContext()).isAlive())
			return;
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewDataBinding viewBinding = DataBindingUtil.inflate(inflater, R.layout.connection_bar, viewPort, true);
		
		// 2 and 11 are binding variable ids generated for the connection bar layout.
		viewBinding.setVariable(2, ApplicationInstance.getCurrentInstance().connectionBarData); // Add the global connection bar data
		viewBinding.setVariable(11, ApplicationInstance.getInstanceForTheming().displayOptions.getPalette("theme")); // Provide the theme palette
		viewBinding.executePendingBindings();
		
		connectionBarBinding = viewBinding; // Hang on to it so we can unbind if needed later
	}

	/**
	 * 	Returns true if the current handler should support a connection bar. Defaults to Lollipop and newer.
	 * 
	 * @return	true if the connection bar should be used, false otherwise
	 */
	protected boolean supportsConnectionBar()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	///////////////
	// MENU ITEMS  //
	///////////////

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Update the kebab menu items
		if (supportsKebabMenu())
		{
			AppUtil.updateFavoritesMenuItems(menu);
		}
		themeMenu(menu);
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addMenuItems(menu);
    }

	/**
	 *  Populates the specified {@link Menu} with the cast button if castIconEnabled is true, and with
	 *  the kebab menu if it is supported. Override this method to add more specific menu items.
	 *
	 * @param menu the Menu to populate
	 */	
	protected void addMenuItems(Menu menu) {
		if (castIconEnabled) {
			CastManager.addCastButton(menu, getActivity());
		}
		if (supportsKebabMenu()) {
			// Add the elements to the kebab menu
			AppUtil.buildKebabMenu(menu, getActivity());
		}
	}
	
	///////////////////////////////
	// INTERFACE IMPLEMENTATIONS //
	///////////////////////////////

	@Override
	public void onStart()
	{
		super.onStart();

        if (handler != null && handler.hasData()) {
			initializeContent();
		}
	}

	/**
	 * 	Invalidates the options menu to respond to state changes in menu items
	 */
	public void refreshOptionsMenu()
	{
		if (getActivity() != null) 
			getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setMenuVisibility(true);
		setUserVisibleHint(true);

		refreshOptionsMenu();

		// Register this handler with the auth manager
		ApplicationInstance.getCurrentInstance().getAuthManager().registerHandler(handler);

		if (shouldLoadDataOnResume())
		{
			handler.loadData();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		refreshOptionsMenu();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Must pair with the registration in onCreateView so the global data drops this fragment.
		ApplicationInstance.getCurrentInstance().connectionBarData.removeOnPropertyChangedCallback(connectionBarDataChangeCallback);

		// Unbind and remove the connection bar
		if (viewPort != null && connectionBarBinding != null)
			viewPort.removeView(connectionBarBinding.getRoot());

		connectionBarBinding = null;

		if (spinnerFadeOutAnimation != null)
		{
			// Stops a pending fade from touching views that are released below.
			spinnerFadeOutAnimation.setAnimationListener(null);
		}
		
		spinnerFadeOutAnimation = null;
		// Release all views and the handler
		if(viewStates != null) { viewStates.removeAllViews(); }
		viewStates = null;
		contentRootView = null;
		errorView = null;
		loadingView = null;
		viewPort = null;
		handler = null;
	}

	public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Location permission request
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					// Check for permission to display request reasoning
					if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
					{
						// Dispatch preference window with error message
						LocationSettingsHandler.dispatchPreferenceActivity(getActivity());
					}
				}

				// Runs whether permission was granted, denied or cancelled.
				initializeContent();

				return;
			}
		}
	}
	
	public void onTabActive(boolean isActive) {
		if (isActive) {
			updateActivityElevation();
		}
		refreshOptionsMenu();
	}
	
	protected void themeMenu(Menu menu) {
		if (!(getActivity() instanceof BaseActivity) || ((BaseActivity)getActivity()).showsActionBar()) {
			ThemeApplier.Builder builder = getThemeBuilderForTopBar();
			builder.setTarget(menu);
			builder.apply();
		}
	}

	/**
	 * 	Indicates whether or not this {@link HandlerFragment} should display the kebab menu in its options menu.
	 * 	Only screens of the current app have it; a screen associated with another app (the root app's side
	 * 	menu screens, chat) has not.
	 * 
	 * @return	true if the menu should be added
	 */
	protected boolean supportsKebabMenu()
	{
		return AppUtil.getAssociatedInstance(getActivity()) == null;
	}

	// Subclass can override if the action bar of the navigation handler needs to be overridden (i.e. item detail)
	public ThemeApplier.Builder getThemeBuilderForTopBar() {
		ThemeApplier.Builder builder = new ThemeApplier.Builder(getActivity());
		builder.setPaletteName("topBar");
		builder.setGravity(Gravity.TOP);
		return builder;
	}
	
	/**
	 * 	Indicates that this {@link HandlerFragment} should not show the Elevation on the MainToolbar in the activity.
	 * 
	 * @return true, if this Fragment should not show toolbar elevation, false otherwise
	 */
	public boolean suppressesMainToolbarElevation() {
		return false;
	}

	public boolean isDataRefreshing()
	{
		return handler != null && handler.dataState == CommonHandler.DataState.REFRESHING;
	}
	
	/**
	 * 		Returns whether we have handled this method or not. It's up to the fragment to call finish in its hosting activity.
	 */
	public boolean onBackKeyPressed() {
		return false;
	}
	
	/**
	 * 	Returns the orientation the Activity that hosts this Fragment requests, one of the
	 * 	ActivityInfo.SCREEN_ORIENTATION_ values. Default is sensor portrait.
	 * 
	 * @return the requested orientation
	 */
	public int getSupportedOrientations() {
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}
}
