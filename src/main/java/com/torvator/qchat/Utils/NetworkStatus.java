/*
 * Maps the active connection to one of three codes: Wi-Fi, any other connected type, or none.
 */
package com.torvator.qchat.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {

	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	/**
	 * The type of the active network, or TYPE_NOT_CONNECTED when there is none.
	 */
	public static int getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as not connected.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				return TYPE_WIFI;
			}
			// Any connected network that is not Wi-Fi, such as Ethernet, also reports TYPE_MOBILE.
			return TYPE_MOBILE;
		}
		return TYPE_NOT_CONNECTED;
	}
}
