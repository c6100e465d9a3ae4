/*
 * Starts MainService with an explicit intent; a call while it runs delivers another start command
 * to it.
 */
package com.torvator.qchat.Utils;

import android.content.Context;
import android.content.Intent;

import com.torvator.qchat.Service.MainService;

public class StartServiceHelper {

	public static void startService(Context context) {
		context.startService(new Intent(context, MainService.class));
	}
}
