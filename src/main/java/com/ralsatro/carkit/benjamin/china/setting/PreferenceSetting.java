/*
 * Builds a settings screen from the settings XML resource and reacts to taps on four keyed
 * entries. The SMS and email entries open their own on/off screens. The TTS speed entry installs a
 * change listener, and the TTS test entry calls TTS_Check at once. TTS_Check reads the chosen
 * speed string from the default shared preferences, stores a matching rate in the shared
 * DataClass.Tts_Speed_Setting, then puts a test phrase in DataClass.TTS_Data and creates a
 * TextToVoice in SPEECH mode.
 */
package com.ralsatro.carkit.benjamin.china.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.ralsatro.carkit.benjamin.china.DataClass;
import com.ralsatro.carkit.benjamin.china.R;
import com.ralsatro.carkit.benjamin.china.TextToVoice;

public class PreferenceSetting extends PreferenceActivity {

	Preference SmsPreference;
	Preference eMailPreference;
	// The preferences hold their listeners only weakly, so this field keeps the speed listener alive.
	SharedPreferences.OnSharedPreferenceChangeListener TTSSpeedListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		// Taps are matched by looking each key up again, not through these two fields.
		SmsPreference = findPreference(getString(R.string.MainSmsKey));
		eMailPreference = findPreference(getString(R.string.MainEmailKey));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// If a key is absent from the XML, findPreference gives null and equals(null) is false, so
		// that branch is skipped.
		if(preference.equals(findPreference(getString(R.string.MainSmsKey)))){
			startActivity(new Intent(this, PreferenceSMSOnOff.class));
		}else if(preference.equals(findPreference(getString(R.string.MainEmailKey)))){
			startActivity(new Intent(this, PreferenceMAILOnOff.class));
		}else if(preference.equals(findPreference(getString(R.string.MainTTSKey)))){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The listener fires on a change to any key in the default preferences, because the
			// changed key is not checked. The last tap's listener goes, so one change is tested once.
			prefs.unregisterOnSharedPreferenceChangeListener(TTSSpeedListener);
			prefs.registerOnSharedPreferenceChangeListener(TTSSpeedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences prefs, String strVal) {
					TTS_Check();
					Log.i("TEST", "MainTTSKey");
				}
			});
		}else if(preference.equals(findPreference(getString(R.string.MainTTSTestKey)))){
			Log.i("TEST", "MainTTSTestKey");
			TTS_Check();
		}
		// Super is called for every tap, so entries with their own intents or nested screens still
		// open.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	void TTS_Check(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An unset value falls back to normal. A value matching no branch leaves the previous rate
		// in place, but the test phrase still plays. For example, a stored TTS_SLOW gives 0.6.
		String Temp = prefs.getString(getString(R.string.MainTTSKey), getString(R.string.TTS_NORMAL));
		
		if(Temp.equals(getString(R.string.TTS_VERY_SLOW))){
			DataClass.Tts_Speed_Setting = 0.40000004F;
			Log.i("TEST", "TTS_VERY_SLOW");
		}else if(Temp.equals(getString(R.string.TTS_SLOW))){
			DataClass.Tts_Speed_Setting = 0.6F;
			Log.i("TEST", "TTS_SLOW");
		}else if(Temp.equals(getString(R.string.TTS_NORMAL))){
			DataClass.Tts_Speed_Setting = 0.8F;
			Log.i("TEST", "TTS_NORMAL");
		}else if(Temp.equals(getString(R.string.TTS_FAST))){
			DataClass.Tts_Speed_Setting = 1.0F;
			Log.i("TEST", "TTS_FAST");
		}else if(Temp.equals(getString(R.string.TTS_VERY_FAST))){
			DataClass.Tts_Speed_Setting = 1.1999999F;
			Log.i("TEST", "TTS_VERY_FAST");
		}
		
		String TTSTestMessage = "Voice Infomation Speed Test.";
		Toast.makeText(this, TTSTestMessage, Toast.LENGTH_SHORT).show();
		DataClass.TTS_Data = TTSTestMessage;
		new TextToVoice(getApplicationContext(), TextToVoice.SPEECH);
	}
}
