/*
 * Runs in the background to keep an SPP Bluetooth link to a saved device address, to report link
 * changes as broadcasts, and to poll a mail account while the link is up. onCreate builds
 * BTConnectManager with mHandler, so the manager's state reports come back as messages. It also
 * loads settings into DataClass static fields and schedules the first connect attempt. On
 * BT_CONNECTED, mHandler starts a timed mail poll that runs EmailThread. When the mail count
 * rises, a three-byte packet is written over the link and speech follows. onDestroy cancels
 * pending callbacks, saves the address and stops the link.
 */
package com.ralsatro.carkit.benjamin.china;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

public class BlueToothCommend extends Service {
	/**
	 * These three codes arrive as msg.what on mHandler from BTConnectManager, and mHandler also
	 * stores them in mSpp_State.
	 */
	public static final int SPP_CONNECTION_SUCCESS = 0xFF;
	public static final int SPP_CONNECTION_FAIL = 0xFE;			//GET SPP LAYER CONNECTION STATE
	public static final int SPP_CONNECTION_DISCONNECT = 0xFD;
	public static final int STATUS = 0X00;
	public static final int MESSAGE_READ = 0X1;					//RECEIVE BLUETOOTH COMMEND
	public static final int BT_CONNECT = 0x02;
	public static final int BT_CONNECTED = 0x03;
	public static final int BT_NO_CONNECT = 0x04;
	public static final int CONNECT = 0x0B;
	public static final int SMS = 0x0C;
	public static final int EMAIL = 0x0E;
	public static final int SCREEN = 0x10;
	public static final int TOAST = 0X14;
	/**
	 * Static and shared across threads. It is set on BT_CONNECTED and cleared in onDestroy. It
	 * gates the SMS and EMAIL cases and whether EmailRunnable reposts itself.
	 */
	public static boolean Connection_Flag = false;				//SPP COONECTION END FLAG
	public static boolean flag = true;
	private BTConnectManager mBtConnectManager;

	private boolean EMAILFristFlag = false;
	/**
	 * Raised once per scheduled retry and reset to 0 on success. Retries stop when it reaches 4.
	 */
	private int SPP_BLUETOOTH_CONNECTION_COUNT = 0;				//COUNT = 4 --> NO RECONNECTION
	private int mSpp_State = SPP_CONNECTION_DISCONNECT;			// SPP STATE

	/**
	 * Action the receiver is registered for; each match schedules SmsRunnable.
	 */
	String SMSBroadcastReceived = "android.BroadcastReceiver.SMS.ACTION";
	private IntentFilter filter;
	/**
	 * Every state broadcast uses this action, with the extra "SPP" holding one of the next three
	 * strings.
	 */
	private String SPP_STATE_CHANGED = "android.bluetooth.spp.action.STATE_CHAGNED";
	private String SPP_STATE_CHANGED_FAIL = "android.bluetooth.spp.action.STATE_CHANGED_FAIL";
	private String SPP_STATE_CHANGED_SPP_CONNECTION_DISCONNECT = "android.bluetooth.spp.action.SPP_CONNECTION_DISCONNECT";
	private String SPP_STATE_CONNECTION_SUCCESS = "android.bluetooth.spp.action.STATE_CONNECTION_SUCCESS";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		filter = new IntentFilter(SMSBroadcastReceived);
		registerReceiver(mReceiver, filter);


		// The manager reports through mHandler, which was created on the service's main thread, so
		// state changes are handled on that thread.
		mBtConnectManager = new BTConnectManager(this.getApplicationContext(),mHandler);
		LogShow("Spp connection post delay 5000");
		// The runnable reads DataClass.BT_Address when it runs, not now. getSettingValue below
		// fills the address before the 5 s delay ends.
		BluetoothSppHandler.postDelayed(BluetoothSppRunnable, 5000);

		//------------------------// 한번 실행
		getSettingValue(this.getApplicationContext());

		// Network Check Init
		cm = (ConnectivityManager)getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A NullPointerException in any step ends the remaining steps without notice.
		try{
			Connection_Flag = false;
			// No retry or mail poll still waiting may run after the service is gone.
			BluetoothSppHandler.removeCallbacks(BluetoothSppRunnable);
			EmailHandler.removeCallbacks(EmailRunnable);
			mHandler.removeCallbacks(EmailRunnable);
			SharedPreferences settings = getSharedPreferences("RALSATRO", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// An empty address is not written, so a previously saved one is kept.
			if(!DataClass.BT_Address.equals(""))
			{
				editor.putString("BT_Address", DataClass.BT_Address);
			}
			editor.commit();

			// stop must come after the callbacks are removed, or a pending connect could reopen
			// the link.
			mBtConnectManager.stop();
			if(mBtConnectManager.getState() == BTConnectManager.STATE_NONE)
				LogShow("CHANGE STATE STATE_NONE");
			// Pairs with registerReceiver in onCreate.
			unregisterReceiver(mReceiver);
			LogShow("BlueToothCommend onDestroy");
		}catch(NullPointerException e){

		}
	}

	public void LogShow(String logString){
		Log.i("BlueToothCommend",logString+"\n");
	}

	/**
	 * Handles state and command codes from BTConnectManager. After every case, the line at the end
	 * drops queued copies of the same code.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {


			switch (msg.what) {
			case BT_CONNECTED:
				flag = true;
				Connection_Flag = true;
				// Refreshes isMobileConn and isWifiConn before the poll starts.
				Network_Check();
				// A 1 ms delay starts the mail poll almost at once after the connection comes up.
				// The poll of an earlier link repeats on mHandler, so it is cleared first.
				mHandler.removeCallbacks(EmailRunnable);
				// The first run goes on EmailHandler, and later runs repost themselves on
				// mHandler.
				EmailHandler.postDelayed(EmailRunnable, 1);
				break;
			case SMS:
				// This case only logs when SMS is off or the link is down; nothing is sent from
				// here.
				if(!DataClass.Sms_Enable || !Connection_Flag)
				{
					LogShow("Error Don't Send Message");
				}
				mHandler.removeMessages(msg.what);
				break;
			case EMAIL:
				if(DataClass.Email_Enable && Connection_Flag)			//E-MAIL Setting 확인
				{
					Network_Check();
					if(isMobileConn || isWifiConn)						// Network environment check
					{
						Mail mail= new Mail(getApplicationContext());
						// Reads with argument 1, the same call EmailThread makes for new mail.
						mail.Read(1);
						LogShow("RECEIVED EMAIL");
					}
					else{
						if(isMobileConn){

						}else if (isWifiConn){

						}else{
							//No Use Network
						}
					}
				}
				break;		
			// Sets SERVICE_START_FLAG, which makes the fail case below skip retries until a
			// disconnect clears it.
			case SPP_CONNECTION_SUCCESS:
				Intent mIntent = new Intent(SPP_STATE_CHANGED);
				mIntent.setAction(SPP_STATE_CHANGED);
				mIntent.putExtra("SPP", SPP_STATE_CONNECTION_SUCCESS);
				getApplicationContext().sendBroadcast(mIntent);

				SPP_BLUETOOTH_CONNECTION_COUNT=0;
				DataClass.SERVICE_START_FLAG = true;
				LogShow("SPP_CONNECTION_SUCCESS");
				mSpp_State = SPP_CONNECTION_SUCCESS;
				break;

			case SPP_CONNECTION_FAIL:
				mSpp_State = SPP_CONNECTION_FAIL;
				mIntent = new Intent(SPP_STATE_CHANGED);
				mIntent.setAction(SPP_STATE_CHANGED);
				mIntent.putExtra("SPP", SPP_STATE_CHANGED_FAIL);
				getApplicationContext().sendBroadcast(mIntent);
				// Example: counts 0, 1, 2 and 3 each schedule a retry 5 s later, and at 4 no more
				// are posted. A success resets the count.
				if(!DataClass.SERVICE_START_FLAG)
				{
					if(SPP_BLUETOOTH_CONNECTION_COUNT != 4) { // COUNT 4 --> NO RECONNECTION
						// With A2DP not connected, no retry is scheduled and the count stays the
						// same.
						if(DataClass.a2dpIsConnect) {
							BluetoothSppHandler.postDelayed(BluetoothSppRunnable, 5000);	//SPP Layer Connection Fail
							SPP_BLUETOOTH_CONNECTION_COUNT ++;
						}
					}
					DataClass.SERVICE_START_FLAG = false;
				}
				LogShow("SPP_CONNECTION_FAIL");
				break;
			case SPP_CONNECTION_DISCONNECT:
				// Only a connecting or connected link is stopped; the broadcast and state change below
				// happen in every case.
				if(mBtConnectManager.getState() == BTConnectManager.STATE_CONNECTING || mBtConnectManager.getState() == BTConnectManager.STATE_CONNECTED)
				{
					mBtConnectManager.stop();

					if(mBtConnectManager.getState() == BTConnectManager.STATE_NONE)
						LogShow("CHANGE STATE STATE_NONE");
				}
				mSpp_State = SPP_CONNECTION_DISCONNECT;
				mIntent = new Intent(SPP_STATE_CHANGED);
				mIntent.setAction(SPP_STATE_CHANGED);
				mIntent.putExtra("SPP", SPP_STATE_CHANGED_SPP_CONNECTION_DISCONNECT);
				getApplicationContext().sendBroadcast(mIntent);
				// Clearing the flag lets a later SPP_CONNECTION_FAIL take the retry path again.
				// The retry count is reset only by a success.
				DataClass.SERVICE_START_FLAG = false;
				LogShow("SPP_CONNECTION_DISCONNECT");
				break;
			default:
				LogShow("DEFAULT");
			}
			// A burst of identical codes queued behind this one collapses into this single
			// handling.
			mHandler.removeMessages(msg.what);
		}
	};


	Handler BluetoothSppHandler = new Handler();
	Runnable BluetoothSppRunnable = new Runnable() {
		@Override
		public void run() {
			// Uses whatever address DataClass holds at run time.
			mBtConnectManager.connect(DataClass.BT_Address);
			LogShow("SPP CONNECTION START");
			// Drops any other pending copy, such as one posted by onCreate and one posted by a
			// failure retry.
			BluetoothSppHandler.removeCallbacks(BluetoothSppRunnable);
		}
	};
	
	private NetworkInfo ni;
	private ConnectivityManager cm;
	/**
	 * Boxed and null until Network_Check first runs, so each reader calls Network_Check first. It
	 * is written from both mHandler and EmailThread.
	 */
	private Boolean isMobileConn;
	private Boolean isWifiConn;

	/**
	 * Sets each flag true only when NetworkInfo for that type exists and reports connected.
	 */
	public void Network_Check(){
		// A device without a mobile radio (or Wi-Fi) has no info for it.
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		isMobileConn = ni != null && ni.isConnected();

		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
		isWifiConn = ni != null && ni.isConnected();
	}

	/**
	 * Last mail count seen. The first EmailThread run sets it as a baseline.
	 */
	private int MailCount = 0;
	private int MailReadCount = 0;
	Handler EmailHandler = new Handler();
	Runnable EmailRunnable = new Runnable() {
		@Override
		public void run() {

			LogShow("EMAIL HANDLER");
			// Default is 1500000 ms (25 min) when Email_Min is none of 1, 5, 10 or 15; each of
			// those four gives that many minutes.
			long Time = 1500000;
			// Example: Email_Min 10 gives 600000 ms between polls.
			if(DataClass.Email_Min == 1){
				Time = 60000;
			}else if(DataClass.Email_Min == 5){
				Time = 300000;
			}else if(DataClass.Email_Min == 10){
				Time = 600000;
			}else if(DataClass.Email_Min == 15){
				Time = 900000;
			}

			// With mail disabled, no thread starts and nothing is reposted, so polling stays
			// stopped until the next BT_CONNECTED.
			if(DataClass.Email_Enable)
			{
				// Mail and network access run on a worker thread, because Android throws
				// NetworkOnMainThreadException for network use on the main thread.
				EmailThread mEmailThread = new EmailThread();
				mEmailThread.start();

				if(Connection_Flag)
				{
					// The poll repeats only while Connection_Flag is set; onDestroy clears it and
					// removes the repeat still waiting.
					mHandler.postDelayed(this, Time);
				}
			}
			// Clears any copy still waiting on EmailHandler. The repeat lives on mHandler.
			EmailHandler.removeCallbacks(EmailRunnable);
		}
	};

	/*
		EMAIL Thread Publish
	 */
	private class EmailThread extends Thread {

		public void run()
		{
			super.run();
			Network_Check();

			LogShow("EMAIL CHECK START");
			if(isMobileConn || isWifiConn)									//Email Netework Check
			{
				// The first run with a network only records the count, so mail already present is
				// not announced.
				if(!EMAILFristFlag)
				{
					EMAILFristFlag = true;									//EMail Init Setting
					Mail mail= new Mail(BlueToothCommend.this);
					mail.Init();
					MailCount = mail.getMailCount();
					mail.Close();

				}else if(EMAILFristFlag)
				{
					Mail mail = new Mail(BlueToothCommend.this);
					mail.Init();

					int Count = mail.getMailCount();

					// A count of 0xFF is skipped and leaves MailCount unchanged.
					if(Count != 0xFF){													//Email Exchange Check
						if(Count != MailCount)
						{
							// Example: MailCount 3 and Count 5 set the flag, store 5, read and
							// notify. Count 2 instead lowers MailCount to 2 with no notice, so a
							// later rise from 2 is caught.
							if(MailCount < Count)
							{
								DataClass.email_Read_Flag = true;
								MailCount = Count;
								mail.Read(1);
								LogShow("Email Count = " + MailReadCount);

								// eMailTimeHandler belongs to the main thread, so the packet write
								// runs there and not on this worker thread.
								eMailTimeHandler.postDelayed(eMailRunnable, 1);
								LogShow("Email Broadcast Received");
							}
							else if(MailCount > Count)							//Email Exchange Check
							{
								MailCount = Count;
							}
						}
					}

					mail.Close();
				}
			}else {
				if(isMobileConn)												// 3G Use environment
				{
					if(isWifiConn)
					{
						// Use Wifi
					}
				}
				else if (isWifiConn)
				{
					// Use Wifi NO 3G
				}
				else
				{
					// No Use Network
				}
			}
		}
	}

	Handler eMailTimeHandler = new Handler();
	Runnable eMailRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing is sent before the first poll has set its baseline.
			if(EMAILFristFlag){
				// The same three-byte packet form as the SMS notice, differing only in the last
				// byte.
				byte[] DataType = {(byte) 0xcd,(byte) 0x01,(byte) 0x02};
				mBtConnectManager.write(DataType);
				LogShow("EMAIL SPP SEND");

				// Speech starts 3 s after the packet is written.
				eMailReadHandler.postDelayed(eMailReadRunnable, 3000);

				eMailTimeHandler.removeCallbacks(eMailRunnable);
			}
		}
	};

	Handler eMailReadHandler = new Handler();
	Runnable eMailReadRunnable = new Runnable() {
		@Override
		public void run() {
			// The instance is not kept; the constructor call with SPEECH is the whole action.
			new TextToVoice(getApplicationContext(), TextToVoice.SPEECH);
		}
	};

	Handler SmsTimeHandler = new Handler();
	Runnable SmsRunnable = new Runnable() {
		@Override
		public void run() {
			// If the flag is false when this runs, nothing is sent and nothing is rescheduled.
			if(DataClass.SMS_READ_FLAG){
				byte[] DataType = {(byte) 0xcd,(byte) 0x01,(byte) 0x01};
				mBtConnectManager.write(DataType);

				LogShow("SMS SEND");
				SmsTimeHandler.removeCallbacks(SmsRunnable);
			}
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SMSBroadcastReceived)) {
				// Each matching broadcast posts another run, 5 s later.
				SmsTimeHandler.postDelayed(SmsRunnable,1000 * 5);
			}
			// Clears any abort so an ordered broadcast goes on to lower-priority receivers.
			mReceiver.clearAbortBroadcast();
		}
	};

	/**
	 * Copies preferences into DataClass static fields that the handlers and runnables read later.
	 * onCreate calls it once.
	 */
	public void getSettingValue(Context context)
	{
		String Temp;
		SharedPreferences SettingValue = PreferenceManager.getDefaultSharedPreferences(context);
		 // SMS ends up enabled only when the on key is true. Every other case leaves it false.
		 if(SettingValue.getBoolean(getString(R.string.SMSOnKey), false))
		{
			DataClass.Sms_Enable = true;

		}
		else if(SettingValue.getBoolean(getString(R.string.SMSOffKey), false))
		{
			DataClass.Sms_Enable = false;
		}
		else
		{
			DataClass.Sms_Enable = false;
		}
		if(SettingValue.getBoolean(getString(R.string.eMAILOnKey), false))
		{
			DataClass.Email_Enable = true;
		}
		else if(SettingValue.getBoolean(getString(R.string.eMAILOnKey), false))
		{
			DataClass.Email_Enable = false;
		}
		else
		{
			DataClass.Email_Enable = false;
		}

		DataClass.EmailPOP_Enable = SettingValue.getBoolean(getString(R.string.SubMailPOPSelectKey), false);
		DataClass.EmailIMAP_Enable = SettingValue.getBoolean(getString(R.string.SubMailIMAPSelectKey), false);
		// When both POP and IMAP are selected, the POP settings win.
		if(DataClass.EmailPOP_Enable && DataClass.Email_Enable)
		{

			DataClass.EMailID = SettingValue.getString(getString(R.string.PopMailIDKey), "");
			DataClass.EMailPW = SettingValue.getString(getString(R.string.PopMailPWKey), "");
			DataClass.EMailAddress = SettingValue.getString(getString(R.string.PopMailAddressKey), "");
			DataClass.EMailSSL= SettingValue.getString(getString(R.string.PopMailSSLKey), getString(R.string.SSL_NONE));
			DataClass.EMailPORT = SettingValue.getString(getString(R.string.PopMailPortKey), "");
			String Temp1 = SettingValue.getString(getString(R.string.PopMailMinKey), "15分");
			// A string matching none of the four leaves Email_Min as it was, and EmailRunnable
			// then uses its 25-minute default unless an earlier value exists.
			if(Temp1.equals("1分"))
				DataClass.Email_Min = 1;
			else if (Temp1.equals("5分"))
				DataClass.Email_Min = 5;
			else if (Temp1.equals("10分"))
				DataClass.Email_Min = 10;
			else if (Temp1.equals("15分"))
				DataClass.Email_Min = 15;

			Temp1 = SettingValue.getString(getString(R.string.POPMailRead), "全部(包括域)");
			// Strings other than these two keep the previous eMailReadSetting.
			if(Temp1.equals("省略(只使用者账户)")){
				DataClass.eMailReadSetting=1;
			}else if(Temp1.equals("全部(包括域)")){
				DataClass.eMailReadSetting=2;
			}
			LogShow("Temp = " + Temp1);
			LogShow("DataClass.eMailReadSetting = "+ DataClass.eMailReadSetting);
		}
		else if(DataClass.EmailIMAP_Enable && DataClass.Email_Enable)
		{
			DataClass.EMailID = SettingValue.getString(getString(R.string.IMAPMailIDKey), "");
			DataClass.EMailPW = SettingValue.getString(getString(R.string.IMAPMailPWKey), "");
			DataClass.EMailAddress = SettingValue.getString(getString(R.string.IMAPMailAddressKey), "");
			DataClass.EMailSSL= SettingValue.getString(getString(R.string.IMAPMailSSLKey), getString(R.string.SSL_NONE));
			DataClass.EMailPORT = SettingValue.getString(getString(R.string.IMAPMailPortKey), "");

			Temp = SettingValue.getString(getString(R.string.IMAPMailMinKey), "15分");
			if(Temp.equals("1分"))
				DataClass.Email_Min = 1;
			else if (Temp.equals("5分"))
				DataClass.Email_Min = 5;
			else if (Temp.equals("10分"))
				DataClass.Email_Min = 10;
			else if (Temp.equals("15分"))
				DataClass.Email_Min = 15;

			Temp = SettingValue.getString(getString(R.string.IMAPMailRead), "全部(包括域)");
			if(Temp.equals("省略(只使用者账户)")){
				DataClass.eMailReadSetting=1;
			}else if(Temp.equals("全部(包括域)")){
				DataClass.eMailReadSetting=2;
			}
		}

		Temp = SettingValue.getString(getString(R.string.MainTTSKey), getString(R.string.TTS_NORMAL));
		// A value matching none of the five keeps the previous speed.
		if(Temp.equals(getString(R.string.TTS_VERY_SLOW)))
			DataClass.Tts_Speed_Setting = 0.40000004F;
		else if(Temp.equals(getString(R.string.TTS_SLOW)))
			DataClass.Tts_Speed_Setting = 0.6F;
		else if(Temp.equals(getString(R.string.TTS_NORMAL)))
			DataClass.Tts_Speed_Setting = 0.8F;
		else if(Temp.equals(getString(R.string.TTS_FAST)))
			DataClass.Tts_Speed_Setting = 1.0F;
		else if(Temp.equals(getString(R.string.TTS_VERY_FAST)))
			DataClass.Tts_Speed_Setting = 1.1999999F;

		// This is the same "RALSATRO" file that onDestroy writes BT_Address to.
		SharedPreferences settings = getSharedPreferences("RALSATRO", Context.MODE_PRIVATE);
		// Defaults to an empty string when no address has been saved. onDestroy writes to this
		// same key.
		DataClass.BT_Address = settings.getString("BT_Address", "");
	}


}
