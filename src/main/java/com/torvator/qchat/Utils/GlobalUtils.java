/*
 * Small static helpers: checking whether MainService is listed as running, trimming chat ids to a
 * bare user part, registering receivers correctly across API levels, and creating short random
 * ids.
 */
package com.torvator.qchat.Utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.torvator.qchat.Service.MainService;

public class GlobalUtils {
	
	public static boolean isServiceRunning(Context mCtx){
		boolean isServiceRunning = false;
		final String MY_SERVICE =  MainService.class.getCanonicalName();
		ActivityManager manager = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no cap on the list. The scan stops at the first service whose
		// class name equals MainService's canonical name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(MY_SERVICE)) {
				isServiceRunning = true;
				break;
			}
		}
		return isServiceRunning;
	}
	
	/***
	 * Get userId ( ID without resource)
	 * ex: hello@example.com/android -> hello@example.com
	 */
	public static String getIdWithoutResource(String fullId) {
		if (!StringUtils.isNullOrEmpty(fullId)) {
			int position = fullId.indexOf("/");
			if (position > -1) {
				fullId = fullId.substring(0, position);
			}
		}
		return fullId;
	}
	
	/***
	 * Get userId ( facebook id)
	 * ex: hello@chat.facebook.com -> hello
	 */
	public static String getFacebookIdOnly(String fullId) {
		if (!StringUtils.isNullOrEmpty(fullId)) {
			// The id is cut at the first "@", then every "-" is removed, so "ab-c@host" becomes
			// "abc".
			int position = fullId.indexOf("@");
			if (position > -1) {
				fullId = fullId.substring(0, position);
			}
		}
		return fullId.replace("-", "");
	}
	
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver,
			IntentFilter filter) {
		// From API 33, RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by
		// other apps. Older versions use the two-argument overload, which has no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static String getUID() {
		// The name is fully qualified because this package has its own StringUtils. The call
		// returns a 10-character random string.
		return org.jivesoftware.smack.util.StringUtils.randomString(10);
	}

}
