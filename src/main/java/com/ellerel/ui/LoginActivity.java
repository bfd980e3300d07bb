/*
 * Login screen where the user picks an interface language, enters credentials and verifies them by
 * fetching the vehicles resource through HttpExchange. onCreate loads the saved preferences,
 * applies the stored language before inflating the layout, and refills the fields when remember-me
 * was set. tryLogin starts the request and grows a dotted loading message from the progress ticks.
 * A non-empty result saves the settings and returns the credentials, language code and vehicle
 * data to the caller, then the activity finishes. A failure after the retries shows an error
 * message instead.
 */
package com.ellerel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LoginActivity extends Activity 
{
	private static final String TAG = LoginActivity.class.getSimpleName();
	private List<Language> languages;
	private Spinner spLanguages; 
	private EditText edUsername;
	private EditText edPassword;
	private CheckBox cbRememberMe;
	private TextView tvLoginStatus;
	private SpinAdapter adapter;
	private String loadingText;
	private Language currentLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		languages = new ArrayList<Language>();
		languages.add(new Language("English", "en"));
		languages.add(new Language("Estonian", "et"));
		languages.add(new Language("Russian", "ru"));
		languages.add(new Language("Finnish", "fi"));
		
		// Same preferences name and mode 0 as in tryLogin, so loading and saving share one store.
		SharedPreferences settings = getSharedPreferences(LoginActivity.TAG, 0);
		boolean rememberMe = settings.getBoolean("remember_credentials", false);
		Log.d(TAG, "LoadSettings: rememberMe=" + rememberMe);
		String languageCode = settings.getString("language", "en");
		// Applied before setContentView so the inflated layout takes strings from that locale;
		// this also sets currentLanguage.
		switchLanguage(languageCode);
		
		setContentView(R.layout.activity_login);
		
		adapter = new SpinAdapter(this, android.R.layout.simple_spinner_item, languages);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLanguages = (Spinner) findViewById(R.id.spLanguages);
		spLanguages.setAdapter(adapter);

		edUsername = (EditText) findViewById(R.id.edUsername);
		edPassword = (EditText) findViewById(R.id.edPassword);
		if (rememberMe)
		{
			// The stored language is selected only when remember-me was on; otherwise the spinner
			// stays on its first entry, English.
			spLanguages.setSelection(adapter.getPosition(currentLanguage));
			edUsername.setText(settings.getString("username", ""));
			edPassword.setText(settings.getString("password", ""));
		}
		cbRememberMe = (CheckBox) findViewById(R.id.cbRememberMe);
		cbRememberMe.setChecked(rememberMe);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					tryLogin(edUsername.getText().toString(), edPassword.getText().toString());
			}
		});
		tvLoginStatus = (TextView) findViewById(R.id.tvLoginStatus);
		tvLoginStatus.setText("");
	}

	@Override
	protected void onStart() 
	{
		Log.d(TAG, "LoginActivity Starting...");
		super.onStart();
	}

	@Override
	protected void onResume() 
	{
	   super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onStop() 
	{
		Log.d(TAG, "LoginActivity Stopping...");
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    //replaces the default 'Back' button action
	    if(keyCode == KeyEvent.KEYCODE_BACK)   {
	    	Intent mIntent = new Intent();
			// The finish extra sets this result apart from a successful login, whose intent
			// carries credentials instead.
			mIntent.putExtra("finish", "finish_app");
			setResult(Activity.RESULT_OK, mIntent);
	       this.finish();
	       return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	private void tryLogin(String username, String password)
	{
		// A new HttpExchange is created for each attempt, so its client is registered with exactly
		// the credentials just typed.
		HttpExchange httpExchange = new HttpExchange(username, password);
		httpExchange.setListener(new IAsyncFetchListener(){
			@Override
			public void onComplete(String result) {
				if (result.compareTo("") == 0)
				{
					tvLoginStatus.setTextColor(Color.RED);
					tvLoginStatus.setText(getResources().getString(R.string.login_failed));
				} else {
					tvLoginStatus.setTextColor(Color.BLACK);
					tvLoginStatus.setText("");
					// Applying the spinner choice also updates currentLanguage, which is saved and
					// returned below.
					switchLanguage(((Language) spLanguages.getSelectedItem()).getLanguageCode());
					SharedPreferences settings = getSharedPreferences(LoginActivity.TAG, 0);
					SharedPreferences.Editor editor = settings.edit();
					// The flag is always saved, but the language and credentials only when the box
					// is checked. After unchecking, onCreate ignores the stored username and
					// password but still applies the stored language.
					editor.putBoolean("remember_credentials", cbRememberMe.isChecked());
					if (cbRememberMe.isChecked())
					{
						editor.putString("language", currentLanguage.getLanguageCode());
						editor.putString("username", edUsername.getText().toString());
						editor.putString("password", edPassword.getText().toString());
					}
					// commit writes synchronously and returns whether the write succeeded, and
					// that value is logged.
					boolean success = editor.commit();
					Log.d(TAG, "SaveSettings: success: " + success + " rememberMe=" + cbRememberMe.isChecked());
					
					InputMethodManager imm = (InputMethodManager) getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					// Closes the soft keyboard for both fields before the activity finishes.
					imm.hideSoftInputFromWindow(edUsername.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(edPassword.getWindowToken(), 0);
					
					Intent mIntent = new Intent();
					mIntent.putExtra("username", edUsername.getText().toString());
					mIntent.putExtra("password", edPassword.getText().toString());
					mIntent.putExtra("language", currentLanguage.getLanguageCode());
					// The vehicles body that served as the login check is passed on to the caller.
					mIntent.putExtra("vehicles", result);
					setResult(Activity.RESULT_OK, mIntent);
					finish();
				}
			}
			
			@Override
			public void onError(Throwable error) {
				// Called from onPostExecute on the UI thread, so the view is updated directly.
				Log.e(TAG, String.valueOf(error.getMessage()));
				tvLoginStatus.setTextColor(Color.RED);
				tvLoginStatus.setText("authenticate failed");
			}
			
			@Override
			public void onUpdateProgress(int timeElapsed) {
				// Ticks arrive on the ProgressReporter thread, hence runOnUiThread; each tick,
				// once per second, appends one dot.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingText += ".";
						tvLoginStatus.setText(loadingText);
					}
				});
			}

			@Override
			public void onUpdated(String item, boolean firstUpdate) {
			}
		});
		httpExchange.sendRequest("vehicles");
		// Assigned after sendRequest yet before any tick runs, because ticks are queued to the UI
		// thread, which stays in this click handler until it returns; the tick at 0 s then shows
		// this text plus one dot.
		loadingText = getResources().getString(R.string.login_in_progress);
		tvLoginStatus.setTextColor(Color.BLACK);
		tvLoginStatus.setText(loadingText);
	}
	
	private void switchLanguage(String lang) 
	{
		// If no entry matches, currentLanguage keeps its previous value, but the locale still
		// switches to lang.
		Iterator<Language> iter = languages.iterator();
		while (iter.hasNext())
		{
			Language language = iter.next();
			if (language.getLanguageCode().compareTo(lang) == 0)
			{ 
				currentLanguage = language;
				break;
			}
		}
	    Locale locale = new Locale(lang);
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    // Updates the application resources, so strings loaded afterwards, including the layout
	    // inflated in onCreate, use the new locale.
	    getApplicationContext().getResources().updateConfiguration(config, null);
	}
}
