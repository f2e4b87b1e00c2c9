/*
 * Copies the "textToCopy" intent extra to the system clipboard as plain text labelled "link",
 * shows a toast and finishes at once, so the activity has no screen of its own.
 */
package com.lanmetra.thechurchapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

public class ClipboardActivity extends androidx.appcompat.app.AppCompatActivity
{
	//Activity Methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		String textToCopy = getIntent().getStringExtra("textToCopy");
		if(StringUtils.isNotEmpty(textToCopy))
		{
		    ClipboardManager clip = (ClipboardManager) TheChurchApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
		    ClipData selectedClip = ClipData.newPlainText("link", textToCopy);
		    clip.setPrimaryClip(selectedClip);
		}
		
		// The toast appears even when nothing was copied; a missing extra is formatted as "null".
		AppUtil.showContextToast(this, String.format("Copied %s", textToCopy)); 
		finish();
	}
}
