/*
 * Tests POP3 credentials held in the static DataClass fields on a background thread. It writes
 * mail.pop3 settings into the process-wide system properties, builds a new Session, connects a
 * pop3 store and opens INBOX read-only. DataClass.EMailSSL must equal one of two literal mode
 * strings, which selects the plain or the SSL property set; the settings activity fills the fields
 * before start(). Results go to the handler as messages and to the log through LogShow.
 */
package com.ralsatro.carkit.benjamin.china.setting;

import android.os.Handler;
import android.util.Log;

import com.ralsatro.carkit.benjamin.china.Auth;
import com.ralsatro.carkit.benjamin.china.DataClass;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Tests a POP3 login with the DataClass settings off the UI thread. It sends EMAIL_OK to the
 * handler on success and EMAIL_ERROR on any failure.
 */
public class PreferencePOPMailCheck extends Thread {
	private Handler mHandler;

	public PreferencePOPMailCheck(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		super.run();
		try {

			if (DataClass.EMailSSL.equals("挂断")) {
				Properties props = System.getProperties();
				props.setProperty("mail.pop3.host", DataClass.EMailAddress);
				props.setProperty("mail.pop3.port", DataClass.EMailPORT);
				props.setProperty("mail.pop3.connectiontimeout", "5000");
				props.setProperty("mail.pop3.timeout", "5000");
				Auth authenticator = new Auth();
				// getInstance builds a new Session on each call, so this session reads the
				// properties set just above.
				Session session = Session.getInstance(props, authenticator);
				// Debug tracing from the mail library is switched on for this plain-connection
				// path only.
				session.setDebug(true);
				Store store = session.getStore("pop3");
				// With no port argument, the store takes its port from the mail.pop3.port property
				// set above.
				store.connect(DataClass.EMailAddress,
						DataClass.EMailID, DataClass.EMailPW);
				Folder folder = store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);

				store.close();
				props.remove("mail.pop3.host");
				props.remove("mail.pop3.port");
				props.remove("mail.pop3.connectiontimeout");
				props.remove("mail.pop3.timeout");

			} else if (DataClass.EMailSSL.equals("连接")) {
				final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
				Properties props = System.getProperties();
				props.setProperty("mail.pop3.host", DataClass.EMailAddress);
				props.setProperty("mail.pop3.port", DataClass.EMailPORT);
				props.setProperty("mail.pop3.socketFactory.port",
						DataClass.EMailPORT);
				props.setProperty("mail.pop3.starttls.enable", "true");
				props.setProperty("mail.pop3.auth", "true");
				// With fallback set to "false", a failed SSL socket is never retried as a plain one.
				props.setProperty("mail.pop3.socketFactory.fallback", "false");
				props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
				// 5000-millisecond connect and read limits turn an unreachable server into an
				// exception and so into an EMAIL_ERROR message.
				props.setProperty("mail.pop3.connectiontimeout", "5000");
				props.setProperty("mail.pop3.timeout", "5000");
				Auth authenticator = new Auth();
				Session session = Session.getInstance(props, authenticator);
				Store store = session.getStore("pop3");
				// A non-numeric port throws NumberFormatException here, and the last catch turns
				// it into EMAIL_ERROR.
				store.connect(DataClass.EMailAddress,
						Integer.parseInt(DataClass.EMailPORT),
						DataClass.EMailID, DataClass.EMailPW);
				Folder folder = store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);

				folder.close(true);

				store.close();

				props.remove("mail.pop3.socketFactory.class");
				props.remove("mail.pop3.host");
				props.remove("mail.pop3.socketFactory.port");
				props.remove("mail.pop3.starttls.enable");
				props.remove("mail.pop3.auth");
				props.remove("mail.pop3.socketFactory.fallback");
				props.remove("mail.pop3.socketFactory.class");
				props.remove("mail.pop3.connectiontimeout");
				props.remove("mail.pop3.timeout");

			}

			// Reached only if no step above threw.
			mHandler.sendEmptyMessage(PreferenceSettingValue.EMAIL_OK);
			LogShow("EMAIL_OK");
		} catch (IllegalStateException e) {
			// The three catches differ only in their log text; each sends EMAIL_ERROR, so the
			// settings screen shows the same failure toast whatever the cause.
			LogShow("IllegalStateException");
			mHandler.sendEmptyMessage(PreferenceSettingValue.EMAIL_ERROR);
		} catch (MessagingException e) {
			LogShow("MessagingException");
			mHandler.sendEmptyMessage(PreferenceSettingValue.EMAIL_ERROR);
		} catch (Exception e) {
			LogShow("Exception");
			mHandler.sendEmptyMessage(PreferenceSettingValue.EMAIL_ERROR);
		} finally {
			// Every key set above goes, after a failure too, so none reaches a later session.
			System.getProperties().keySet().removeIf(key -> key.toString().startsWith("mail.pop3."));
		}

	}

	/**
	 * Logs at info level under this class's tag, with a newline appended.
	 */
	public void LogShow(String msg) {
		final String TAG = "PreferencePOPMailCheck";
		Log.i(TAG, msg + "\n");

	}

	public void destroy() {

	}

}
