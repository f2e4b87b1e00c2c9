/*
 * Holds one feed setting (its feature, ids and a JSON value that falls back to a default) and
 * keeps the master setting's value in shared preferences. Only MASTER settings get a preference
 * key, so applySavedValue and saveValue do nothing for any other feature. Saved JSON is read back
 * into the same instance through the instance creator that createGsonBuilder registers. The Gson
 * builders limit reading and writing to @Expose fields.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.reflect.Type;

public class Setting {

	@Expose
	@SerializedName("feature")
	public FeatureType featureType;

	@Expose
	@SerializedName("sapid")
	public String sapId;

	@Expose
	@SerializedName("appkey")
	public String appKey;

	@Expose
	public JsonElement value;

	@Expose(serialize=false)
	protected JsonElement defaultValue;

	public enum FeatureType {
		@SerializedName("none") NONE,
		@SerializedName("appUser") APP_USER,
		@SerializedName("geofencing") GEOFENCING,
		@SerializedName("location") LOCATION,
		@SerializedName("master") MASTER,
		@SerializedName("notifications_channel") NOTIFICATIONS_CHANNEL,
		@SerializedName("unknown") UNKNOWN
	}
	
	/**
	 * The key is "setting_MASTER", or "setting_MASTER_abc" when appKey is "abc"; every other
	 * feature type yields null, which means the setting is not persisted.
	 */
	private String getSettingKey()
	{
		String key = null;
		if (featureType == FeatureType.MASTER)
		{
			key = String.format("setting_%s", featureType.name());
			if (appKey != null)
				key = String.format("%s_%s", key, appKey);
		}
		return key;
	}
	
	public boolean canSaveValue()
	{
		return getSettingKey() != null;
	}
	
	public void applySavedValue()
	{
		SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(TheChurchApp.getAppContext());

		// move a value saved in the default preferences over to the app preferences
		if (getSettingKey() != null && defaultPrefs.contains(getSettingKey()))
		{
			String jsonValue = defaultPrefs.getString(getSettingKey(), null);
			prefs.edit().putString(getSettingKey(), jsonValue).commit();
			defaultPrefs.edit().remove(getSettingKey()).commit();
		}
		if (getSettingKey() != null && prefs.contains(getSettingKey()))
		{
			String jsonValue = prefs.getString(getSettingKey(), null);
			// The instance creator hands back this object, so Gson writes the fields present in
			// the saved JSON, value included, straight into it, and savedSetting is this same
			// object.
			Setting savedSetting = createGsonBuilder().create().fromJson(jsonValue, getClass());
			value = savedSetting.value;
		}
	}
	
	/**
	 * toJson writes value, even when it is null, but never defaultValue, so the fallback exists
	 * only in memory.
	 */
	protected JsonElement getValue()
	{
		if (value != null)
			return value;
		else
			return defaultValue;
	}

	public GsonBuilder createBaseGsonBuilder() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls();
	}
	
	public GsonBuilder createGsonBuilder() {
		final Setting self = this;
		return createBaseGsonBuilder().registerTypeAdapter(Setting.this.getClass(), new InstanceCreator<Setting>() {
			public Setting createInstance(Type type) {
				return self;
			}
		});
	}

	public Setting fromJson(String json) {
		return createGsonBuilder().create().fromJson(json, getClass());
	}

	public String toJson() {
		return createGsonBuilder().create().toJson(this);
	}
	
	public void saveValue()
	{
		if (getSettingKey() == null)
			return;
		
		SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		// The stored entry is this setting's full exposed JSON, which applySavedValue later reads
		// back into the instance.
		edit.putString(getSettingKey(), toJson());
		edit.commit();
	}
}
