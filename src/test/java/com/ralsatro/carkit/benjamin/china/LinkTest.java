/*
 * Drives the Bluetooth side of the app end to end. It sends A2DP, headset and SPP broadcasts to
 * the receivers and starts the BlueToothCommend service, which opens its link five seconds after
 * starting. It then checks what the app writes to the shadowed kit socket, what it broadcasts, and
 * what it speaks. Mail checks go through the GreenMail rule, and speech through ShadowTextToSpeech
 * and the TextToVoice.mTts engine. setUp resets the DataClass and KitSocket statics so each test
 * starts without a service, link or pending speech.
 */
package com.ralsatro.carkit.benjamin.china;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.ralsatro.carkit.benjamin.china.Host.KitSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/**
 * The KitSocket shadow replaces every BluetoothSocket the app makes during these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KitSocket.class)
public class LinkTest {
	/**
	 * Older A2DP sink-state action; the receiver treats it like the newer connection-state action.
	 */
	static final String A2DP_OLD = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";
	/**
	 * Action whose "SPP" extra carries a link outcome. The app broadcasts it, and spp() sends it
	 * to the receiver.
	 */
	static final String SPP = "android.bluetooth.spp.action.STATE_CHAGNED";
	/**
	 * "SPP" extra value that reports a failed link.
	 */
	static final String FAIL = "android.bluetooth.spp.action.STATE_CHANGED_FAIL";

	@Rule
	public final GreenMailRule mail = Host.mailServer();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tearDown can destroy it; it stays null when a test never starts the service or has
	 * already destroyed it.
	 */
	private ServiceController<BlueToothCommend> service;

	@Before
	public void setUp() {
		KitSocket.made.clear();
		KitSocket.refuse = false;
		// DataClass fields are static and outlive a single test, so the flags, and the pending
		// text at 200, are reset every time.
		DataClass.SERVICE_START_FLAG = DataClass.a2dpIsConnect = DataClass.SMS_READ_FLAG = false;
		DataClass.TTS_Data = "";
		// Without US English available, TextToVoice speaks nothing, as the last test shows.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// The adapter must be on for the app to create a socket; one test switches it off later.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The stored address is the device the service links to.
		app.getSharedPreferences("RALSATRO", 0).edit().putString("BT_Address", Host.KIT).commit();
	}

	@After
	public void tearDown() {
		// Destroying the service ends its link and threads before the next test starts.
		if (service != null)
			service.destroy();
	}

	/**
	 * A null name stands for a device that reports no name.
	 */
	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	private void broadcast(String action, BluetoothDevice d, String extra, int value, String extra2, int value2) {
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(extra, value).putExtra(extra2, value2));
		// Delivers the broadcast to the registered receivers before returning.
		Host.idleFor(0);
	}

	private void spp(String outcome) {
		app.sendBroadcast(new Intent(SPP).putExtra("SPP", outcome));
		Host.idleFor(0);
	}

	/**
	 * The service opens its link 5000 ms after create, so the clock is advanced that far. settle()
	 * then lets the connect thread finish, and the newest socket is returned. If made is empty,
	 * last() throws.
	 */
	private KitSocket link() throws InterruptedException {
		service = Robolectric.buildService(BlueToothCommend.class).create();
		Host.idleFor(5000);
		Host.settle();
		return KitSocket.last();
	}

	private void mailSettings() throws Exception {
		// Sets up POP on localhost:3110 without SSL, polling at the "1分" interval and reading by
		// ID. The account matches Host.mailServer().
		Host.prefs().putBoolean(Host.str(R.string.eMAILOnKey), true).putBoolean(Host.str(R.string.SubMailPOPSelectKey), true)
				.putString(Host.str(R.string.PopMailIDKey), "kit").putString(Host.str(R.string.PopMailPWKey), "secret")
				.putString(Host.str(R.string.PopMailAddressKey), "localhost").putString(Host.str(R.string.PopMailPortKey), "3110")
				.putString(Host.str(R.string.PopMailSSLKey), Host.str(R.string.SSL_NONE)).putString(Host.str(R.string.PopMailMinKey), "1分")
				.putString(Host.str(R.string.POPMailRead), Host.str(R.string.READ_EMAIL_ID)).commit();
		// Leaves one message in the inbox so it is not empty when the service first checks it.
		Host.deliver(mail, "old@carkit.test");
	}

	@Test
	public void a2dpConnectOfTheKitStartsTheService() {
		app.getSharedPreferences("RALSATRO", 0).edit().clear().commit();
		// Connects from a device named "Phone" and from one with no name start nothing, even after
		// 1000 ms.
		broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device("00:11:22:33:44:66", "Phone"),
				BluetoothProfile.EXTRA_PREVIOUS_STATE, 0, BluetoothProfile.EXTRA_STATE, 2);
		broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device("00:11:22:33:44:77", null),
				BluetoothProfile.EXTRA_PREVIOUS_STATE, 0, BluetoothProfile.EXTRA_STATE, 2);
		Host.idleFor(1000);
		assertNull(shadowOf(app).getNextStartedService());

		AudioManager audio = app.getSystemService(AudioManager.class);
		// Music volume starts at 0 so the test can see the kit's connect raise it to the maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		broadcast(A2DP_OLD, device(Host.KIT, "MK110C"),
				"android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE", 0, "android.bluetooth.a2dp.extra.SINK_STATE", 2);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(Host.KIT, app.getSharedPreferences("RALSATRO", 0).getString("BT_Address", ""));
		// The start is delayed by exactly 500 ms: nothing at 499 ms, and the service at 500 ms.
		Host.idleFor(499);
		assertNull(shadowOf(app).getNextStartedService());
		Host.idleFor(1);
		assertEquals(BlueToothCommend.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The newer action going from previous state 1 (connecting) to 2 (connected) also starts
		// the service after 500 ms.
		broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device(Host.KIT, "MK110C"),
				BluetoothProfile.EXTRA_PREVIOUS_STATE, 1, BluetoothProfile.EXTRA_STATE, 2);
		Host.idleFor(500);
		assertEquals(BlueToothCommend.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void disconnectsOfTheKitStopTheService() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		// Lists the service as running in the shadow ActivityManager before any stop is sent.
		running.service = new ComponentName(app, BlueToothCommend.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
		BluetoothDevice kit = device(Host.KIT, "MK110C");

		// Connects and disconnects from other devices stop nothing and leave a2dpIsConnect false.
		broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device("00:11:22:33:44:66", "Phone"),
				BluetoothProfile.EXTRA_PREVIOUS_STATE, 0, BluetoothProfile.EXTRA_STATE, 2);
		broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device("00:11:22:33:44:77", null),
				BluetoothProfile.EXTRA_PREVIOUS_STATE, 2, BluetoothProfile.EXTRA_STATE, 0);
		broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device("00:11:22:33:44:66", "Phone"),
				BluetoothProfile.EXTRA_PREVIOUS_STATE, 2, BluetoothProfile.EXTRA_STATE, 0);
		assertNull(shadowOf(app).getNextStoppedService());
		assertFalse(DataClass.a2dpIsConnect);
		// Each getNextStoppedService call consumes one entry. The kit's A2DP disconnect, its
		// headset state 0, and an SPP disconnect each stop the service once.
		broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, kit,
				BluetoothProfile.EXTRA_PREVIOUS_STATE, 2, BluetoothProfile.EXTRA_STATE, 0);
		assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
		broadcast("android.bluetooth.headset.action.STATE_CHANGED", kit, "android.bluetooth.headset.extra.STATE", 0, "none", 0);
		assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
		spp("android.bluetooth.spp.action.SPP_CONNECTION_DISCONNECT");
		assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
		// A failed link does not stop the service; the null proves that no stop entry was added.
		spp("android.bluetooth.spp.action.STATE_CHANGED_FAIL");
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void serviceOpensTheLinkFiveSecondsAfterItStarts() throws Exception {
		service = Robolectric.buildService(BlueToothCommend.class).create();
		// At 4999 ms no socket exists yet; at 5000 ms exactly one is made and the link succeeds.
		Host.idleFor(4999);
		assertTrue(KitSocket.made.isEmpty());
		Host.idleFor(1);
		Host.settle();
		assertEquals(1, KitSocket.made.size());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
				i -> "android.bluetooth.spp.action.STATE_CONNECTION_SUCCESS".equals(i.getStringExtra("SPP"))));
		// A successful link also brings up the CarKit screen.
		assertEquals(CarKit.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Stopping the service ends the link's reader without a failure being reported.
		service.destroy();
		service = null;
		// Waits only for the reader thread, since the FAIL check at 313 is meaningful only after
		// that thread has ended.
		Host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$ConnectedThread")));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> FAIL.equals(i.getStringExtra("SPP"))));
	}

	@Test
	public void failedLinkIsRetriedFourTimesOnlyWhileA2dpIsConnected() throws Exception {
		// Every connect now throws, so every link attempt fails.
		KitSocket.refuse = true;
		link();
		// With a2dpIsConnect false, a failed link is not retried: after 10 s more there is still
		// one socket.
		Host.idleFor(10000);
		Host.settle();
		assertEquals(1, KitSocket.made.size());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> FAIL.equals(i.getStringExtra("SPP"))));
		service.destroy();
		Host.settle();

		KitSocket.made.clear();
		// With A2DP marked connected, one failed link is followed by four retries at 5 s spacing.
		// Six more 5 s rounds still show 1 + 4 = 5 sockets, so there is no fifth retry.
		DataClass.a2dpIsConnect = true;
		link();
		for (int i = 0; i < 6; i++) {
			Host.idleFor(5000);
			Host.settle();
		}
		assertEquals(5, KitSocket.made.size());
		service.destroy();
		Host.settle();

		// With Bluetooth off no socket can be made, and that too is a failed link.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Clears the earlier FAIL broadcasts so that only this attempt can satisfy the check at
		// 342. made still holds the earlier sockets, so link() returns an old one instead of
		// throwing.
		shadowOf(app).clearBroadcastIntents();
		link();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> FAIL.equals(i.getStringExtra("SPP"))));
	}

	@Test
	public void smsTellsTheKitFiveSecondsLater() throws Exception {
		// With SMS off, the SMS broadcast leads to nothing; the only recorded intent is the test's
		// own broadcast.
		DataClass.Sms_Enable = false;
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		Host.idleFor(0);
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());

		// The service reads this key when it starts, so it must be set before link().
		Host.prefs().putBoolean(Host.str(R.string.SMSOnKey), true).commit();
		KitSocket kit = link();
		app.sendBroadcast(sms);
		Host.idleFor(4999);
		// The app forwards its own SMS action at once, but the kit gets nothing until 5000 ms have
		// passed.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.BroadcastReceiver.SMS.ACTION".equals(i.getAction())));
		assertEquals(0, kit.written().length);
		Host.idleFor(1);
		// The SMS notice the kit receives is the three-byte frame cd 01 01.
		assertArrayEquals(new byte[] { (byte) 0xcd, 0x01, 0x01 }, kit.written());
	}

	@Test
	public void newMailTellsTheKitAndSpeaksTheSender() throws Exception {
		mailSettings();
		KitSocket kit = link();
		// Lets the service's first mail check run against the single old message, so the message
		// delivered next counts as new.
		Host.idleFor(1);
		Host.settle();
		Host.deliver(mail, "jo@x.cn");
		// Nothing is written during the 59000 ms after delivery; the frame cd 01 02 appears only
		// once the "1分" interval has fully passed.
		Host.idleFor(59000);
		Host.settle();
		Host.idleFor(1);
		assertEquals(0, kit.written().length);

		Host.idleFor(1000);
		Host.settle();
		Host.idleFor(1);
		assertArrayEquals(new byte[] { (byte) 0xcd, 0x01, 0x02 }, kit.written());
		// Speech starts 3000 ms after the notice. onInit then makes the engine speak the queued
		// text: five " , " pauses, then the sender's ID spelled one character at a time.
		Host.idleFor(3000);
		shadowOf(TextToVoice.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(" , , , , , j , o ,   , , ,   , ", shadowOf(TextToVoice.mTts).getLastSpokenText());
	}

	@Test
	public void kitFrameAsksForTheNewestSenderAndABadFrameIsRefused() throws Exception {
		mailSettings();
		Host.deliver(mail, "jo@x.cn");
		// A phone without a mobile radio, on Wi-Fi.
		ShadowConnectivityManager net = shadowOf(app.getSystemService(ConnectivityManager.class));
		// Without mobile network info, a connected Wi-Fi network is enough for the kit's request
		// to be answered.
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		KitSocket kit = link();
		Host.idleFor(1);
		Host.settle();

		// This frame and the one at 400 differ only in the fifth byte. With 0x03 the app logs
		// "DEFAULT\n" and reads nothing; with 0x02 it reads the newest sender into TTS_Data.
		kit.send(0x01, 0xCD, 0xFF, 0xCD, 0x03, 0x30, 0x02);
		// Waits on the log because the frame is handled on the link's reader thread, not on the
		// main looper.
		Host.await(() -> ShadowLog.getLogsForTag("BlueToothCommend").stream().anyMatch(l -> l.msg.equals("DEFAULT\n")));
		assertEquals("", DataClass.TTS_Data);
		kit.send(0x01, 0xCD, 0xFF, 0xCD, 0x02, 0x30, 0x02);
		Host.await(() -> !DataClass.TTS_Data.isEmpty());
		assertEquals("j , o ,   , , ,   , ", DataClass.TTS_Data);
	}

	@Test
	public void textToVoiceSpeaksOnTheMusicStreamAtTheSetSpeedThenClears() {
		DataClass.TTS_Data = "k , i , t , ";
		// The speed setting is scaled by 100 into the engine's rate: 0.6 gives 60.
		DataClass.Tts_Speed_Setting = 0.6f;
		new TextToVoice(app, TextToVoice.SPEECH);
		shadowOf(TextToVoice.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(" , , , , , k , i , t , ", shadowOf(TextToVoice.mTts).getLastSpokenText());
		assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		assertEquals(60, ((Bundle) ReflectionHelpers.getField(TextToVoice.mTts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		// The text is cleared once it has been spoken.
		assertEquals("", DataClass.TTS_Data);

		// An engine without US English speaks nothing and keeps the text.
		ShadowTextToSpeech.reset();
		DataClass.TTS_Data = "k , ";
		new TextToVoice(app, TextToVoice.SPEECH);
		shadowOf(TextToVoice.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertNull(shadowOf(TextToVoice.mTts).getLastSpokenText());
		assertEquals("k , ", DataClass.TTS_Data);
	}
}
