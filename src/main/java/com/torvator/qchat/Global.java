/*
 * Holds process-wide static values: a mutable connectivity flag, string keys for preferences,
 * saved user info, message lookup and settings, and one period constant.
 */
package com.torvator.qchat;

public class Global {

	/**
	 * Public, static and not final, so any code can change it. It starts as false until something
	 * sets it.
	 */
	public static boolean isHaveInternetConnection = false;

	public static final String KEY_PREFERENCES = "5537dbe51135ac60b7865d6bcbc5b4e3";
	public static final String KEY_SAVED_USERINFO_USERNAME = "username";
	public static final String KEY_SAVED_USERINFO_PASSWORD = "password";

	public static final String KEY_GET_MESSAGE = "message";
	public static final String KEY_GET_PARTNER_ID = "partnerId";

	public static final String KEY_ENCRYPT_DATA = "YOUR_ENCRYPT_DATA_KEY";

	/**
	 * Evaluates to 900000 at compile time.
	 */
	public static final int CHECK_LOGIN_PERIOD = 15 * 60000;
	
	//Settings
	public static final String SETTING_NOTIFICATION = "setting_notif";
	public static final String SETTING_SOUND = "setting_play_sound";
	public static final String SETTING_VIBRATE = "setting_vibrate";
	public static final String SETTING_SHOW_CONTENT = "setting_show_content";
	public static final String SETTING_BACKGROUND_CHAT = "setting_background";
}
