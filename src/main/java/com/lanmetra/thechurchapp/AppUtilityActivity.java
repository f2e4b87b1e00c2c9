package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StartupHelper;

import java.util.Calendar;
import java.util.Locale;

public class AppUtilityActivity extends androidx.appcompat.app.AppCompatActivity
	implements AppLoadListener
{
	//Methods
	private void saveLastCode(String code)
	{
		// commit() writes synchronously, so the code is stored before submitCode goes on to start
		// MainActivity.
		SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
		editor.putString("apputility_last_code", code);
		editor.commit();
	}
	
	private void setupInput()
	{
		// The keyboard offers no suggestions for the code.
		getInputField().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The keyboard's send action clicks the submit button, so typing and tapping both end in
		// submitCode; returning true consumes every editor action, not only send.
		getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
	        @Override
	        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
	        {
	            if (actionId == EditorInfo.IME_ACTION_SEND)
	            	getSubmitButton().performClick();

	            return true;
	        }
	    });
		
		// Prefills the last submitted code, or an empty field on first run because getLastCode
		// defaults to "".
		getInputField().setText(getLastCode());
	}
	
	private void setupSubmitButton()
	{
		getSubmitButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				submitCode();
			}
		});
	}
	
	private void showVersion()
	{
		TextView versionView = (TextView) findViewById(R.id.utility_version);
		if(versionView == null)
			return;
		
	    versionView.setText(String.format(getResources().getString(R.string.utility_version), "5.6.0"));
	}

	private void showCopyright()
	{
		TextView copyrightView = (TextView) findViewById(R.id.utility_copyright);
		if(copyrightView == null)
			return;
		
		copyrightView.setText(String.format(getResources().getString(R.string.utility_copyright), Calendar.getInstance().get(Calendar.YEAR)));
	}
	
	private EditText getInputField()
	{
		return (EditText) findViewById(R.id.utility_input);
	}
	
	private ImageButton getSubmitButton()
	{
		return (ImageButton) findViewById(R.id.utility_submit);
	}

	private String getLastCode()
	{
		return TheChurchApp.getDefaultPreferences().getString("apputility_last_code", "");
	}
	
	private void submitCode()
	{
        TheChurchApp.onActivityStarted(this);
		// Locale.ROOT keeps upper-casing independent of the device language (for example, "abc"
		// becomes "ABC" everywhere), and the stored code is the upper-cased one.
		String code = getInputField().getText().toString().toUpperCase(Locale.ROOT);
		saveLastCode(code);
		MainActivity.start(code, this, 0);
	}
	
	private void setupKeyboardHandling()
	{
		AppUtil.showKeyboard(getInputField(), this);
	}
	
	//AppLoadListener Methods
	@Override
	public void onLoadStarted(ApplicationInstance appInstance)
	{
	}

	@Override
	public void onLoadCompleted(ApplicationInstance appInstance)
	{
	}

	@Override
	public void onLoadFailed(ApplicationInstance appInstance, AppLoadContext loadContext, Exception exception)
	{
	}

	//Lifecycle Methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(!DeviceUtils.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		if(getSupportActionBar() != null)
			getSupportActionBar().hide();

		// The load only starts when no instance exists yet, so recreating this screen does not
		// reload an app that is already present.
		if(ApplicationInstance.getInstanceCount() <= 0)
		    FeedClient.getInstance().loadApp("7GNRRN", this);
		
		// The layout must be set before the setup calls below, because each of them finds its
		// views with findViewById.
		setContentView(R.layout.utility);
		
		setupKeyboardHandling();
		setupSubmitButton();
		setupInput();
		showVersion();
		showCopyright();
		
		StartupHelper.initialize();
		TheChurchApp.incrementLaunchCount();

		// With deep-link handlers queued, the code prefilled by setupInput (the last one saved) is
		// submitted immediately, without waiting for the user.
		if(TheChurchApp.deepLinkHandlers.size() > 0)
			submitCode();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The instance is popped only when the activity is really finishing, not when it is
		// destroyed for a configuration change.
		if(isFinishing())
			ApplicationInstance.popInstance();
	}
}
