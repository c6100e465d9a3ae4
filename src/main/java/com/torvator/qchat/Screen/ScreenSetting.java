/*
 * Shows notification preferences as four checkboxes backed by the setting service's global map,
 * and offers logout plus links to other screens and store pages. onCreate binds the views, then
 * the inner processor copies the map's "1"/"0" strings into the checkboxes. Save writes the
 * checkbox states back into that same map, hands it to the service and closes the screen. The
 * notification box gates the other three: while it is unchecked they are disabled but keep, and
 * still save, their own values. Logout broadcasts a logout request, blanks the saved credentials
 * and replaces this screen with sign-in.
 */
package com.torvator.qchat.Screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvator.qchat.FMessenger;
import com.torvator.qchat.Global;
import com.torvator.qchat.R;
import com.torvator.qchat.Service.SettingService;
import com.torvator.qchat.Utils.GlobalBroadcast;

import java.util.HashMap;

public class ScreenSetting extends Activity {

    Context mContext;

    CheckBox cbNotif;
    CheckBox cbSound;
    CheckBox cbContent;
    CheckBox cbVibrate;
    Button btnLogout;
    Button btnRateApp;
    ImageButton btnBack;
    TextView tvSave;
    Button btnBuyPro;
    Button btnShareApp;

    /**
     * After initScreen this is the same map object as SettingService's hashGlobalSetting, so
     * saveSetting edits the service's live settings in place rather than a copy; it is null until
     * then.
     */
    HashMap<String, String> hashSetting;

    ScreenSettingProcessor mProcessor;
    private SettingService settingService;
    /**
     * Settings are kept as strings: "1" means on, and any other stored value reads as off in
     * initScreen, while saveSetting only ever writes "1" or "0".
     */
    private final String STRING_TRUE = "1";
    private final String STRING_FALSE = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_setting);
        // The processor must exist before initScreen is called below; its constructor also fetches
        // the SettingService singleton into settingService.
        mProcessor = new ScreenSettingProcessor();

        // The tracker is captured by the click listeners below, which send their event hits
        // through it.
        Tracker t = ((FMessenger) getApplication())
                .getTracker(FMessenger.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Screen Setting");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        cbNotif = (CheckBox) findViewById(R.id.cbNotif);
        cbSound = (CheckBox) findViewById(R.id.cbSound);
        cbContent = (CheckBox) findViewById(R.id.cbContent);
        cbVibrate = (CheckBox) findViewById(R.id.cbVibrate);
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnBack = (ImageButton) findViewById(R.id.screensetting_btnBack);
        tvSave = (TextView) findViewById(R.id.screensetting_tvSave);
        btnRateApp = (Button) findViewById(R.id.btnRateApp);
        btnBuyPro = (Button) findViewById(R.id.btnBuyPro);
        btnShareApp = (Button) findViewById(R.id.btnShareApp);
        // When ads are not allowed, no ad request is made for the ad view.
        if (FMessenger.isAllowToShowAds) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        // The click listeners and the processor's logout helpers use mContext, so it is set here
        // before any click can arrive.
        mContext = this;

        // Runs before the cbNotif listener is attached, so the setChecked calls in initScreen
        // trigger no listener and initScreen sets the enabled states itself.
        mProcessor.initScreen();

        // Opens the in-app ScreenSettingSound screen.
        btnRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(mContext, ScreenSettingSound.class);
                startActivity(mIntent);
            }
        });

        // Launches the store page first and records the Buy Pro event afterwards.
        btnBuyPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torvator.qchatpro")));

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Buy Pro")
                        .setAction("Buy Pro")
                        .build());
            }
        });

        // Sends the event first, then tries the market: URI; if no app handles it, the
        // ActivityNotFoundException branch opens the same search as a web URL.
        btnShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("More Apps")
                        .setAction("More Apps")
                        .build());

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:Example+Apps")));
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id=Example+Apps")));
                }
            }
        });

        // Leaves without calling saveSetting, so checkbox changes are discarded and the shared map
        // is untouched.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Keeps the three dependent boxes usable only while notifications are on; unchecking does
        // not clear their checked state.
        cbNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cbContent.setEnabled(true);
                    cbVibrate.setEnabled(true);
                    cbSound.setEnabled(true);
                } else {
                    cbContent.setEnabled(false);
                    cbVibrate.setEnabled(false);
                    cbSound.setEnabled(false);
                }
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProcessor.saveSetting();
                Toast.makeText(mContext, R.string.saved_settings, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // Tells the rest of the app to log out by broadcast, blanks the stored credentials, then
        // opens sign-in and finishes this screen.
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalBroadcast.sendGeneralBroadCast(mContext, GlobalBroadcast.KEY_DO_LOGOUT);
                mProcessor.clearSavedUserInfo();
                mProcessor.callScreenLogin();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * A non-static inner class, so it reads and writes the activity's fields and checkboxes
     * directly.
     */
    public class ScreenSettingProcessor {

        public ScreenSettingProcessor() {
            settingService = SettingService.getInstance();
        }

        public void initScreen() {
            hashSetting = SettingService.getInstance().hashGlobalSetting;

            // Each of the four keys must be present, because get returns null for a missing key
            // and the equals call would then throw NullPointerException. Example: "1" leaves the
            // box checked, while "0" or "true" leaves it unchecked.
            boolean showNotif = hashSetting.get(Global.SETTING_NOTIFICATION).equals(STRING_TRUE);
            boolean showContent = hashSetting.get(Global.SETTING_SHOW_CONTENT).equals(STRING_TRUE);
            boolean enableVibrate = hashSetting.get(Global.SETTING_VIBRATE).equals(STRING_TRUE);
            boolean enableSound = hashSetting.get(Global.SETTING_SOUND).equals(STRING_TRUE);

            if (showNotif) {
                cbNotif.setChecked(true);

                cbContent.setEnabled(true);
                cbVibrate.setEnabled(true);
                cbSound.setEnabled(true);

            } else {

                cbNotif.setChecked(false);
                cbContent.setEnabled(false);
                cbVibrate.setEnabled(false);
                cbSound.setEnabled(false);
            }

            if (showContent) {
                cbContent.setChecked(true);
            } else {
                cbContent.setChecked(false);
            }

            if (enableSound) {
                cbSound.setChecked(true);
            } else {
                cbSound.setChecked(false);
            }

            if (enableVibrate) {
                cbVibrate.setChecked(true);
            } else {
                cbVibrate.setChecked(false);
            }
        }

        /**
         * Maps each box to "1" or "0". For example, notifications off with sound still ticked
         * stores SETTING_NOTIFICATION "0" and SETTING_SOUND "1". The mutated map is then passed to
         * settingService.saveSetting.
         */
        public void saveSetting() {

            if (cbNotif.isChecked()) {
                hashSetting.put(Global.SETTING_NOTIFICATION, STRING_TRUE);
            } else {
                hashSetting.put(Global.SETTING_NOTIFICATION, STRING_FALSE);
            }

            if (cbContent.isChecked()) {
                hashSetting.put(Global.SETTING_SHOW_CONTENT, STRING_TRUE);
            } else {
                hashSetting.put(Global.SETTING_SHOW_CONTENT, STRING_FALSE);
            }

            if (cbVibrate.isChecked()) {
                hashSetting.put(Global.SETTING_VIBRATE, STRING_TRUE);
            } else {
                hashSetting.put(Global.SETTING_VIBRATE, STRING_FALSE);
            }

            if (cbSound.isChecked()) {
                hashSetting.put(Global.SETTING_SOUND, STRING_TRUE);
            } else {
                hashSetting.put(Global.SETTING_SOUND, STRING_FALSE);
            }

            settingService.saveSetting(hashSetting);
        }

        /**
         * Overwrites the saved username and password with empty strings instead of removing the
         * keys; commit writes synchronously before returning.
         */
        public void clearSavedUserInfo() {
            SharedPreferences.Editor account_info_editor = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit();

            account_info_editor.putString(Global.KEY_SAVED_USERINFO_USERNAME, "");
            account_info_editor.putString(Global.KEY_SAVED_USERINFO_PASSWORD, "");

            account_info_editor.commit();
        }

        /**
         * mContext is this activity, so the cast holds; finishing it keeps Back from returning to
         * settings after logout.
         */
        public void callScreenLogin() {
            Intent mIntent = new Intent(mContext, ScreenSignin.class);
            startActivity(mIntent);
            ((Activity) mContext).finish();
        }
    }
}
