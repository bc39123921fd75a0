/*
 * Walks through the app's screens with Robolectric. The launcher first asks to enable Bluetooth,
 * then checks speech data and offers to install it, and its button opens the preference screens.
 * Those screens open their sub-screens, speak a test message, set the speech rate, and disable the
 * opposite choice of each on/off pair. Taps go through Host.click, and started screens are read
 * from each activity's queue in order. Speech is checked on the static TextToVoice.mTts engine
 * after its onInit is fired by hand.
 */
package com.ralsatro.carkit.benjamin.china;

import static com.ralsatro.carkit.benjamin.china.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;

import com.ralsatro.carkit.benjamin.china.setting.PreferenceFirstScreen;
import com.ralsatro.carkit.benjamin.china.setting.PreferenceIMAPSetting;
import com.ralsatro.carkit.benjamin.china.setting.PreferenceMAILOnOff;
import com.ralsatro.carkit.benjamin.china.setting.PreferenceMailPOPIMAP;
import com.ralsatro.carkit.benjamin.china.setting.PreferencePOPMailSetting;
import com.ralsatro.carkit.benjamin.china.setting.PreferenceSMSOnOff;
import com.ralsatro.carkit.benjamin.china.setting.PreferenceSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.Reference;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * US English must be available for anything to be spoken. BT_Address is cleared so the pause
	 * check sees only its own value.
	 */
	@Before
	public void setUp() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		DataClass.BT_Address = "";
	}

	private static void assertOpened(Activity from, Class<?> screen) {
		// Consumes the next started activity, so the order of calls must follow the order in which
		// the screen started them.
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	/** The engine finishes starting; returns what was spoken. */
	private static String spoken() {
		// Nothing is spoken until the engine reports that it has started.
		shadowOf(TextToVoice.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(TextToVoice.mTts).getLastSpokenText();
	}

	@Test
	public void launcherChecksSpeechDataAndBluetooth() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Takes the launcher activity from the manifest instead of naming a class.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		ShadowActivity carKit = shadowOf(controller.get());

		// The Bluetooth enable request comes first, then the speech-data check.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, carKit.getNextStartedActivity().getAction());
		Intent check = carKit.getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());

		// A failed check shows a dialog; its positive button starts the data install.
		carKit.receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
		download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleFor(0);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, carKit.getNextStartedActivity().getAction());
	}

	@Test
	public void launcherPassingCheckShowsNothingAndButtonOpensSettings() {
		ActivityController<CarKit> controller = Robolectric.buildActivity(CarKit.class).setup();
		CarKit carKit = controller.get();
		// Discards the Bluetooth request so that the next entry is the speech-data check.
		shadowOf(carKit).getNextStartedActivity();
		Intent check = shadowOf(carKit).getNextStartedActivity();
		shadowOf(carKit).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals(null, ShadowDialog.getLatestDialog());

		shadowOf(carKit).clearNextStartedActivities();
		carKit.findViewById(R.id.button_image).performClick();
		assertOpened(carKit, PreferenceFirstScreen.class);

		// Pausing the launcher saves DataClass.BT_Address under "RALSATRO"/"BT_Address".
		DataClass.BT_Address = Host.KIT;
		controller.pause();
		assertEquals(Host.KIT, app.getSharedPreferences("RALSATRO", 0).getString("BT_Address", ""));
	}

	@Test
	public void settingScreensOpenTheirSubScreens() {
		PreferenceFirstScreen first = Robolectric.setupActivity(PreferenceFirstScreen.class);
		click(first, R.string.first_screen);
		assertOpened(first, PreferenceSetting.class);

		PreferenceSetting setting = Robolectric.setupActivity(PreferenceSetting.class);
		click(setting, R.string.MainSmsKey);
		assertOpened(setting, PreferenceSMSOnOff.class);
		click(setting, R.string.MainEmailKey);
		assertOpened(setting, PreferenceMAILOnOff.class);
	}

	@Test
	public void speechTestSpeaksTheTestMessage() {
		PreferenceSetting setting = Robolectric.setupActivity(PreferenceSetting.class);
		click(setting, R.string.MainTTSTestKey);
		assertEquals("Voice Infomation Speed Test.", ShadowToast.getTextOfLatestToast());
		// The toast shows the message as is, while the spoken text begins with five " , " pauses.
		assertEquals(" , , , , , Voice Infomation Speed Test.", spoken());
	}

	@Test
	public void choosingASpeedSpeaksAtThatRate() {
		PreferenceSetting setting = Robolectric.setupActivity(PreferenceSetting.class);
		click(setting, R.string.MainTTSKey);
		// Holds the listener created by the first opening of the list, so it cannot be collected
		// before the count at 731. A second listener left registered would therefore show up as a
		// second toast.
		Object firstTap = ReflectionHelpers.getField(setting, "TTSSpeedListener");
		ListPreference speed = (ListPreference) click(setting, R.string.MainTTSKey);
		// The gc runs after the second opening, so the listener that hears the choice must be
		// strongly held by the screen.
		System.gc(); // the choice must still be heard after a collection
		ShadowToast.reset();
		speed.setValue(setting.getString(R.string.TTS_VERY_FAST));
		assertEquals(1, ShadowToast.shownToastCount()); // one test, however often the list was opened
		Reference.reachabilityFence(firstTap);
		spoken();
		Bundle params = ReflectionHelpers.getField(TextToVoice.mTts, "mParams");
		// TTS_VERY_FAST gives engine rate 119, and TTS_SLOW gives 60.
		assertEquals(119, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

		speed.setValue(setting.getString(R.string.TTS_SLOW));
		spoken();
		params = ReflectionHelpers.getField(TextToVoice.mTts, "mParams");
		assertEquals(60, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
	}

	private static void assertExclusive(PreferenceActivity screen, int on, int off) {
		// Checking one choice disables the other, unchecking it enables the other again, and
		// checking the other then disables the first. The pair ends with the second choice
		// checked.
		click(screen, on);
		assertFalse(screen.findPreference(screen.getString(off)).isEnabled());
		click(screen, on);
		assertTrue(screen.findPreference(screen.getString(off)).isEnabled());
		click(screen, off);
		assertFalse(screen.findPreference(screen.getString(on)).isEnabled());
	}

	@Test
	public void smsOnAndOffExcludeEachOther() {
		assertExclusive(Robolectric.setupActivity(PreferenceSMSOnOff.class), R.string.SMSOnKey, R.string.SMSOffKey);
		// Reopened, the screen keeps On locked while Off is checked.
		PreferenceSMSOnOff again = Robolectric.setupActivity(PreferenceSMSOnOff.class);
		// A new screen sets the enabled state from the saved values, not only from taps.
		assertFalse(again.findPreference(again.getString(R.string.SMSOnKey)).isEnabled());
	}

	@Test
	public void mailOnOpensTheServerChoice() {
		PreferenceMAILOnOff mail = Robolectric.setupActivity(PreferenceMAILOnOff.class);
		assertExclusive(mail, R.string.eMAILOnKey, R.string.eMAILOffKey);
		// The first tap on Mail On, inside assertExclusive, also opens the POP/IMAP choice.
		assertOpened(mail, PreferenceMailPOPIMAP.class);
	}

	@Test
	public void popAndImapExcludeEachOtherAndOpenTheirSettings() {
		PreferenceMailPOPIMAP choice = Robolectric.setupActivity(PreferenceMailPOPIMAP.class);
		// Checking POP disables IMAP and opens the POP settings. Unchecking POP and checking IMAP
		// disables POP and opens the IMAP settings.
		click(choice, R.string.SubMailPOPSelectKey);
		assertFalse(choice.findPreference(choice.getString(R.string.SubMailIMAPSelectKey)).isEnabled());
		assertOpened(choice, PreferencePOPMailSetting.class);
		click(choice, R.string.SubMailPOPSelectKey);
		click(choice, R.string.SubMailIMAPSelectKey);
		assertFalse(choice.findPreference(choice.getString(R.string.SubMailPOPSelectKey)).isEnabled());
		assertOpened(choice, PreferenceIMAPSetting.class);
	}
}
