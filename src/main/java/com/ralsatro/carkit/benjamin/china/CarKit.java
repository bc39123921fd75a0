/*
 * Main activity. On create it checks for TTS voice data and a Bluetooth adapter, asks the user to
 * turn Bluetooth on if it is off, and opens the preference screen from its image button. On each
 * resume getSettingValue copies the SMS, e-mail, TTS-speed and saved Bluetooth address settings
 * from shared preferences into the static DataClass fields that other classes read. The address
 * lives in a private preferences file that both this activity and BroadCastReceiver write; onPause
 * and onDestroy write the current DataClass.BT_Address back to it. A failed TTS check opens a
 * dialog that can launch the TTS data installer.
 */
package com.ralsatro.carkit.benjamin.china;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralsatro.carkit.benjamin.china.setting.PreferenceFirstScreen;

public class CarKit extends Activity implements TextToSpeech.OnInitListener 
{

	public static boolean init = false;
	private ImageButton ButtonImage;
	private BluetoothAdapter mBluetoothAdapter ;
	
	/**
	 * Request code for the TTS data check; onActivityResult acts only on results carrying this
	 * code.
	 */
	private int MY_DATA_CHECK_CODE = 0;
	

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_onoff);
    
        

        
        // check whether TTS data is installed
        
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	 
 		Intent checkIntent = new Intent();
 		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
 		// The result arrives later in onActivityResult, which shows TTSDialog when voice data is
 		// missing.
 		startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
    	
    	// With no adapter only a toast is shown; the layout and button are still set up below.
    	if (mBluetoothAdapter == null) 
    	{
    		// Device does not support Bluetooth
    		Toast.makeText(this, "Device dose not support Bluetooth", Toast.LENGTH_LONG).show();
	    }
    	if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) 
    	{
    	// This is the action that BluetoothAdapter.ACTION_REQUEST_ENABLE names. It is started
    	// without a result, so the user's answer is not checked here.
    	Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
    	startActivity(enableIntent);
    	}
        
        
        ButtonImage = (ImageButton) findViewById(R.id.button_image);     
        // Edits made on the settings screen reach DataClass on the next onResume.
        ButtonImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
					
				// Intent to open setting scene.
				Intent intent = new Intent(getApplicationContext() , PreferenceFirstScreen.class);
				
				startActivity(intent);
												
			}
		});
                              
       
        
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();	    	
    	
		// Runs on every resume, including the return from the settings screen, so DataClass picks
		// up settings changed there.
		getSettingValue(getApplicationContext());		
    }
    
    protected void onDestroy()    	
    {
    	super.onDestroy();
    	
    	//Save BT_Address to preferences
		SharedPreferences settings = getSharedPreferences("RALSATRO", Context.MODE_PRIVATE);
		// This is the same "RALSATRO" file and key the receiver writes. Both onPause and onDestroy
		// save the current value.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BT_Address", DataClass.BT_Address);
		editor.commit();
    }
    
    protected void onPause()
    {
    	super.onPause();    
    	
    	//Save BT_Address to preferences
  		SharedPreferences settings = getSharedPreferences("RALSATRO", Context.MODE_PRIVATE);
  		SharedPreferences.Editor editor = settings.edit();
  		// Saving on pause keeps the address stored even if the process is killed without onDestroy
  		// being called.
  		editor.putString("BT_Address", DataClass.BT_Address);
  		editor.commit();
    }
    
    	
    private void TTSDialog() 
    {    	
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// setCancelable(false) stops back or an outside touch from closing the dialog, so one of
		// the two buttons must be chosen.
		alt_bld.setMessage("要移动到“软件名（免费）“的下载网吗？")
			.setCancelable(false)
			.setPositiveButton("是", new DialogInterface.OnClickListener() 
			{
			// Trigger the download of the TTS
			public void onClick(DialogInterface dialog,int id)
			{
			Intent installIntent = new Intent();
			installIntent.setAction(
			TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			// Launches the platform's TTS data installer; nothing here waits for it to finish.
			startActivity(installIntent);
			}
			})
			.setNegativeButton("否", new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
			});
		AlertDialog alert = alt_bld.create();
		alert.setTitle("因该APP使用语音数据启用之前必须得下载“软件名（免费）”\n※Android APP下载以及阅读Android市场时连接网络packet通信  ");
		alert.show();
    } 
    	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) 
		{

			      	
			// Any other result, including a cancelled check, is treated as missing data.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) 
			{
				// TTS Engine
			
			} else {
					// missing data, install it
					
					TTSDialog();
				}

		}
	}
	
	/**
	 * Required by TextToSpeech.OnInitListener; the status is ignored.
	 */
	@Override
	public void onInit(int status) {
		
		
	}
	 
	/**
	 * Unlike the receiver's LogShow, this one always logs; DataClass.logBool does not gate it.
	 */
	public void LogShow(String msg) {
		   
		Log.i("CarKit", msg + "\n");

		}


	/**
	 * Reads every setting in one pass from two stores: the default shared preferences and the
	 * private file that holds the Bluetooth address. A stored value that matches no known label
	 * leaves its DataClass field unchanged, so the previous value or the DataClass default
	 * remains.
	 */
	public void getSettingValue(Context context) 
	{
		String Temp;
		
		//getSetting SMS Enable
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Sms_Enable ends true only when the on key is set; both other branches set false, so the
		// off key never changes the outcome.
		if(prefs.getBoolean(getString(R.string.SMSOnKey), false))
		{
			DataClass.Sms_Enable = true;
				
		}
		else if(!prefs.getBoolean(getString(R.string.SMSOffKey), false))
			DataClass.Sms_Enable = false;
		else
			DataClass.Sms_Enable = false;
		
		// Same pattern as SMS: only eMAILOnKey set to true turns e-mail on.
		if(prefs.getBoolean(getString(R.string.eMAILOnKey), false))
		{
			DataClass.Email_Enable = true;
		}			
		else if(!prefs.getBoolean(getString(R.string.eMAILOnKey), false))
		{
			DataClass.Email_Enable = false;							
		}
		else
			DataClass.Email_Enable = false;
		

		DataClass.EmailPOP_Enable = prefs.getBoolean(getString(R.string.SubMailPOPSelectKey), false);
		DataClass.EmailIMAP_Enable = prefs.getBoolean(getString(R.string.SubMailIMAPSelectKey), false);
		
		// POP is tested first, so if both the POP and IMAP flags are set, the POP account is
		// loaded. When e-mail is off or neither protocol is chosen, the account fields keep
		// whatever they held.
		if( (DataClass.EmailPOP_Enable) && (DataClass.Email_Enable))
		{
			
			// get pop mail account infomation
			DataClass.EMailID = prefs.getString(getString(R.string.PopMailIDKey), "");
			DataClass.EMailPW = prefs.getString(getString(R.string.PopMailPWKey), "");
			DataClass.EMailAddress = prefs.getString(getString(R.string.PopMailAddressKey), ""); 
			DataClass.EMailSSL = prefs.getString(getString(R.string.PopMailSSLKey), getString(R.string.SSL_NONE));
			DataClass.EMailPORT = prefs.getString(getString(R.string.PopMailPortKey), "");
			
			// Only the four "N分" labels of MailCheckTime change Email_Min. An unset interval
			// reads as "15分".
			Temp = prefs.getString(getString(R.string.PopMailMinKey), "15分");
			// Example: a stored "5分" gives Email_Min = 5; any other label leaves Email_Min as it
			// was, which is 0 in a fresh process.
			if(Temp.equals("1分"))
				DataClass.Email_Min = 1;
			else if(Temp.equals("5分"))
				DataClass.Email_Min = 5;
			else if(Temp.equals("10分"))
				DataClass.Email_Min = 10;
			else if(Temp.equals("15分"))
				DataClass.Email_Min = 15;		
				
			Temp = prefs.getString(getString(R.string.POPMailRead),"全部(包括域)");			
						
			
			// The two read-mode labels map to 1 and 2, and the default label gives 2.
			if(Temp.equals("省略(只使用者账户)"))
				DataClass.eMailReadSetting = 1;
			else if(Temp.equals("全部(包括域)"))
				DataClass.eMailReadSetting = 2;
			
			LogShow("Temp = " + Temp);
			LogShow("DataClass.eMailReadSetting = " + DataClass.eMailReadSetting);
		}
		else if( (DataClass.EmailIMAP_Enable) && (DataClass.Email_Enable))
		{
		
			// get IMAP mail account infomation
			DataClass.EMailID = prefs.getString(getString(R.string.IMAPMailIDKey), "");
			DataClass.EMailPW = prefs.getString(getString(R.string.IMAPMailPWKey), "");
			DataClass.EMailAddress = prefs.getString(getString(R.string.IMAPMailAddressKey), ""); 
			DataClass.EMailSSL = prefs.getString(getString(R.string.IMAPMailSSLKey), getString(R.string.SSL_NONE));
			DataClass.EMailPORT = prefs.getString(getString(R.string.IMAPMailPortKey), "");
			
			// Same mapping as the POP branch, read from the IMAP keys.
			Temp = prefs.getString(getString(R.string.IMAPMailMinKey), "15分");
			if(Temp.equals("1分"))
				DataClass.Email_Min = 1;
			else if(Temp.equals("5分"))
				DataClass.Email_Min = 5;
			else if(Temp.equals("10分"))
				DataClass.Email_Min = 10;
			else if(Temp.equals("15分"))
				DataClass.Email_Min = 15;		
				
			Temp = prefs.getString(getString(R.string.IMAPMailRead),"全部(包括域)");			
				
			if(Temp.equals("省略(只使用者账户)"))
				DataClass.eMailReadSetting = 1;
			else if(Temp.equals("全部(包括域)"))
				DataClass.eMailReadSetting = 2;

		}
		
		
		// TTS speed setting
		
		Temp = prefs.getString(getString(R.string.MainTTSKey), getString(R.string.TTS_NORMAL));
		
		// The five labels map to rates near 0.4, 0.6, 0.8, 1.0 and 1.2. A missing setting reads as
		// TTS_NORMAL and gives 0.8, the same as the DataClass default.
		if(Temp.equals(getString(R.string.TTS_VERY_SLOW)))
			DataClass.Tts_Speed_Setting = 0.40000004f;
		else if(Temp.equals(getString(R.string.TTS_SLOW)))
			DataClass.Tts_Speed_Setting = 0.6f;
		else if(Temp.equals(getString(R.string.TTS_NORMAL)))
			DataClass.Tts_Speed_Setting = 0.8f;
		else if(Temp.equals(getString(R.string.TTS_FAST)))
			DataClass.Tts_Speed_Setting = 1.0f;
		else if(Temp.equals(getString(R.string.TTS_VERY_FAST)))
			DataClass.Tts_Speed_Setting = 1.1999999f;
		
		// Read from the same private file that the receiver and this activity's onPause write;
		// empty when nothing has been saved yet.
		SharedPreferences BT_ADDRESS = getSharedPreferences("RALSATRO", Context.MODE_PRIVATE);
		DataClass.BT_Address = BT_ADDRESS.getString("BT_Address", "");
	}
}
