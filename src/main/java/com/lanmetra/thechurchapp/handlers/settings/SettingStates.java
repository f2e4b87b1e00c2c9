/*
 * Builds, from a screen's settings rows, the list of settings whose values are uploaded, and
 * serializes it. Only rows whose own setting has a non-empty sapId contribute, and only settings
 * that end up with a value are kept. Notification-channel booleans are reported ANDed with the
 * saved master switch, on a copy so the row keeps its own value.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.CommonGsonAdapters;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingStates {
	
	@Expose
	List<Setting> settings;
	
	public SettingStates(List<SettingsRow> tableRows, String appKey) {
		settings = new ArrayList<Setting>();

		BooleanSetting masterNotificationSetting = SettingsHandler.getMasterSetting(appKey);
		for (SettingsRow row : tableRows) {
			List<Setting> rowSettings = row.settings;
			if (rowSettings == null)
				continue;
			for (Setting setting : rowSettings) {
				if (StringUtils.isNotEmpty(row.setting.sapId)) {
					if (setting instanceof BooleanSetting && setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL) {
						if (setting.value != null || masterNotificationSetting.value != null) {
							// Example: channel true and master saved false gives a copy holding
							// false; with no channel value, the channel's default is ANDed
							// instead.
							setting = ((BooleanSetting) setting).copy();
							((BooleanSetting) setting).setBooleanValue(((BooleanSetting) setting).getBooleanValue() && masterNotificationSetting.getBooleanValue());
						}
					}
					if (setting.value != null)
						settings.add(setting);
				}
			}
		}
	}

	public GsonBuilder createGsonBuilder() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(CommonGsonAdapters.FACTORY).registerTypeAdapterFactory(SettingTypeAdapter.FACTORY).serializeNulls();
	}

	public String toJson() {
		// Null rather than an empty list when no setting has a value.
		return !settings.isEmpty() ? createGsonBuilder().create().toJson(this) : null;
	}
}
