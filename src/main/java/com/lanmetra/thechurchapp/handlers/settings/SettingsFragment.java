/*
 * Shows a settings handler's rows in a list and turns taps into switch toggles or navigation. When
 * hosted in SettingsActivity, it swaps the activity toolbar for a collapsing one. onCreateView
 * installs that toolbar, initializeContent puts the icon header into it and hooks a scroll
 * listener that shows the title only when the bar is collapsed, and themeMenu colours the bar from
 * the header. On pause it asks the handler to upload settings.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import androidx.core.view.ViewCompat;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ThemeApplier;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.HeaderView;

public class SettingsFragment extends HandlerListFragment {
	
	private SettingsAdapter adapter;
	/**
	 * The same object as handler, typed; it stays null when the no-argument constructor is used.
	 */
	private SettingsHandler settingsHandler = null;
	
	/**
	 * Set by setupHeaderView from the icon header's scrim colour; once non-null, it switches
	 * themeMenu to this palette.
	 */
	private ColorPalette customActionBarPalette = null;
	private ToolbarScrollListener toolbarScrollListener = new ToolbarScrollListener();
	
	public SettingsFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public SettingsFragment(NavigationHandler handler) {
		super(handler);
		settingsHandler = (SettingsHandler) handler;
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.settings;
	}
	
	@Override
	protected boolean supportsConnectionBar()
	{
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Runs after the view is inflated, since setupCollapsingToolbar looks up the toolbar in
		// viewPort.
		if (collapsingToolbarEnabled()) {
			setupCollapsingToolbar();
		}

		return view;
	}
	
	@Override
	public int getBackgroundResourceId() {
		return R.color.plain_background;
	}
	
    @Override
	protected void setTitle(String title) {
    	// The collapsing toolbar has its own fading title view, so the normal title path is
    	// bypassed.
    	if (collapsingToolbarEnabled()) {
    		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    		if (toolbar != null) {
    			FadingTextView titleView = (FadingTextView) toolbar.findViewById(R.id.actionbar_title);
    			if (titleView != null) {
    				titleView.setText(title);
    			}
    		}
    	} else {
    		super.setTitle(title);
    	}
    }
    
    @Override
    public void initializeContent() {
    	if (handler != null) {
    		// Icon headers get their title from the scroll listener instead, which shows it once
    		// the bar collapses.
    		if (handler.getHeaderStyle() != Header.HeaderStyle.ICON) {
				String title = handler.getTitle();
				if (collapsingToolbarEnabled()) {
					setTitleInViewPort(title);
				} else {
					setTitle(title);
				}
			}
    		setupHeaderView();
    		setupRecyclerView();
    		setupTableRowAdapter();
    		showContent();
    	}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that a later setupTableRowAdapter builds a fresh adapter for the new views.
		adapter = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Changes are sent when the screen is left; the handler skips the upload if the states
		// JSON hashes the same as the one it recorded.
		settingsHandler.uploadSettings();
	}
	
	protected void setupTableRowAdapter() {
		if (settingsHandler.tableRows != null) {
			// With a support action bar the adapter is always rebuilt; otherwise an existing one
			// is refilled, and it gets the handler's header only outside SettingsActivity.
			if (DeviceUtils.hasSupportActionBar(getActivity()))
				adapter = null;
			if (adapter == null) {
				adapter = new SettingsAdapter<>(getActivity(), this, getRowLayoutResourceId(), settingsHandler);
			} else {
				adapter.setHeader(!(getActivity() instanceof SettingsActivity) ? settingsHandler.header : null);
				adapter.setItems(settingsHandler.tableRows);
			}

			setRecyclerViewAdapter(adapter);
		}
	}
    
	@Override
	public void onClick(View view) {
		if (!canClickItem(view))
			return;
		SettingsRow row = (SettingsRow) view.getTag();
		FragmentActivity activity = getActivity();
        switch (row.style) {
        	case SWITCH:
        		Setting setting = row.setting;
        		if (setting instanceof BooleanSetting)
        			adapter.setSwitchChecked(view, !((BooleanSetting)setting).getBooleanValue());
        		break;
        	case NAVIGATION:
        		if (row.getHandler() instanceof NavigationHandler)
					((NavigationHandler)row.getHandler()).navigate(activity);
        		break;
        	default:
        		break;
        }
    }
    
    @Override
	protected void themeMenu(Menu menu) {
		if (collapsingToolbarEnabled() && customActionBarPalette != null) {
			new ThemeApplier.Builder(getActivity()).setPalette(customActionBarPalette).setGravity(Gravity.TOP).setTarget(getActivity().findViewById(R.id.app_bar)).apply();
		} else {
			super.themeMenu(menu);
		}
	}

    private boolean collapsingToolbarEnabled() {
		// Collapsing-toolbar mode depends only on the host activity, not on a flag.
		return getActivity() instanceof SettingsActivity;
	}

	private void setupHeaderView() {
		if (handler == null || handler.header == null)
			return;
		switch (handler.getHeaderStyle()) {
		case ICON:
			if (collapsingToolbarEnabled()) {
	        	AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar);
	        	CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) appBarLayout.findViewById(R.id.collapsing_toolbar);
	    		ViewGroup contentContainer = (ViewGroup) collapsingToolbarLayout.findViewById(R.id.toolbar_content);
	    		// A header left over from an earlier setup means the listener must re-read the
	    		// scroll range and reset the title on the next offset change.
	    		if (contentContainer.getChildCount() > 0)
	    			toolbarScrollListener.isFirstLayout = true;
	    		HeaderView.Builder builder = new HeaderView.Builder(getActivity());
				builder.setBackgroundId(R.id.collapsing_background);
				builder.setHeader(handler.header);
				builder.setLayoutResource(R.layout.settings_icon_header);
				HeaderView headerView = builder.build();
	    		// The old header is cleared first so that repeated setups show only one.
	    		contentContainer.removeAllViews();
	    		contentContainer.addView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    		ViewHelper.setVisible(collapsingToolbarLayout, true);
	    		ViewCompat.setNestedScrollingEnabled(findViewById(R.id.recycler_view), true);
				// This is the palette for themeMenu: the header's scrim colour as primary and
				// white as accent.
				ColorPalette palette = new ColorPalette();
				palette.primary = ColorUtil.toHexString(headerView.getScrimColor());
				palette.primaryAccent = ColorUtil.toHexString(Color.WHITE);
				customActionBarPalette = palette;
	    		refreshOptionsMenu();
	    		// Removing the listener first keeps it registered only once, even when this runs
	    		// again.
	    		appBarLayout.removeOnOffsetChangedListener(toolbarScrollListener);
	    		appBarLayout.addOnOffsetChangedListener(toolbarScrollListener);
	    	}
			break;
		default:
			break;
		}
	}
	
	private void setupCollapsingToolbar() {
		ViewGroup collapsingToolbarView = (ViewGroup) viewPort.findViewById(R.id.collapsing_toolbar);
		ViewHelper.setVisible(collapsingToolbarView, true);
		// The activity's main toolbar is hidden, and the one inside the collapsing layout becomes
		// the action bar with an up arrow.
		ViewHelper.setVisible(getActivity().findViewById(R.id.main_toolbar), false);
		Toolbar toolbar = (Toolbar) collapsingToolbarView.findViewById(R.id.toolbar);
		if (toolbar != null && getActivity() instanceof BaseActivity) {
			((BaseActivity)getActivity()).setupToolbar(toolbar);
			((BaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (((BaseActivity)getActivity()).getAppMenu() != null) {
				// The drawer toggle is made again for the new toolbar (and synced with the drawer).
				((BaseActivity)getActivity()).getAppMenu().clearToggle();
				((BaseActivity)getActivity()).getAppMenu().setupDrawerToggle();
			}
			ThemeApplier.Builder builder = new ThemeApplier.Builder(getActivity());
			// The app bar gets the "topBar" palette here; themeMenu applies the header palette
			// instead once one is set.
			builder.setPaletteName("topBar");
			builder.setGravity(Gravity.TOP);
			builder.setTarget(viewPort.findViewById(R.id.app_bar));
			builder.apply();
		}
	}
	
	@Override
	protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
        if (collapsingToolbarEnabled()) {
        	CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        	// ScrollingViewBehavior places the view-states content below the AppBarLayout inside
        	// the CoordinatorLayout.
        	lp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
			return lp;
		} else {
			return super.generateViewStatesLayoutParams();
		}
			
	}
	
	@Override
	public int getRootLayoutResourceId() {
        if (collapsingToolbarEnabled()) {
			return R.layout.activity_coordinator_layout;
        } else {
			return super.getRootLayoutResourceId();
        }
 	}
	
	@Override
	public int getRowLayoutResourceId() {
		return R.layout.settings_row;
	}
	
	private void setupRecyclerView() {
		if (settingsHandler.tableRows != null) {
			// dividers are shown only when there is no master switch row
			boolean showDividers = true;
			// The handler adds a MASTER row whenever the feed has notification-channel rows, so
			// those screens get no dividers.
			for (SettingsRow row : settingsHandler.tableRows) {
				if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER) {
					showDividers = false;
					break;
				}
			}
			if (showDividers)
			{
				DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		        recyclerView.addItemDecoration(divider);
			}
		}
	}

	/**
	 * Tracks whether the app bar is fully collapsed, showing the handler's title only in that
	 * state and clearing it while expanded.
	 */
	private class ToolbarScrollListener implements AppBarLayout.OnOffsetChangedListener {

		int scrollRange = -1;
		boolean isCollapsed = false;
		boolean isFirstLayout = true;
        
		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
			// The range is cached after the first read and is re-read only on a first layout, when
			// a new header may have changed it.
			if (scrollRange == -1 || isFirstLayout)
				scrollRange = appBarLayout.getTotalScrollRange();
			// verticalOffset runs from 0 when expanded down to minus the range; with a range of
			// 300, an offset of -300 means collapsed and -120 does not.
			boolean isCollapsed = scrollRange + verticalOffset == 0;
			// The title is changed only when the state flips, except on a first layout, where it
			// is always set once.
			if (this.isCollapsed != isCollapsed || isFirstLayout) {
				setTitle(isCollapsed ? handler.getTitle() : ""); 
				this.isCollapsed = isCollapsed;
				if (isFirstLayout)
					isFirstLayout = false; 
			}
		}
	}
}
