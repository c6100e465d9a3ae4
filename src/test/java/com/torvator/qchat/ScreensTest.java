/*
 * Tests the settings screen, the tone page and the launch-counting app rater. The settings tests
 * check that the boxes are saved to and reloaded from the database, and that Back discards
 * changes. They also check that unchecking the notification box disables the other three. The
 * button tests read the intents each press starts. The rater test counts ScreenHome launches in
 * the "apprater" preferences and backdates the first launch to bring up its rating dialog once.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.torvator.qchat.DB.DBHelper;
import com.torvator.qchat.Screen.ScreenHome;
import com.torvator.qchat.Screen.ScreenSetting;
import com.torvator.qchat.Screen.ScreenSettingSound;
import com.torvator.qchat.Service.QHistoryService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, the tone page and the app rater. */
public class ScreensTest extends AppTestCase {

	/**
	 * Fetches or creates the QHistoryService for the app and user "ann" before building the
	 * screen; getListSetting later reads from this instance.
	 */
	private ScreenSetting openSettings() {
		QHistoryService.getInstance(app, "ann");
		return Robolectric.buildActivity(ScreenSetting.class).setup().get();
	}

	private static boolean checked(ScreenSetting setting, int id) {
		return ((CheckBox) setting.findViewById(id)).isChecked();
	}

	@Test
	public void settingsShowSaveAndReloadAndNotificationSwitchGatesTheOthers() throws Exception {
		// Stores one per-friend row for ben straight through DBHelper. The count of five after
		// saving includes it alongside the four global settings.
		new DBHelper(app, "ann").updateSetting("setting_notif", "1", "ben@localhost");
		ScreenSetting setting = openSettings();
		int[] others = { R.id.cbSound, R.id.cbVibrate, R.id.cbContent };
		// With no global settings saved yet, every box starts checked and enabled.
		assertTrue(checked(setting, R.id.cbNotif));
		for (int id : others) {
			assertTrue(checked(setting, id));
			assertTrue(setting.findViewById(id).isEnabled());
		}
		// Sound is turned off before notifications, so the reload can show that a box disabled by
		// the main switch still keeps its own saved value.
		click(setting, R.id.cbSound);
		click(setting, R.id.cbNotif);
		for (int id : others) {
			assertFalse(setting.findViewById(id).isEnabled());
		}
		// Saving shows a toast and finishes the screen.
		click(setting, R.id.screensetting_tvSave);
		assertEquals(app.getString(R.string.saved_settings), ShadowToast.getTextOfLatestToast());
		assertTrue(setting.isFinishing());
		assertEquals("4 global settings and ben's", 5, QHistoryService.getInstance(null, null).getListSetting().size());

		resetApp();
		setting = openSettings();
		assertFalse(checked(setting, R.id.cbNotif));
		assertFalse(checked(setting, R.id.cbSound));
		// Vibration was never unchecked, so it reloads as checked, yet it stays disabled because
		// the main switch is off.
		assertTrue(checked(setting, R.id.cbVibrate));
		assertFalse(setting.findViewById(R.id.cbVibrate).isEnabled());

		// Back closes the screen without saving, so the main switch reads off again after the
		// reset.
		click(setting, R.id.cbNotif);
		click(setting, R.id.screensetting_btnBack);
		assertTrue(setting.isFinishing());
		resetApp();
		assertFalse(checked(openSettings(), R.id.cbNotif));
	}

	@Test
	public void settingsButtonsOpenTheTonePageAndStorePages() {
		ScreenSetting setting = openSettings();
		// The button with id btnRateApp starts the tone page, while the two store buttons start
		// market URIs.
		click(setting, R.id.btnRateApp);
		assertEquals(ScreenSettingSound.class.getName(), nextStartedActivity().getComponent().getClassName());
		click(setting, R.id.btnBuyPro);
		assertEquals("market://details?id=com.torvator.qchatpro", nextStartedActivity().getDataString());
		click(setting, R.id.btnShareApp);
		assertEquals("market://search?q=pub:Example+Apps", nextStartedActivity().getDataString());

		ScreenSettingSound tone = Robolectric.buildActivity(ScreenSettingSound.class).setup().get();
		click(tone, R.id.btnDownloadTone);
		Intent store = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.torvator.tone", store.getDataString());
	}

	@Test
	public void appRaterCountsAutoLoginLaunchesAndAsksWhenDue() {
		// A saved account makes each ScreenHome launch count toward the rater: launch_count climbs
		// by one per launch.
		saveAccount(ACCOUNTS[0]);
		SharedPreferences rater = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		for (int launch = 1; launch <= 7; launch++) {
			Robolectric.buildActivity(ScreenHome.class).setup();
			assertEquals(launch, rater.getLong("launch_count", 0));
		}
		// Seven launches soon after the first one bring up no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Backdates the first launch by 4 × 24 × 3600 × 1000 = 345,600,000 ms, four days. The
		// eighth launch then shows the rating dialog.
		rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		ScreenHome home = Robolectric.buildActivity(ScreenHome.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.rate_description), shadowOf(dialog).getMessage().toString());
		// Drops earlier starts, so the next started activity is the one the positive button fires.
		shadowOf(app).clearNextStartedActivities();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.torvator.qchat", nextStartedActivity().getDataString());

		// Resets the shadow, so a dialog from the next launch would be seen. None appears once the
		// user has chosen to rate.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(ScreenHome.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
