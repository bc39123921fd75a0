/*
 * Holds process-wide static state shared by the activity and the broadcast receiver: connection
 * flags, the Bluetooth address, and the SMS, e-mail and TTS settings that CarKit.getSettingValue
 * loads from preferences. The class itself persists nothing, so each value returns to its
 * initializer when the process restarts.
 */
package com.ralsatro.carkit.benjamin.china;

public class DataClass {

	public static final boolean logBool = true; // log flag
	public static boolean THREADEMAILFLAG = false;
	public static boolean SMS_READ_FLAG = false;

	/**
	 * Saved separately in the private preferences file and reloaded by CarKit.getSettingValue.
	 */
	public static String BT_Address =""; 
	public static int Email_Count = 0;
	public static int Email_Count_Save = 0;
	public static int emailReadCount = 0;
	public static boolean emailThread = false;
	
	public static boolean email_Read_Flag = false;

	public static final int SMS = 1; //状态 恢复SMS/Email Flag.
	public static final int EMAIL = 2; //状态 恢复SMS/Email Flag.
	public static final int CONNECTION = 8;

	/**
	 * Same value that getSettingValue assigns for the normal speed label.
	 */
	public static float Tts_Speed_Setting = 0.8f; // normal speed
	
	/**
	 * Written by the receiver together with its own static isA2dpConnected.
	 */
	public static boolean a2dpIsConnect = false;
	
	/// SMS & Email Setting Flag ///
	public static boolean Sms_Enable = false;
	public static boolean Email_Enable = false;
	
	/// Email Inform Read ///
	public static boolean EmailPOP_Enable = false;
	public static boolean EmailIMAP_Enable = false;	
	public static int eMailReadSetting = 0; // 1 defuat, 2 all
	
	/// Email account infromation ///
	public static int Email_Min = 0;
	public static String EMailSSL = "";
	public static String EMailPORT= "";
	public static String EMailAddress= "";
	public static String EMailID = "";
	public static String EMailPW = "";
	
	// 开机完成
	public static boolean SERVICE_START_FLAG = false;
	
	// 邮件语音阅读文本
	public static String TTS_Data ="";
}
