/*
 * Root navigation handler for the home screen, parsed from a response whose "items" list becomes
 * navigationItems. Its Gson builder reads only @Expose fields and registers an InstanceCreator
 * that returns this same object, so deserialization fills the existing handler instead of building
 * a new one. Parsing goes through StructureParser. Navigation targets MainActivity with an intent
 * that reuses the existing task and carries the home instance's app key.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ResponseParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import java.lang.reflect.Type;
import java.util.List;

public class ApplicationStructure extends NavigationHandler
{
	//Constructors
	public ApplicationStructure()
	{
		type = HandlerType.Home;
		handlerName = "home";
	}

	//Properties
	@Expose
	@SerializedName("items")
	public List<NavigationItem> navigationItems;

	//Methods
	@Override
	public boolean hasData()
	{
		return true;
	}

	public boolean hasContent()
	{
		// hasData always reports true, while hasContent needs at least one navigation item: a null
		// list and an empty list both give false.
		return (navigationItems != null && navigationItems.size() > 0);
	}

	@Override
	public GsonBuilder createBaseGsonBuilder()
	{
		return new GsonBuilder()
		.excludeFieldsWithoutExposeAnnotation()
		.registerTypeAdapterFactory(HandlerTypeAdapter.factory);
	}

	@Override
	public GsonBuilder createGsonBuilder()
	{
		final ApplicationStructure handler = this;
		
		return createBaseGsonBuilder()
		.registerTypeAdapter(ApplicationStructure.class, new InstanceCreator<ApplicationStructure>()
        {
            @Override
            public ApplicationStructure createInstance(Type type)
            {
                // Returning the captured handler makes Gson write the parsed fields into this
                // object rather than into a fresh ApplicationStructure.
                return handler;
            }
        });
	}

	@Override
	public ResponseParser getParser()
	{
		return new StructureParser();
	}

	@Override
	public Class<?> getTargetActivityClass()
	{
		return MainActivity.class;
	}
	
	@Override
	public Intent getIntent(Context context)
	{
		Intent intent = super.getIntent(context);
		// setFlags replaces whatever flags super.getIntent set: CLEAR_TOP with SINGLE_TOP brings
		// an existing MainActivity forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		//Load home instance on MainActivity load
		intent.putExtra("appKey", ApplicationInstance.getHomeInstance().getAppKey());

		return intent;
	}
}
