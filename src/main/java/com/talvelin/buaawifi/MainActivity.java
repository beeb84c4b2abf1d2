/*
 * Runs a login screen for a network gateway: the connect button validates the two fields, then
 * either logs in or forces a logout by POSTing username, password and drop=1 to a gateway URL on a
 * background task. On login it also hands the credentials and two status views to SrunService. The
 * reply decides the UI state: an all-digit reply counts as connected and locks the fields, and any
 * other reply shows a mapped error and unlocks them. The keep-password checkbox controls whether
 * credentials are persisted through StatusManager and restored on the next launch.
 */
package com.talvelin.buaawifi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvelin.buaawifi.data.StatusManager;
import com.talvelin.buaawifi.http.HttpUtil;
import com.talvelin.buaawifi.services.SrunService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {
	/**
	 * Base URL read from a system property, with a built-in fallback; the CGI paths are appended
	 * to it in NetworkTask.
	 */
	private static String hostAddrIP = System.getProperty("buaawifi.gateway", "http://203.0.113.131");

	/**
	 * Picks the button's action: false sends request code 0 (login) and true sends code 1
	 * (logout). Only onPostExecute changes it.
	 */
	private boolean connected = false;

	private EditText inputUsername, inputPassword;
	private Button connectButton;
	private CheckBox keepPassword;

	private SrunService srunService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		inputUsername = (EditText) findViewById(R.id.username);
		inputPassword = (EditText) findViewById(R.id.password);
		connectButton = (Button) findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkInput(true))
					return;
				// A fresh task is needed on every click because an AsyncTask instance can be
				// executed only once.
				NetworkTask doConnect = new NetworkTask();
				if (!connected) {
					// Saved before the request starts, so the stored credentials match what is
					// submitted.
					saveConfig();
					doConnect.execute(0);
					String username = inputUsername.getText().toString();
					String password = inputPassword.getText().toString();
					TextView label_status = (TextView) findViewById(R.id.label_status);
					LinearLayout status_box = (LinearLayout) findViewById(R.id.status_box);
					srunService.firstLogin(username, password, label_status,
							status_box);
				} else
					doConnect.execute(1);
			}
		});

		keepPassword = (CheckBox) findViewById(R.id.keep_password);
		keepPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (checkInput(false))
							saveConfig();
					}
				});
		configInput();

		// Created after the listeners are attached, but clicks only arrive once onCreate has
		// returned, so the service exists by then.
		srunService = new SrunService(this);
	}

	@Override
	public void onBackPressed() {
		// Back moves the task to the background instead of finishing the activity, keeping the
		// connection state.
		moveTaskToBack(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_login:
			srunService.login(inputUsername.getText().toString(),
					inputPassword.getText().toString());
			break;
		case R.id.action_info:
			TextView label_status = (TextView) findViewById(R.id.label_status);
			LinearLayout status_box = (LinearLayout) findViewById(R.id.status_box);
			srunService.info(label_status, status_box);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stops at the first empty field, username first. The checkbox listener passes false so
	 * toggling it never shows a toast.
	 */
	private boolean checkInput(boolean doToast) {
		if (inputUsername.length() == 0) {
			if (doToast)
				Toast.makeText(this, R.string.toast_username_empty,
						Toast.LENGTH_SHORT).show();
			return false;
		}
		if (inputPassword.length() == 0) {
			if (doToast)
				Toast.makeText(this, R.string.toast_password_empty,
						Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void configInput() {
		SharedPreferences pref = StatusManager.getPreferences(this);
		// Fields are filled only when "keep" was stored as true; otherwise they stay empty.
		if (pref.contains("keep") && pref.getBoolean("keep", false)) {
			keepPassword.setChecked(true);
			if (pref.contains("username"))
				inputUsername.setText(pref.getString("username", ""));
			if (pref.contains("password"))
				inputPassword.setText(pref.getString("password", ""));
		}
	}

	private void saveConfig() {
		SharedPreferences.Editor editor = StatusManager
				.getPreferencesEditor(this);
		if (keepPassword.isChecked()) {
			editor.putBoolean("keep", true);
			editor.putString("username", inputUsername.getText().toString());
			editor.putString("password", inputPassword.getText().toString());
			editor.commit();
		} else {
			// Unchecked clears the whole preference file, removing "keep" and both credentials
			// together.
			editor.clear();
			editor.commit();
		}
	}

	class NetworkTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			String username = inputUsername.getText().toString();
			String password = inputPassword.getText().toString();
			paramList.add(new BasicNameValuePair("username", username));
			paramList.add(new BasicNameValuePair("password", password));
			paramList.add(new BasicNameValuePair("drop", "1"));

			// Code 0 posts to do_login, code 1 to force_logout, and any other code returns
			// "unknown_error" without a request.
			return ((params[0] == 0) ? (HttpUtil.HttpPost(hostAddrIP
					+ "/cgi-bin/do_login", paramList))
					: ((params[0] == 1) ? (HttpUtil.HttpPost(hostAddrIP
							+ "/cgi-bin/force_logout", paramList))
							: ("unknown_error")));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply leaves the flag and the UI unchanged.
			if (result != null) {
				connected = true;
				// A reply succeeds only if every character is a digit. "123" stays connected,
				// while "logout_ok" fails at 'l' and resets the UI. An empty reply skips the loop
				// and counts as connected.
				for (int i = 0; i < result.length(); i++)
					if (result.charAt(i) > '9' || result.charAt(i) < '0') {
						connected = false;
						break;
					}
				if (connected) {
					Toast.makeText(MainActivity.this,
							R.string.toast_connect_success, Toast.LENGTH_SHORT)
							.show();
					connectButton.setText(R.string.button_disconnect);
					inputUsername.setEnabled(false);
					inputPassword.setEnabled(false);
				} else {
					Toast.makeText(MainActivity.this,
							StatusManager.getResponseError(result),
							Toast.LENGTH_LONG).show();
					connectButton.setText(R.string.button_connect);
					inputUsername.setEnabled(true);
					inputPassword.setEnabled(true);
					// Failure and logout both hide the status views filled by SrunService.
					findViewById(R.id.label_status).setVisibility(View.GONE);
					findViewById(R.id.status_box).setVisibility(View.GONE);
				}
			}
		}
	}

}
