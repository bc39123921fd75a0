/*
 * Provides the shared helpers for the Robolectric tests in this package: a local GreenMail server
 * with one account, ways to put mail in its inbox, and an editor for the default preferences. It
 * also simulates taps on preference rows and drives the paused main looper, either by a set time
 * or until a condition or the app's worker threads finish. KitSocket shadows every BluetoothSocket
 * the app creates, records each one, and lets a test refuse the connect, read what the app wrote,
 * or feed bytes back as the kit. Its static fields are shared by all tests, so callers must reset
 * them.
 */
package com.ralsatro.carkit.benjamin.china;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Test helpers: the user's taps, waiting for the app's worker threads, the kit and the mail server. */
final class Host {
	/**
	 * Bluetooth address that the tests store as the app's kit, under "RALSATRO"/"BT_Address".
	 */
	static final String KIT = "00:11:22:33:44:55";

	static {
		// The default SSL factory then trusts GreenMail's certificate.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
	}

	/** A local POP3, POP3S, IMAP and IMAPS server (ports 3110, 3995, 3143, 3993) with the user kit. */
	static GreenMailRule mailServer() {
		// The account logs in as "kit" with password "secret"; the tests use those same values for
		// the app's settings.
		return new GreenMailRule(ServerSetupTest.ALL).withConfiguration(new GreenMailConfiguration().withUser("kit@carkit.test", "kit", "secret"));
	}

	/**
	 * Delivers straight into the kit user's inbox without using SMTP. Subject and body never
	 * change, so the sender is the only thing a reading can differ by.
	 */
	static void deliver(GreenMailRule mail, String from) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setSubject("hi");
		m.setText("hi");
		mail.getUserManager().getUser("kit").deliver(m);
	}

	/**
	 * Returns an uncommitted editor, so every caller ends its chain with commit().
	 */
	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps the preference with this key, as its list row would. */
	static Preference click(PreferenceActivity a, int key) {
		PreferenceScreen screen = a.getPreferenceScreen();
		Preference p = a.findPreference(a.getString(key));
		// Finds the row whose adapter item is this exact Preference object and fires onItemClick
		// at that position, which runs the same path as a real tap.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == p)
				screen.onItemClick(null, null, i, 0);
		// Runs whatever the click posted, such as a started screen or a toast, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	static void idleFor(long ms) {
		// Advances the paused main looper's clock and runs every task due by then; with 0 it runs
		// only the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Allows at most 1000 rounds with a 20 ms sleep each, about 20 s of real time, before
		// failing. The looper is idled every round because the app's threads post their results to
		// it.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				// Idles once more so that messages posted just before the condition became true
				// are also handled.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Runs the main looper until the app's short-lived threads have ended and their messages are handled. */
	static void settle() throws InterruptedException {
		// Waits only for threads whose class is one of the app's own Thread subclasses; a plain
		// java.lang.Thread never matches. ConnectedThread is left out because it lives as long as
		// the link is open.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
				&& t.getClass().getName().startsWith("com.ralsatro.")
				&& !t.getClass().getName().endsWith("$ConnectedThread")));
	}

	/** The MK110C end of each SPP socket the app makes; refuses to connect while refuse is set. */
	@Implements(BluetoothSocket.class)
	public static class KitSocket extends ShadowBluetoothSocket {
		/**
		 * Every socket shadow in creation order; its size is the number of sockets the app made,
		 * which counts link attempts.
		 */
		static final List<KitSocket> made = new ArrayList<>();
		/**
		 * Static and sticky across tests, so setUp must clear it.
		 */
		static boolean refuse;

		public KitSocket() {
			// Robolectric builds one shadow for each BluetoothSocket the app creates, so this
			// records every socket.
			made.add(this);
		}

		@Override
		@Implementation
		protected void connect() throws IOException {
			// Throwing here is how the kit appears to refuse the link.
			if (refuse)
				throw new IOException("refused");
			super.connect();
		}

		static KitSocket last() {
			// Throws IndexOutOfBoundsException when no socket has been made yet.
			return made.get(made.size() - 1);
		}

		/** What the app has written to the kit so far. */
		byte[] written() throws IOException {
			// Reads everything available from the sink, so each call returns only the bytes
			// written since the previous call. It returns an empty array when nothing was written.
			byte[] b = new byte[getOutputStreamSink().available()];
			getOutputStreamSink().read(b);
			return b;
		}

		void send(int... frame) throws IOException {
			// OutputStream.write(int) keeps the low 8 bits, so a value such as 0xCD arrives as
			// that single byte.
			for (int b : frame)
				getInputStreamFeeder().write(b);
			// Flushes so the app's reader thread can see the whole frame.
			getInputStreamFeeder().flush();
		}
	}
}
