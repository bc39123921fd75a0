/*
 * Checks IMAP credentials held in the static DataClass fields on a background thread and reports
 * the result to the handler given at construction. It writes mail.imap settings into the
 * process-wide system properties, connects an imap store, then opens and closes INBOX read-only.
 * Which set of properties is written depends on which of two literal mode strings
 * DataClass.EMailSSL holds. The DataClass fields must be filled before start(), as
 * PreferenceIMAPSetting does just before starting it.
 */
package com.ralsatro.carkit.benjamin.china.setting;

import android.os.Handler;
import android.util.Log;

import com.ralsatro.carkit.benjamin.china.Auth;
import com.ralsatro.carkit.benjamin.china.DataClass;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Runs the IMAP login test off the UI thread and reports to the handler: EMAIL_OK on success,
 * EMAIL_ERROR on any exception.
 */
public class PreferenceIMAPCheck extends Thread {
	private Handler mHandler;
	/**
	 * Holds the JVM-wide System properties object itself, so every setProperty here is visible to
	 * other code in the process until the key is removed.
	 */
	private Properties props;

	public PreferenceIMAPCheck(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		super.run();
		try {
			// SSL 挂断
			if (DataClass.EMailSSL.equals("挂断")) {

				props = System.getProperties();
				props.setProperty("mail.imap.host", DataClass.EMailAddress);
				props.setProperty("mail.imap.port", DataClass.EMailPORT);
				props.setProperty("mail.imap.starttls.enable", "true");
				Auth auth = new Auth();
				Session session = Session.getDefaultInstance(props, auth);
				Store store = session.getStore("imap");
				store.connect(DataClass.EMailAddress, DataClass.EMailID,
						DataClass.EMailPW);

				Folder folder = store.getFolder("INBOX");
				// Opening INBOX after login makes the server answer a real folder request, and
				// read-only mode leaves the mailbox unchanged.
				folder.open(Folder.READ_ONLY);

				folder.close(false);
				store.close();
				props.remove("mail.imap.host");
				props.remove("mail.imap.port");
				props.remove("mail.imap.starttls.enable");

			}
			// SSL 连接
			if (DataClass.EMailSSL.equals("连接")) {

				props = System.getProperties();

				props.setProperty("mail.imap.port", DataClass.EMailPORT);

				props.setProperty("mail.imap.socketFactory.port",
						DataClass.EMailPORT);

				props.setProperty("mail.imap.host", DataClass.EMailAddress);

				props.setProperty("mail.imap.socketFactory.fallback", "false");
				props.setProperty("mail.imap.starttls.enable", "true");

				props.setProperty("mail.imap.socketFactory.fallback", "false");

				// Wraps the socket in TLS from the first byte, on the same port given by
				// mail.imap.port.
				props.setProperty("mail.imap.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				// Connect and read limits of 5000 milliseconds, so an unreachable host ends in an
				// exception and EMAIL_ERROR instead of leaving the thread blocked.
				props.setProperty("mail.imap.connectiontimeout", "5000");
				props.setProperty("mail.imap.timeout", "5000");
				Auth auth = new Auth();
				Session session = Session.getDefaultInstance(props, auth);
				Store store = session.getStore("imap");
				store.connect(DataClass.EMailAddress, DataClass.EMailID,
						DataClass.EMailPW);

				Folder folder = store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				folder.close(false);
				store.close();
				props.remove("mail.imap.port");
				props.remove("mail.imap.socketFactory.port");
				props.remove("mail.imap.host");
				props.remove("mail.imap.socketFactory.fallback");
				props.remove("mail.imap.port");
				props.remove("mail.imap.starttls.enable");
				props.remove("mail.imap.socketFactory.fallback");
				props.remove("mail.imap.port");
				props.remove("mail.imap.socketFactory.class");
				props.remove("mail.imap.connectiontimeout");
				props.remove("mail.imap.timeout");

			}
			// Reached only when no step above threw; an exception from connect or folder.open
			// jumps to the catch instead.
			mHandler.sendEmptyMessage(PreferenceSettingValue.EMAIL_OK);

		} catch (Exception e) {
			mHandler.sendEmptyMessage(PreferenceSettingValue.EMAIL_ERROR);

		} finally {
			// Every key set above goes, after a failure too, so none reaches a later session.
			System.getProperties().keySet().removeIf(key -> key.toString().startsWith("mail.imap."));
		}

	}

	public void destroy() {

	}

	public void LogShow(String string) {
		final String TAG = "PreferenceIMAPCheck";
		Log.i(TAG, string + "\n");

	}

}
