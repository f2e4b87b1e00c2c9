/*
 * Loads a settings feed into rows, adds the rows the feed implies, and uploads changed setting
 * states. parseJson notes whether notification channels exist, then prepends the saved master
 * switch or appends a location row, and snapshots the states JSON once. uploadSettings, called by
 * the fragment on pause, compares against that snapshot and queues an upload only when it differs.
 * getMasterSetting reads the master switch from preferences.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.app.Activity;
import android.os.Build;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.locationSettings.LocationSettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsHandler extends NavigationHandler {
    /**
     * Holds the states JSON from the first parse that had rows; it is replaced by the current
     * states each time a change is detected.
     */
    private String initialSettingStatesJson;

	@Expose
	public String updateUrl;

	@Expose
	@SerializedName("items")
	public List<SettingsRow> tableRows;

	/**
	 * Set by parseJson when any row is a notification channel; it also picks POST over PUT on
	 * upload.
	 */
	public boolean hasNotificationSettings = false;
	/**
	 * Set from the master switch when notification settings exist.
	 */
	public boolean itemsEnabled = true;

	@Expose
	@SerializedName("push_token_url")
	public String pushTokenUrl;

	@Expose
	@SerializedName("appkey")
	public String appKey;

	protected SettingsFragment fragment = null;

	public SettingsHandler() {
		super();
		
		type = HandlerType.Settings;
	}

	public static boolean notificationsEnabled(String appKey)
	{
		// Defaults to true when no master value has been saved for this appKey.
		return getMasterSetting(appKey).getBooleanValue();
	}

	public static BooleanSetting getMasterSetting(String appKey)
	{
		// A fresh object on each call, so it reflects what is currently stored.
		BooleanSetting masterSetting = new BooleanSetting(true);
		masterSetting.featureType = Setting.FeatureType.MASTER;
		masterSetting.appKey = appKey;
		masterSetting.applySavedValue();
		return masterSetting;
	}

	@Override
	public GsonBuilder createBaseGsonBuilder() {
		// The factory makes each setting in the feed JSON of the class its "type" names.
		return super.createBaseGsonBuilder().registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
	}

	@Override
	public String getTitle(){
		// Icon headers take the title from their first item.
		if (getHeaderStyle() == Header.HeaderStyle.ICON)
			return header.getItem(0).getName();
		else
			return super.getTitle();
	}

	@Override
	public boolean loadData(String url) {
		// The app's own settings feed (the setup's settings_url) is kept under "settings", the
		// key that gets the location row.
		if (FormatUtil.equalsNullable(url, FeedClient.getInstance().getSettingsUrl()))
			feedCacheKey = "settings";
		return super.loadData(url);
	}

	@Override
	public boolean parseJson(String json) {
		if (!super.parseJson(json))
			return false;

		if (tableRows != null)
		{
			for (SettingsRow row : tableRows)
			{
				if (row.setting != null && row.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL)
				{
					hasNotificationSettings = true;
					break;
				}
			}
		}

		if (hasNotificationSettings)
		{
			if (StringUtils.isNullOrEmpty(updateUrl))
			{
				// Without its own updateUrl, notification states go to the app's settings URL.
				updateUrl = FeedClient.getInstance().getSettingsUrl();
			}

			BooleanSetting masterSetting = getMasterSetting(appKey);
			// Prepended so the master switch is the first row; its value also sets itemsEnabled
			// for the other rows.
			tableRows.add(0, new SettingsRow(masterSetting));
			itemsEnabled = masterSetting.getBooleanValue();
		}
		else if (FormatUtil.equalsNullable("settings", feedCacheKey) && ((LocationSettingsHandler) NavigationHandler.CreateHandler("locationSettings", (String) null)).isSupported()) {
			Setting setting = new BooleanSetting(true);
			setting.featureType = Setting.FeatureType.LOCATION;
			SettingsRow row = new SettingsRow(setting);
			row.setName(TheChurchApp.getAppContext().getResources().getString(R.string.location));
			row.setAssetKey("icon_settings_location");
			if (tableRows == null)
				tableRows = new ArrayList<>();
			tableRows.add(row);
		}

		// Only the first successful parse with rows sets the baseline; later parses keep it.
		if (tableRows != null && initialSettingStatesJson == null)
			initialSettingStatesJson = getSettingStatesJson();

		return true;
	}

	private String getSettingStatesJson()
	{
		if (tableRows == null)
			return null;

		SettingStates states = new SettingStates(tableRows, appKey);
		return states.toJson();
	}
	
	public void resetFragment() {
		fragment = null;
	}

	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new SettingsFragment(this);
		}
		return fragment;
	}

	@Override
	public Class<?> getTargetActivityClass()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return SettingsActivity.class;
		else
			return super.getTargetActivityClass();
	}

	@Override
	public AppHandler getAssociatedAppHandler()
	{
		return null;
	}

	public void uploadSettings()
	{
		// A null states string counts as hash 0, so null on both sides means there is nothing to
		// send.
		int ourHash = 0;
		int initialHash = 0;
		String ourStates = getSettingStatesJson();
		if (ourStates != null)
			ourHash = ourStates.hashCode();
		if (initialSettingStatesJson != null)
			initialHash = initialSettingStatesJson.hashCode();

		// Example: a switch toggled and then toggled back yields the same JSON and hash, so
		// nothing is uploaded.
		if (ourHash == initialHash)
		{
			return;
		}

		// The baseline moves before the URL check, so a change with no updateUrl is recorded but
		// never sent.
		initialSettingStatesJson = ourStates;

		if (updateUrl == null)
			return;

		AsyncDataUploader.QueueItem settingsItem = new AsyncDataUploader.QueueItem();
		settingsItem.userId = authProviderId;
		settingsItem.body = ourStates;
		// There is no retry; a failure only shows a toast.
		settingsItem.retryOnFailure = false;
		settingsItem.url = updateUrl;
		boolean hasAppUserSetting = false;
		// When an APP_USER row exists, a completed upload also reopens the menu of the current
		// BaseActivity.
		for (SettingsRow row : tableRows) {
			if (row.setting != null && row.setting.featureType == Setting.FeatureType.APP_USER) {
				hasAppUserSetting = true;
				break;
			}
		}
		final boolean refreshMenu = hasAppUserSetting;
		settingsItem.listener = new AsyncDataUploader.QueueItem.QueueItemListener()
		{
			@Override
			public void onQueueItemComplete(AsyncDataUploader.QueueItem item, byte[] returnData)
			{
				TableHandler profileSettings = new TableHandler();
				// A reply that parses as a table has its navigation items dispatched.
				if (returnData != null && profileSettings.parseJson(new String(returnData)))
					profileSettings.dispatchNavigationItems();

				if (refreshMenu) {
					Activity currentActivity = TheChurchApp.getCurrentActivity();
					if (currentActivity instanceof BaseActivity)
						((BaseActivity) currentActivity).openMenu();
				}
			}

			@Override
			public void onQueueItemFailed(AsyncDataUploader.QueueItem item, byte[] returnData) {
				AppUtil.showShortToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_something_went_wrong));
			}
		};
		// Screens with notification channels POST their states; the others PUT them.
		settingsItem.method = this.hasNotificationSettings ? "POST" : "PUT";
		settingsItem.send();

	}
}
