package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.handlers.common.CommonGsonAdapters;

public class BooleanSetting extends Setting {
	
	public BooleanSetting() {
	}
	
	public BooleanSetting(boolean defaultValue) {
		this.defaultValue = new JsonPrimitive(Boolean.valueOf(defaultValue));
	}
	
	@Override
	public GsonBuilder createBaseGsonBuilder() {
		return super.createBaseGsonBuilder().registerTypeAdapterFactory(CommonGsonAdapters.FACTORY);
	}

	public boolean getBooleanValue() {
		JsonElement val = getValue();
		// A stored value that is not a JSON primitive reads as false, as does a missing value with
		// no default.
		return val != null && val.isJsonPrimitive() && val.getAsBoolean();
	}
	
	public void setBooleanValue(boolean val) {
		this.value = new JsonPrimitive(val);
	}

	/**
	 * The copy gets fresh primitives, so changing its value leaves this setting untouched; appKey
	 * is not carried over. A value that is not a JSON primitive (JSON null) is copied as false,
	 * the way getBooleanValue reads it.
	 */
	public BooleanSetting copy() {
		BooleanSetting copy = new BooleanSetting();
		copy.featureType = featureType;
		copy.sapId = sapId;
		if (defaultValue != null)
			copy.defaultValue = new JsonPrimitive(defaultValue.isJsonPrimitive() && defaultValue.getAsBoolean());
		if (value != null)
			copy.value = new JsonPrimitive(value.isJsonPrimitive() && value.getAsBoolean());
		return copy;
	}
}
