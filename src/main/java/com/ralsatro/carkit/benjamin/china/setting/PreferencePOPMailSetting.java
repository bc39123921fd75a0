/*
 * Shows the POP settings page and runs a login test when its test entry is tapped. The saved POP
 * fields are copied from the default SharedPreferences into the static DataClass fields, checked
 * in order for empty values, and a new PreferencePOPMailCheck thread is started. mHandler turns
 * the thread's EMAIL_OK or EMAIL_ERROR message into a toast on the UI thread.
 */
package com.ralsatro.carkit.benjamin.china.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.Toast;

import com.ralsatro.carkit.benjamin.china.DataClass;
import com.ralsatro.carkit.benjamin.china.R;

public class PreferencePOPMailSetting extends PreferenceActivity {

	/**
	 * Points at the thread from the most recent test tap; the handler calls destroy() on it after
	 * each result.
	 */
	private PreferencePOPMailCheck mPreferencePOPMailCheck;

	/**
	 * Runs on the UI thread where the activity was built. PreferencePOPMailCheck sends EMAIL_OK
	 * for success and EMAIL_ERROR for failure.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PreferenceSettingValue.EMAIL_OK:
				Toast.makeText(getApplicationContext(),
						"Email Connection Complete", Toast.LENGTH_SHORT).show();
				mPreferencePOPMailCheck.destroy();
				break;
			case PreferenceSettingValue.EMAIL_ERROR:
				Toast.makeText(getApplicationContext(),
						"Email Connection Fail", Toast.LENGTH_SHORT).show();
				mPreferencePOPMailCheck.destroy();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.mailpopsetting);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = getString(R.string.PopMailLogInTestKey);
		if (preference.equals(findPreference(key))) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			DataClass.EMailID = prefs.getString(
					getString(R.string.PopMailIDKey), "");
			DataClass.EMailPW = prefs.getString(
					getString(R.string.PopMailPWKey), "");
			DataClass.EMailAddress = prefs.getString(
					getString(R.string.PopMailAddressKey), "");
			// A missing SSL choice falls back to the SSL_NONE string resource instead of the empty
			// string, so the empty check below catches an unset choice only if that resource is
			// empty.
			DataClass.EMailSSL = prefs.getString(
					getString(R.string.PopMailSSLKey),
					getString(R.string.SSL_NONE));

			DataClass.EMailPORT = prefs.getString(
					getString(R.string.PopMailPortKey), "");

			// Built anew on each tap because a Thread can be started only once; it is created even
			// when a check below stops the test, and is then never started.
			mPreferencePOPMailCheck = new PreferencePOPMailCheck(mHandler);

			// Only the first empty field, in this order, gets a toast.
			if (DataClass.EMailID.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail Address", Toast.LENGTH_SHORT)
						.show();
			} else if (DataClass.EMailPW.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail Password",
						Toast.LENGTH_SHORT).show();
			} else if (DataClass.EMailAddress.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail POP Address",
						Toast.LENGTH_SHORT).show();
			} else if (DataClass.EMailSSL.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail SSL", Toast.LENGTH_SHORT)
						.show();
			} else if (DataClass.EMailPORT.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail PORT", Toast.LENGTH_SHORT)
						.show();
			} else
				mPreferencePOPMailCheck.start();

		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
