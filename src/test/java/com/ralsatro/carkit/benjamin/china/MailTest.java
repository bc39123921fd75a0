/*
 * Checks the mail side against the local GreenMail server. It covers the POP and IMAP log-in test
 * buttons on the settings screens and Mail's inbox count and sender reading over plain and SSL
 * ports. It also checks that the CarKit launcher and the BlueToothCommend service load the saved
 * preferences into DataClass. Mail reads its account from DataClass statics, so account() sets
 * those directly, while the screens and loaders work from SharedPreferences. The DataClass value
 * "挂断" goes with the plain ports 3110 and 3143, and "连接" with the SSL ports 3995 and 3993.
 */
package com.ralsatro.carkit.benjamin.china;

import static com.ralsatro.carkit.benjamin.china.Host.click;
import static com.ralsatro.carkit.benjamin.china.Host.prefs;
import static com.ralsatro.carkit.benjamin.china.Host.str;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceActivity;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.ralsatro.carkit.benjamin.china.setting.PreferenceIMAPSetting;
import com.ralsatro.carkit.benjamin.china.setting.PreferencePOPMailSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
	@Rule
	public final GreenMailRule mail = Host.mailServer();

	/**
	 * Sets the statics Mail reads, without going through preferences. pop chooses POP, otherwise
	 * IMAP.
	 */
	static void account(boolean pop, String ssl, int port, String password) {
		DataClass.EmailPOP_Enable = pop;
		DataClass.EmailIMAP_Enable = !pop;
		DataClass.EMailSSL = ssl;
		DataClass.EMailPORT = String.valueOf(port);
		DataClass.EMailAddress = "localhost";
		DataClass.EMailID = "kit";
		DataClass.EMailPW = password;
	}

	/** Taps the log-in test and returns the toast it leads to. */
	private static String logIn(PreferenceActivity screen, int key) throws InterruptedException {
		// Clears earlier toasts so a missing toast cannot pass as an old one.
		ShadowToast.reset();
		click(screen, key);
		// The log-in check runs on an app thread that posts its toast, so the test waits for that
		// thread and its message.
		Host.settle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void popLogInTestPromptsForAnEmptyFieldAndChecksTheAccount() throws Exception {
		PreferencePOPMailSetting pop = Robolectric.setupActivity(PreferencePOPMailSetting.class);
		prefs().putString(str(R.string.PopMailIDKey), "kit").putString(str(R.string.PopMailAddressKey), "localhost").commit();
		// With ID and server set but no password, the button asks for the password instead of
		// trying to connect.
		assertEquals("Please Setting Your eMail Password", logIn(pop, R.string.PopMailLogInTestKey));

		prefs().putString(str(R.string.PopMailPWKey), "secret").putString(str(R.string.PopMailPortKey), "3110").commit();
		assertEquals("Email Connection Complete", logIn(pop, R.string.PopMailLogInTestKey));
		// SSL on 3995 succeeds, a wrong password then fails, and SSL on the plain port 3110 fails
		// too.
		prefs().putString(str(R.string.PopMailSSLKey), str(R.string.SSL_SSL)).putString(str(R.string.PopMailPortKey), "3995").commit();
		assertEquals("Email Connection Complete", logIn(pop, R.string.PopMailLogInTestKey));
		prefs().putString(str(R.string.PopMailPWKey), "wrong").commit();
		assertEquals("Email Connection Fail", logIn(pop, R.string.PopMailLogInTestKey));
		// SSL against a server without it fails, with no plain retry, and leaves nothing for the next test.
		prefs().putString(str(R.string.PopMailPWKey), "secret").putString(str(R.string.PopMailPortKey), "3110").commit();
		assertEquals("Email Connection Fail", logIn(pop, R.string.PopMailLogInTestKey));
		prefs().putString(str(R.string.PopMailSSLKey), str(R.string.SSL_NONE)).commit();
		assertEquals("Email Connection Complete", logIn(pop, R.string.PopMailLogInTestKey));
	}

	@Test
	public void imapLogInTestPromptsForAnEmptyFieldAndChecksTheAccount() throws Exception {
		PreferenceIMAPSetting imap = Robolectric.setupActivity(PreferenceIMAPSetting.class);
		prefs().putString(str(R.string.IMAPMailIDKey), "kit").putString(str(R.string.IMAPMailPWKey), "secret")
				.putString(str(R.string.IMAPMailAddressKey), "localhost").putString(str(R.string.IMAPMailPortKey), "3143").commit();
		// With every field filled except SSL, IMAP asks for the SSL setting.
		assertEquals("Please Setting Your eMail SSL", logIn(imap, R.string.IMAPMailLogInTestKey));

		prefs().putString(str(R.string.IMAPMailSSLKey), str(R.string.SSL_NONE)).commit();
		assertEquals("Email Connection Complete", logIn(imap, R.string.IMAPMailLogInTestKey));
		// IMAP follows the same sequence as POP: SSL on 3993 works, a wrong password fails, SSL on
		// plain 3143 fails, and plain 3143 works again.
		prefs().putString(str(R.string.IMAPMailSSLKey), str(R.string.SSL_SSL)).putString(str(R.string.IMAPMailPortKey), "3993").commit();
		assertEquals("Email Connection Complete", logIn(imap, R.string.IMAPMailLogInTestKey));
		prefs().putString(str(R.string.IMAPMailPWKey), "wrong").commit();
		assertEquals("Email Connection Fail", logIn(imap, R.string.IMAPMailLogInTestKey));
		prefs().putString(str(R.string.IMAPMailPWKey), "secret").putString(str(R.string.IMAPMailPortKey), "3143").commit();
		assertEquals("Email Connection Fail", logIn(imap, R.string.IMAPMailLogInTestKey));
		prefs().putString(str(R.string.IMAPMailSSLKey), str(R.string.SSL_NONE)).commit();
		assertEquals("Email Connection Complete", logIn(imap, R.string.IMAPMailLogInTestKey));
	}

	@Test
	public void mailCountsTheInboxOverEachServerKind() throws Exception {
		Host.deliver(mail, "a@carkit.test");
		Host.deliver(mail, "b@carkit.test");
		// Each row gives pop, the SSL value and the port. All four server kinds must count the
		// same two messages.
		Object[][] servers = { { true, "挂断", 3110 }, { true, "连接", 3995 }, { false, "挂断", 3143 }, { false, "连接", 3993 } };
		for (Object[] server : servers) {
			account((Boolean) server[0], (String) server[1], (Integer) server[2], "secret");
			Mail m = new Mail(RuntimeEnvironment.getApplication());
			m.Init();
			assertEquals(2, m.getMailCount());
			m.Close();
		}
		// A wrong password, or SSL on the plain port, gives 255. The last row is a working
		// account, showing that the next count after a failure is 2 again.
		Object[][] failures = { { "挂断", "wrong", 255 }, { "连接", "secret", 255 }, { "挂断", "secret", 2 } };
		for (Object[] failure : failures) {
			account(true, (String) failure[0], 3110, (String) failure[1]);
			Mail m = new Mail(RuntimeEnvironment.getApplication());
			m.Init();
			assertEquals(failure[2], m.getMailCount());
			m.Close();
		}
	}

	@Test
	public void readSpellsTheNewestSenderByReadMode() throws Exception {
		Host.deliver(mail, "old@carkit.test");
		Host.deliver(mail, "jo@x.cn");
		account(true, "挂断", 3110, "secret");
		DataClass.eMailReadSetting = 1;
		new Mail(RuntimeEnvironment.getApplication()).Read(1);
		assertEquals("j , o ,   , , ,   , ", DataClass.TTS_Data);

		account(false, "连接", 3993, "secret");
		DataClass.eMailReadSetting = 2;
		new Mail(RuntimeEnvironment.getApplication()).Read(1);
		assertEquals("j , o , @ , x , . , c , n ,   , , ,   , ", DataClass.TTS_Data);

		// SSL against a server without it reads nothing, and the next read is not spoilt.
		account(true, "连接", 3110, "secret");
		new Mail(RuntimeEnvironment.getApplication()).Read(1);
		// The failing read leaves TTS_Data empty instead of keeping the previous sender.
		assertEquals("", DataClass.TTS_Data);
		account(true, "挂断", 3110, "secret");
		new Mail(RuntimeEnvironment.getApplication()).Read(1);
		assertEquals("j , o , @ , x , . , c , n ,   , , ,   , ", DataClass.TTS_Data);
	}

	/**
	 * Writes the account keys by their literal text, such as "PopMailIDKey", so it matches only
	 * while each key's string value is that text.
	 */
	private static void saveSettings(String prefix, String minutes, int readMode) {
		boolean pop = prefix.equals("Pop");
		prefs().clear().putBoolean(str(R.string.SMSOnKey), true).putBoolean(str(R.string.eMAILOnKey), true)
				.putBoolean(str(pop ? R.string.SubMailPOPSelectKey : R.string.SubMailIMAPSelectKey), true)
				.putString(prefix + "MailIDKey", "kit").putString(prefix + "MailPWKey", "secret")
				.putString(prefix + "MailAddressKey", "localhost").putString(prefix + "MailPortKey", pop ? "3995" : "3993")
				.putString(prefix + "MailSSLKey", str(R.string.SSL_SSL)).putString(prefix + "MailMinKey", minutes)
				.putString(pop ? str(R.string.POPMailRead) : str(R.string.IMAPMailRead), str(readMode))
				.putString(str(R.string.MainTTSKey), str(R.string.TTS_FAST)).commit();
		// The launcher and the service also load the kit address from "RALSATRO".
		RuntimeEnvironment.getApplication().getSharedPreferences("RALSATRO", 0).edit().putString("BT_Address", Host.KIT).commit();
		// Sets every field to a value unlike the one expected, so assertLoaded can pass only if
		// the settings were actually loaded.
		DataClass.Sms_Enable = DataClass.Email_Enable = false;
		DataClass.Email_Min = DataClass.eMailReadSetting = 0;
		DataClass.EMailID = DataClass.EMailSSL = DataClass.BT_Address = "";
		DataClass.Tts_Speed_Setting = 0.8f;
	}

	private static void assertLoaded(boolean pop, int minutes, int readMode) {
		assertEquals(true, DataClass.Sms_Enable);
		assertEquals(true, DataClass.Email_Enable);
		assertEquals(pop, DataClass.EmailPOP_Enable);
		// The SSL_SSL choice loads as the DataClass value "连接".
		assertEquals("kit/secret@localhost:" + (pop ? "3995" : "3993") + " 连接",
				DataClass.EMailID + "/" + DataClass.EMailPW + "@" + DataClass.EMailAddress + ":" + DataClass.EMailPORT + " " + DataClass.EMailSSL);
		// The minutes text such as "10分" loads as the number 10.
		assertEquals(minutes, DataClass.Email_Min);
		assertEquals(readMode, DataClass.eMailReadSetting);
		// TTS_FAST loads as speed 1.0, replacing the 0.8 set by saveSettings.
		assertEquals(1.0f, DataClass.Tts_Speed_Setting, 0f);
		assertEquals(Host.KIT, DataClass.BT_Address);
	}

	@Test
	public void launcherLoadsTheSettingsOnResume() {
		saveSettings("Pop", "10分", R.string.READ_EMAIL_ADDRESS);
		// setupActivity runs through onResume, which is where the launcher loads the settings.
		Robolectric.setupActivity(CarKit.class);
		assertLoaded(true, 10, 2);
		saveSettings("IMAP", "5分", R.string.READ_EMAIL_ID);
		Robolectric.setupActivity(CarKit.class);
		assertLoaded(false, 5, 1);
	}

	@Test
	public void serviceLoadsTheSettingsOnStart() {
		saveSettings("Pop", "15分", R.string.READ_EMAIL_ID);
		// create() alone loads the settings; destroy() right away stops the service before its
		// link opens.
		Robolectric.buildService(BlueToothCommend.class).create().destroy();
		assertLoaded(true, 15, 1);
		saveSettings("IMAP", "1分", R.string.READ_EMAIL_ID);
		Robolectric.buildService(BlueToothCommend.class).create().destroy();
		assertLoaded(false, 1, 1);
	}
}
