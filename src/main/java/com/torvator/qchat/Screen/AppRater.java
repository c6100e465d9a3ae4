/*
 * Keeps a launch counter, the first launch time and a stop flag in private shared preferences.
 * Each app_launched call updates them and may show the rating dialog. The rate and never buttons
 * set the stop flag.
 */
package com.torvator.qchat.Screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.torvator.qchat.R;

/**
 * Counts the launches; from the 7th launch and 3 days after the first, asks for a rating until
 * the user rates or declines.
 */
public class AppRater {

	private static final String PREFS_NAME = "apprater";
	private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";

	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	private Context mContext;

	public AppRater(Context context) {
		mContext = context;
	}

	public void app_launched() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once the flag is set, nothing more is counted or shown.
		if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();

		long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		editor.putLong(KEY_LAUNCH_COUNT, launchCount);

		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		// 0 means no first launch has been recorded yet, so this launch becomes the first.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
		}
		// Saved before the check, so a launch counts even if the dialog is never answered.
		editor.commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(editor);
		}
	}

	private void showRateDialog(final SharedPreferences.Editor editor) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The neutral button has no case, so it stores nothing and the dialog returns on
				// the next launch.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ mContext.getPackageName())));
					editor.putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					editor.putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
					break;
				}
			}
		};
		new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.rate_description))
				.setPositiveButton(mContext.getString(R.string.rate_app_dialog), dialogClickListener)
				.setNeutralButton(mContext.getString(R.string.rate_later), dialogClickListener)
				.setNegativeButton(mContext.getString(R.string.rate_never), dialogClickListener).show();
	}
}
