/*
 * Connects to an e-mail inbox over POP3 or IMAP, chosen by the DataClass flags, and turns the
 * senders of the newest messages into text that can be spoken. Init() and Read() each open their
 * own connection through JavaMail, which is configured through the JVM-wide System properties.
 * Those properties are removed again at the end, and a finally block removes them by prefix on
 * every exit. MailCount is shared between the methods: Read() sets it and then bounds its sender
 * loop with it through getMailCount(). Read() leaves folder and store open in fields, and Close()
 * shuts them.
 */
package com.ralsatro.carkit.benjamin.china;

import android.content.Context;
import android.util.Log;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

public class Mail {

	/** VARIABLES **/
	private Folder folder;
	private Store store;
	private Properties props;
	/**
	 * Inbox size from the latest Init() or Read(), or 255 after a failure. It keeps its old value
	 * when neither POP3 nor IMAP is enabled.
	 */
	private int MailCount=0;
	/**
	 * Working buffer for Read(): for each message it holds one sender's text, and at the end the
	 * whole spelled-out string that is copied to DataClass.TTS_Data.
	 */
	private String TTS_Data="";
	private Session session;
	
	
	
	/** FUNCTIONS **/
	// Constructor
	public Mail(Context mContext) {
	}
	
	/*** Init() ***/
	/**
	 *  Connects to the configured POP3 or IMAP inbox and stores the message count
	 *  (255 when the connection fails).
	 */
		public void Init() {
			try {
				// POP3 takes precedence: when both flags are set, only this branch runs.
				if(DataClass.EmailPOP_Enable) {
					// Only the two EMailSSL values compared here set up props; any other value
					// goes straight to the session with whatever props held before.
					if(DataClass.EMailSSL.equals("挂断")) {
							// props is the process-wide System properties object itself, so every
							// setting made here is visible to the whole JVM until it is removed.
							props = System.getProperties();
							props.setProperty("mail.pop3.host", DataClass.EMailAddress);
				            props.setProperty("mail.pop3.port",  DataClass.EMailPORT);
				            props.setProperty("mail.pop3.starttls.enable", "true");
					}
					else if(DataClass.EMailSSL.equals("连接")) {
						props = System.getProperties();
						props.setProperty("mail.pop3.host", DataClass.EMailAddress);
			            props.setProperty("mail.pop3.port", DataClass.EMailPORT);
			            props.setProperty("mail.pop3.socketFactory.port", DataClass.EMailPORT);
			            props.setProperty("mail.pop3.starttls.enable", "true");
			            props.setProperty("mail.pop3.socketFactory.fallback", "false");
			            // With this factory, the connection is TLS from its first byte on the
			            // configured port instead of being upgraded from plain text.
			            props.setProperty("mail.pop3.socketFactory.class","javax.net.ssl.SSLSocketFactory");
			            // Connect and read timeouts of 5000 ms bound how long an unreachable
			            // server can block the caller.
			            props.setProperty("mail.pop3.connectiontimeout", "5000");
			            props.setProperty("mail.pop3.timeout", "5000");
					}
					
					Auth auth = new Auth();
		            session =Session.getDefaultInstance(props, auth);
		            // create the POP3 store object and connect with the pop server
		            store =session.getStore("pop3");
		        	   // POP3 passes the port explicitly. A non-numeric EMailPORT throws
		        	   // NumberFormatException here, which the catch turns into MailCount 255.
		        	   store.connect(DataClass.EMailAddress, Integer.parseInt(DataClass.EMailPORT), DataClass.EMailID, DataClass.EMailPW);
					
		            folder = store.getFolder("INBOX");
		            // Read-only access is enough here, because only the message count and sender
		            // headers are read.
		            folder.open(Folder.READ_ONLY);
		            MailCount = folder.getMessageCount();
		            LogShow("Mail Count = "+MailCount);
		            // These removals undo the process-wide settings made above. They run only if
		            // every earlier step succeeded; after a failure the finally below does it.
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
				else if(DataClass.EmailIMAP_Enable) {
					if(DataClass.EMailSSL.equals("挂断")) {
						props = System.getProperties();
						props.setProperty("mail.imap.host", DataClass.EMailAddress);
						props.setProperty("mail.imap.port", DataClass.EMailPORT);
			            props.setProperty("mail.imap.starttls.enable", "true");
					}
					else if(DataClass.EMailSSL.equals("连接")) {
						props = System.getProperties();
						props.setProperty("mail.imap.port", DataClass.EMailPORT);
						props.setProperty("mail.imap.socketFactory.fallback", "false");
							props.setProperty("mail.imap.socketFactory.port", DataClass.EMailPORT);
		
							props.setProperty("mail.imap.starttls.enable", "true");
			            props.setProperty("mail.imap.socketFactory.fallback", "false");
			            props.setProperty("mail.imap.socketFactory.class","javax.net.ssl.SSLSocketFactory");
			            props.setProperty("mail.imap.connectiontimeout", "5000");
			            props.setProperty("mail.imap.timeout", "5000");
					}
					
					Auth auth = new Auth();
					session =Session.getDefaultInstance(props, auth);
					store =session.getStore("imap");
					
		           // This IMAP connect takes no port argument, so the port comes from
		           // mail.imap.port set above.
		           store.connect(DataClass.EMailAddress, DataClass.EMailID, DataClass.EMailPW);
					folder = store.getFolder("INBOX");
					folder.open(Folder.READ_ONLY);
					MailCount = folder.getMessageCount();
					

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
					LogShow("eMAIL Count = "+MailCount);
				}
			} catch(Exception e) {
			    	LogShow("MailInit MailConnection Fail");
			    	// 255 marks a failed connection for callers of getMailCount().
			    	MailCount=255;
			} finally {
				// A failed connection removes the keys set above as well.
				System.getProperties().keySet().removeIf(key -> key.toString().startsWith(DataClass.EmailPOP_Enable ? "mail.pop3." : "mail.imap."));
			}
		}

	/*** Read() ***/
	/**
	 *  Builds the spoken text for the senders of the last Count messages
	 *  and hands it to DataClass.TTS_Data.
	 */
		public void Read(int Count) 
	{
			// Cleared first, so a failure before the loop hands on an empty string.
			TTS_Data = "";
			try {
				if(DataClass.EmailPOP_Enable) {
					if(DataClass.EMailSSL.equals("挂断")) {
						 props = System.getProperties();
						 	props.setProperty("mail.pop3.host", DataClass.EMailAddress);
							props.setProperty("mail.pop3.port", DataClass.EMailPORT);
							props.setProperty("mail.pop3.connectiontimeout", "5000");
				            props.setProperty("mail.pop3.timeout", "5000");
					}
					 	
					 	else if(DataClass.EMailSSL.equals("连接")) {
					 		props = System.getProperties();
					 		props.setProperty("mail.pop3.host", DataClass.EMailAddress);
							props.setProperty("mail.pop3.port", DataClass.EMailPORT);
					 		props.setProperty("mail.pop3.socketFactory.port", DataClass.EMailPORT);
				            props.setProperty("mail.pop3.starttls.enable", "true");
				            props.setProperty("mail.pop3.auth", "true");
				            // As in Init(), fallback is off, so a failed SSL socket is never retried
				            // as a plain one.
				            props.setProperty("mail.pop3.socketFactory.fallback", "false");
				            props.setProperty("mail.pop3.socketFactory.class","javax.net.ssl.SSLSocketFactory");
				            
				            props.setProperty("mail.pop3.connectiontimeout", "5000");
				            props.setProperty("mail.pop3.timeout", "5000");
				            
					 	}
					 	 
					Auth auth = new Auth();
			           session =Session.getDefaultInstance(props, auth);
			           // create the POP3 store object and connect with the pop server
			           store =session.getStore("pop3");
			           
			        	   store.connect(DataClass.EMailAddress, Integer.parseInt(DataClass.EMailPORT), DataClass.EMailID, DataClass.EMailPW); 

			           folder = store.getFolder("INBOX");
			           folder.open(Folder.READ_ONLY);
			           // This fresh count bounds the loop below, because getMailCount() returns
			           // this field.
			           MailCount = folder.getMessageCount();
			           LogShow("POP MAIL Count = "+MailCount);
			       }
			       else if(DataClass.EmailIMAP_Enable) {
			    	   if(DataClass.EMailSSL.equals("挂断")) {
			    		   props = System.getProperties();
			    		   props.setProperty("mail.imap.host", DataClass.EMailAddress);
			    		   props.setProperty("mail.imap.port", DataClass.EMailPORT);
			    		   props.setProperty("mail.imap.starttls.enable", "true");
			    	   }
			    	   else if(DataClass.EMailSSL.equals("连接")) {
			    		   props = System.getProperties();
			    		   props.setProperty("mail.imap.port", DataClass.EMailPORT);
			    		   props.setProperty("mail.imap.socketFactory.port", DataClass.EMailPORT);
			    		   props.setProperty("mail.imap.host", DataClass.EMailAddress);
			    		   props.setProperty("mail.imap.socketFactory.fallback", "false");
			    		   props.setProperty("mail.imap.starttls.enable", "true");
			    		   props.setProperty("mail.imap.socketFactory.fallback", "false");
			    		   props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			    		   props.setProperty("mail.imap.connectiontimeout", "5000");
			    		   props.setProperty("mail.imap.timeout", "5000");
			    	   }
			    	   
			    	   Auth auth = new Auth();
			    	   session =Session.getDefaultInstance(props, auth);
			    	   store =session.getStore("imap");
			    	   store.connect(DataClass.EMailAddress, DataClass.EMailID, DataClass.EMailPW);
				folder = store.getFolder("INBOX");

			           folder.open(Folder.READ_ONLY);
			           MailCount = folder.getMessageCount();
			           LogShow("eMAIL Count = "+MailCount);
			       }
				
				// Messages come back in number order, so index i is message number i+1 and the
				// newest message is last.
				Message[] message = folder.getMessages();
				String MailString="";
		        int ReceiveMailCount = getMailCount();
				
		        // Walks the newest Count messages, oldest first: with 10 messages and Count 3, i
		        // takes the values 7, 8 and 9.
		        for(int i = ReceiveMailCount - Count; i < ReceiveMailCount ; i++)  
		        {
		      	  
		         	Address[] sendAddr =  message[i].getFrom(); 
		         	
		         	/*** Sender Address ***/
			         InternetAddress addr = null;
			         if(sendAddr != null && sendAddr.length > 0){
			                   addr = (InternetAddress)sendAddr[0];
			         }
			         // A message without a sender adds nothing.
			         if(addr == null)
			        	 continue;
		         	
			         // A setting of 1 speaks the part before '@', 2 speaks the full address, and
			         // any other value adds nothing for the message.
			         if(DataClass.eMailReadSetting==1) {
			           	/*** Sender ID (part before '@') ***/
			           	String sender = addr.getAddress();
			           	String Temp = "";
			           	StringTokenizer st = new StringTokenizer(sender, "@");
			           	if(st.hasMoreTokens()) {
			           		Temp = st.nextToken();
			           	}
			           	TTS_Data=Temp+" , ";
			           	int StringLength=TTS_Data.length();
			           	
			           	// Each character is followed by " , ", so the engine spells the address
			           	// letter by letter: "bob , " becomes "b , o , b ,  , , ,  , ". The text
			           	// for each message is appended to MailString.
			           	for(int StringCount = 0 ; StringCount < StringLength ; StringCount++) {
			           		try {
			           			MailString = MailString + TTS_Data.charAt(StringCount)+" , ";
			           		} catch (IndexOutOfBoundsException e) {
			           		}
			           	}
			         } else if(DataClass.eMailReadSetting==2) {
		           		String sender = addr.getAddress();
			           	// The whole address is spelled the same way, dot and '@' included.
			           	TTS_Data=sender+" , ";
			           	int StringLength=TTS_Data.length();
			           	            		
			           	for(int StringCount = 0 ; StringCount < StringLength ; StringCount++) {
			           		try {
			           			MailString = MailString + TTS_Data.charAt(StringCount)+" , ";
			           		} catch (IndexOutOfBoundsException e) {
			           			LogShow("IndexOutOfBoundsException");
			          		}
			           	}
		            }
		            
		          } 
		        
		        // The accumulated text for all senders replaces the last per-message value.
		        TTS_Data=MailString;
		        
		        // The removals use the same flag order as the connection branch, so the keys of
		        // the protocol actually used are cleared.
		        if(DataClass.EmailIMAP_Enable) {
		        	props.remove("mail.imap.socketFactory.port");
					props.remove("mail.imap.host");
					props.remove("mail.imap.socketFactory.fallback");
					props.remove("mail.imap.starttls.enable");
					props.remove("mail.imap.socketFactory.fallback");
					props.remove("mail.imap.port");
					props.remove("mail.imap.socketFactory.class");
					props.remove("mail.imap.connectiontimeout");
					props.remove("mail.imap.timeout");
		        } else if(DataClass.EmailPOP_Enable) {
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
			} catch(Exception e) { 
			    LogShow("Mail Read or Mail Read Fail");
			    MailCount=255;
			    // The text gathered before the failure is dropped.
			    TTS_Data = "";
			} finally {
				// The prefix is chosen from the flag as it stands now; when neither protocol is
				// enabled, the "mail.imap." keys are removed.
				System.getProperties().keySet().removeIf(key -> key.toString().startsWith(DataClass.EmailPOP_Enable ? "mail.pop3." : "mail.imap."));
			}
				// This runs even after a failure. In that case it passes "".
				DataClass.TTS_Data=TTS_Data;
		}
		
		public  int getMailCount() {
			return MailCount;
		}

	/*** Close() ***/
	/**
	 *  Closes the inbox folder and the store.
	 */
	public void Close() 
	{
		try 
		{
			// Passing false closes the folder without expunging any messages. If no connection was
			// ever made, folder is null, and the NullPointerException catch below absorbs this.
			folder.close(false);
			store.close();
		} catch (MessagingException e) 
		{
			LogShow("MessagingException");
		} catch(NullPointerException n)
		{
			LogShow("NullPointerException");
		}
	}
	
	public void LogShow (String logString) {
		Log.i("Mail", logString+"\n");
	}
}
