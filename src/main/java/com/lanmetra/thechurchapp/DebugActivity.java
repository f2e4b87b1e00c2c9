/*
 * Shows FeedClient's debug information as a list of title/subtitle rows and lets the user copy or
 * email it. populateDebugInfo inflates one row per pair and gives the copy and email buttons in
 * both overlay grids a single listener. That listener dispatches on the clicked view's id and
 * sends the full debug string either to ClipboardActivity or to an email chooser.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewHelper;

import java.util.ArrayList;

public class DebugActivity extends BaseActivity
{
	private void populateDebugInfo()
	{
		ViewGroup contentLayout = (ViewGroup) findViewById(R.id.debugContent);
		ArrayList<Pair<String, String>> info = FeedClient.getDebugInfo();
		// The flat string is what copy and email send, separately from the pair list used for the
		// rows.
		String infoString = FeedClient.getDebugInfoString();
		for(Pair<String, String> item : info)
		{
			// Inflating with a null parent means the row's root layout attributes are not applied
			// until addView supplies default parameters.
			View row = getLayoutInflater().inflate(R.layout.debug_item, null);
			ViewHelper.setTextOrHideById(row, R.id.title, item.first, false);
			ViewHelper.setTextOrHideById(row, R.id.subtitle, item.second, false);
			contentLayout.addView(row);
		}
		
		View overlay1 = findViewById(R.id.debugOverlay_buttonGrid1);
		View overlay2 = findViewById(R.id.debugOverlay_buttonGrid2);
		View.OnClickListener listener = createButtonListener(infoString);
		// Both grids reuse the same button ids, so each lookup is scoped to its overlay and one
		// id-based listener serves all four buttons.
		overlay1.findViewById(R.id.debugCopy).setOnClickListener(listener);
		overlay1.findViewById(R.id.debugEmail).setOnClickListener(listener);
		overlay2.findViewById(R.id.debugCopy).setOnClickListener(listener);
		overlay2.findViewById(R.id.debugEmail).setOnClickListener(listener);
	}
	
	private View.OnClickListener createButtonListener(final String info)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			    Activity activity;
				Intent intent;
				
				// Clicks on any other id fall through the switch and do nothing.
				switch(view.getId())
				{
				case R.id.debugCopy:
					// Copying goes through ClipboardActivity, which places the text on the
					// clipboard and shows the confirmation toast.
					intent = new Intent(DebugActivity.this, ClipboardActivity.class);
					intent.putExtra("textToCopy", info);
					
					activity = DebugActivity.this;
					activity.startActivity(intent);
					break;
				
				case R.id.debugEmail:

					intent = new Intent(Intent.ACTION_SEND);

					// EXTRA_EMAIL takes an array of recipient addresses, here a single one.
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT, "App Debug Menu");
					intent.putExtra(Intent.EXTRA_TEXT, info);
					intent.setType("text/plain");
					
					activity = DebugActivity.this;
					// The chooser lets the user pick the mail app, titled with the email_chooser
					// string.
					intent = Intent.createChooser(intent, activity.getString(R.string.email_chooser));
					activity.startActivity(intent);
					break;
				}
			}
		};
	}
	
	//Activity Methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(!DeviceUtils.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		// The layout must exist before populateDebugInfo looks up debugContent and the overlay
		// grids.
		setContentView(R.layout.debug);
		populateDebugInfo();
	}
}
