/*
 * Reacts to Bluetooth headset (HFP), A2DP, SPP and ACL broadcasts, and to incoming SMS, by
 * starting or stopping the BlueToothCommend service and opening CarKit. onReceive first stores the
 * context in mContext, which StopServiceFunction and PostDelayRunnable rely on, and then tests the
 * action against each branch in order. Only a device whose name equals deviceName triggers the
 * service start, the service stop or the address save, but other devices still update
 * DataClass.BT_Address on HFP and A2DP connects. Connection state is shared through the static
 * isA2dpConnected and DataClass fields, which outlive any one receiver instance.
 */
package com.ralsatro.carkit.benjamin.china;

import android.app.ActivityManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class BroadCastReceiver extends BroadcastReceiver
{	
	public static String number = "";
	public static String body = "";
	public static int temp = 0;
	/**
	 * Static, so the A2DP state set by one broadcast is still visible when a later ACL broadcast
	 * is handled. It is set true on an A2DP connect from any device, before the name check, and
	 * cleared on any A2DP disconnect.
	 */
	public static boolean isA2dpConnected = false;

	private AudioManager mAudioManager;
	
	/// Broadcast mode ///
	String SMSBroadCastReceived = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Action of the app's own broadcast, sent when an SMS arrives and SMS reading is enabled; the
	 * intent sent with it carries no extras.
	 */
	String AppSMSBroadcastReceived = "android.BroadcastReceiver.SMS.ACTION";
	
	// define the broadcast
	String HFP_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
	String A2DP_STATE_CHANGED = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";	
	
	/**
	 * Profile-based action names; onReceive accepts these as well as the older names above and
	 * reads both sets of extra keys.
	 */
	String A2DP_STATE_CHANGED_UP15 = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";	
	String HFP_STATE_CHANGEDUP15 = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";	
	
	String SPP_STATE_CHANGED = "android.bluetooth.spp.action.STATE_CHAGNED";
	String ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
	//SPP Intent
	String SPP_STATE_CHANGED_FAIL = "android.bluetooth.spp.action.STATE_CHANGED_FAIL";
	/**
	 * These three values are compared with the "SPP" string extra of an SPP_STATE_CHANGED
	 * broadcast; they are not registered as actions themselves.
	 */
	String SPP_STATE_CONNECTION_SUCCESS = "android.bluetooth.spp.action.STATE_CONNECTION_SUCCESS";
	String SPP_STATE_CHANGED_SPP_CONNECTION_DISCONNECT = "android.bluetooth.spp.action.SPP_CONNECTION_DISCONNECT";	
	
	private final String deviceName = "MK110C"; // device name: MK110C
			
	private Context mContext;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
	 * the receiver.
	 */
	Handler PostDelayHandler = new Handler();
	
	/**
	 * Walks every running service the ActivityManager reports (Integer.MAX_VALUE puts no cap on
	 * the list) and calls stopService once for each entry whose short class name is
	 * ".BlueToothCommend"; the leading dot is the form getShortClassName gives for a class inside
	 * its component's package. It uses mContext, so it may only run after onReceive has set it. If
	 * the service is not running, no entry matches and nothing is stopped.
	 */
	public void StopServiceFunction()
	{
		//Kill BlueToothCommend service if BT disconnected..
		 ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
         
         List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

         for (int Count = 0, size = rs.size(); Count < size; Count++) 
         {
              if(rs.get(Count).service.getShortClassName().equals(".BlueToothCommend"))
              {
                  Intent mIntent = new Intent(mContext, BlueToothCommend.class);
                  mContext.stopService(mIntent);
                  LogShow("BlueToothCommend Stop Service");
              }
         }		
	}
	
	/**
	 * Starts the service by its class 500 ms after an A2DP connect. removeCallbacks drops the
	 * other pending posts of this runnable, so several connects within the delay give one start.
	 */
	Runnable PostDelayRunnable = new Runnable()
	{
		public void run()
		{
		
			Intent mIntent = new Intent(mContext, BlueToothCommend.class);
			mContext.startService(mIntent);
			LogShow("SERVICE START RUNNABLE");
			
			PostDelayHandler.removeCallbacks(PostDelayRunnable);
			
		}
		
	};
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Stored first because every later branch, StopServiceFunction and the delayed runnable
		// read mContext.
		mContext = context;
		
		// filter all broadcast and choose the receiver one.
		if(intent.getAction().equals(HFP_STATE_CHANGED) || intent.getAction().equals(HFP_STATE_CHANGEDUP15))
		{
			// The older headset key and the profile key are both read with a default of -1, which
			// matches no BluetoothHeadset state, so only the key actually present decides the
			// branch.
			int state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", -1);
			int hfp_state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
			if( (state == BluetoothHeadset.STATE_CONNECTED) || (hfp_state == BluetoothHeadset.STATE_CONNECTED) ) // hfp connected
			{				
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Stored for any connecting headset, whatever its name.
				DataClass.BT_Address = device.getAddress();	

				// deviceName is the receiver of equals, so a null device name just fails the test.
				// For the named device an HFP connect stops the service, as a disconnect does.
				if(deviceName.equals(device.getName()))
				{
					LogShow("HFP_STATE_CHANGED device name is MK110C");
					
					StopServiceFunction();
				}
				
			}
			else if((state == BluetoothHeadset.STATE_DISCONNECTED) || (hfp_state == BluetoothHeadset.STATE_DISCONNECTED))
			{
				synchronized(this)
				{			
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
										
					if(deviceName.equals(device.getName()))
					{						
						LogShow("MK110C HFP bluetooth device disconnected.");
					
						//Kill Service If BT Disconnected..	
						StopServiceFunction();																								
						
					}
				}						
			}
		}
		else if(intent.getAction().equals(SPP_STATE_CHANGED))
		{
			
			// Type selects one of the three SPP outcomes; any other value falls through with no
			// action.
			String Type =intent.getStringExtra("SPP");
			// when bluetooth connect succeed, start up application, check whether devide support bluetooth.
			if(Type.equals(SPP_STATE_CONNECTION_SUCCESS))
			{
				Intent i = new Intent(mContext, CarKit.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the context handed to a receiver is not
				// an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				LogShow("SPP CONNECTION SUCCESS");
			}
			else if(Type.equals(SPP_STATE_CHANGED_FAIL))
			{
				LogShow("SPP CONNECTION FAIL");
			}
			else if(Type.equals(SPP_STATE_CHANGED_SPP_CONNECTION_DISCONNECT))
			{
				//Kill Service If BT Disconnected..	
				StopServiceFunction();
				LogShow("SPP_STATE_CHANGED_SPP_CONNECTION_DISCONNECT");
				
			}
		}
		else if(intent.getAction().equals(A2DP_STATE_CHANGED) || intent.getAction().equals(A2DP_STATE_CHANGED_UP15))
		{	
			
				// The old sink keys and the profile keys are both read, each defaulting to -1, so
				// a pair that is absent cannot satisfy a transition test.
				int preState = intent.getIntExtra("android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE",-1);
				int state	 = intent.getIntExtra("android.bluetooth.a2dp.extra.SINK_STATE",-1);
				int pre_a2dp_state	 = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE",-1);
				int a2dp_state	 = intent.getIntExtra("android.bluetooth.profile.extra.STATE",-1);
				
				
				// Only a change into CONNECTED from DISCONNECTED or CONNECTING counts. For
				// example, pre_a2dp_state = STATE_CONNECTING with a2dp_state = STATE_CONNECTED
				// enters here, while a repeated CONNECTED to CONNECTED report matches neither this
				// test nor the disconnect test.
				if( (preState == BluetoothA2dp.STATE_DISCONNECTED && state == BluetoothA2dp.STATE_CONNECTED) 
						|| (preState == BluetoothA2dp.STATE_CONNECTING && state == BluetoothA2dp.STATE_CONNECTED)
						|| (pre_a2dp_state == BluetoothA2dp.STATE_DISCONNECTED && a2dp_state == BluetoothA2dp.STATE_CONNECTED) 
						|| (pre_a2dp_state == BluetoothA2dp.STATE_CONNECTING && a2dp_state == BluetoothA2dp.STATE_CONNECTED) ) //state == 2 means Connected
				{
					
					// Marked connected before the name is checked, so any A2DP sink sets the flag.
					isA2dpConnected = true;
					DataClass.a2dpIsConnect = isA2dpConnected;					
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);					
					
					DataClass.BT_Address = device.getAddress();
					//receive a2dp broadcast, a2dp connected as default
					
					if(deviceName.equals(device.getName()))
					{
						LogShow("A2DP_STATE_CHANGED device name is MK110C");										
						
						//set media volume, preventing state volume 0													
						mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);												
						// Raises the music stream to this device's own maximum index;
						// FLAG_PLAY_SOUND plays the volume-change sound.
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
						DataClass.BT_Address = device.getAddress();
						//Save BT_Address to preferences
						SharedPreferences settings = mContext.getSharedPreferences("RALSATRO", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// Persisting the address lets CarKit.getSettingValue put it back into
						// DataClass after the process restarts.
						editor.putString("BT_Address", DataClass.BT_Address);
						// commit writes synchronously to the "RALSATRO" file, which CarKit reads back
						// on every resume.
						editor.commit();
						
						//Start Service
						
						PostDelayHandler.postDelayed(PostDelayRunnable, 500);					
					}						
					
				}
				else if((state == BluetoothA2dp.STATE_DISCONNECTED) || (a2dp_state == BluetoothA2dp.STATE_DISCONNECTED))
				{
					
					// The device is read outside the lock; synchronized(this) orders only calls
					// made on this one receiver instance.
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);						
					// when a2dp disconnected, stop the service.	
					synchronized(this)
					{			
						if(deviceName.equals(device.getName()))
						{		
							
							LogShow("MK110C A2DP bluetooth device disconnected.");
							
							//Kill Service If BT Disconnected..
							StopServiceFunction();
						}
					}
						
							// Cleared on any device's disconnect, after the name-specific stop, so
							// the ACL branch stops updating the address.
							DataClass.a2dpIsConnect = isA2dpConnected = false;												
					
				}
	
		}
		else if(intent.getAction().equals(ACL_CONNECTED))
		{			
			// The extra is checked first because ACL broadcasts reach this branch whether or not
			// they carry a device.
			if(intent.hasExtra(BluetoothDevice.EXTRA_DEVICE))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				// Updates the address only while an A2DP link is flagged up. The null check guards
				// trim, and trim lets a name padded with spaces still equal deviceName.
				if(isA2dpConnected && name != null && name.trim().equals(deviceName))
				{
					DataClass.BT_Address = device.getAddress();
				}
			}				
		} 
		else if(DataClass.Sms_Enable)
		{
			// Reached only when the action matched no Bluetooth branch and DataClass.Sms_Enable is
			// on; CarKit.getSettingValue sets that flag from preferences.
			if(intent.getAction().equals(SMSBroadCastReceived))
			{
				// Set before the bundle check, so it is raised even when the intent has no extras.
				DataClass.SMS_READ_FLAG = true;	
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{		
					Intent mIntent = new Intent(AppSMSBroadcastReceived);					
					mIntent.setAction(AppSMSBroadcastReceived);					
					
					// Only the action is sent; no sender or text from the bundle is copied into
					// mIntent.
					context.sendBroadcast(mIntent);
					LogShow("Broadcast Send SMSBroadcastReceived");
					
				}
			}
		}
		
		// Resets the abort flag on every broadcast, so an ordered broadcast such as SMS_RECEIVED
		// goes on to lower-priority receivers.
		clearAbortBroadcast();
	}
	
	public void LogShow(String msg) 
	{		
		
		// Logging is gated by DataClass.logBool, and each message gets a trailing newline.
		if(DataClass.logBool)
		{
			Log.i("BroadCastReceiver", msg + "\n");		
		}		
	}
	
}
