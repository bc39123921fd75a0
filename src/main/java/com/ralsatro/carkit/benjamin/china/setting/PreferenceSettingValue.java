package com.ralsatro.carkit.benjamin.china.setting;

/**
 * Email check result codes; a value of 0 matches neither.
 */
public class PreferenceSettingValue {
	
	/* Email check result: the log-in works */
	public static final int EMAIL_OK = 1; 
	
	/* Email check result: the log-in fails */
	public static final int EMAIL_ERROR = 2; 
}
