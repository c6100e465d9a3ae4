/*
 * Sign-in screen that passes credentials to a background service by broadcast and waits for the
 * answer in another broadcast. onCreate binds the views, then the inner processor starts the
 * service if it is not running and registers a receiver for login success and failure. A tap on
 * Login checks the network and non-empty input, broadcasts the credentials and locks the form
 * while it waits. On success the receiver stores the credentials in default preferences, opens the
 * home screen and finishes; on failure it unlocks the form and shows a message.
 */
package com.torvator.qchat.Screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvator.qchat.FMessenger;
import com.torvator.qchat.Global;
import com.torvator.qchat.R;
import com.torvator.qchat.Utils.GlobalBroadcast;
import com.torvator.qchat.Utils.GlobalUtils;
import com.torvator.qchat.Utils.NetworkStatus;
import com.torvator.qchat.Utils.StartServiceHelper;
import com.torvator.qchat.Utils.StringEncryption;
import com.torvator.qchat.Utils.StringUtils;

public class ScreenSignin extends Activity {

    Context mContext;

    EditText edtUsername;
    EditText edtPassword;
    TextView tvStatus;
    Button btnLogin;
    ProgressBar progressbar;

    ScreenSignInProcessor mProcessor;
    /**
     * Created and registered in initScreen, and unregistered in onDestroy.
     */
    BroadcastReceiver loginReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_signin);

        Tracker t = ((FMessenger) getApplication())
                .getTracker(FMessenger.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Screen Signin");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        mContext = this;

        // Must be assigned before initScreen runs, because initScreen calls its helpers through
        // this field.
        mProcessor = new ScreenSignInProcessor();

        edtUsername = (EditText) findViewById(R.id.screensignin_edtUsername);
        edtPassword = (EditText) findViewById(R.id.screensignin_edtPassword);
        tvStatus = (TextView) findViewById(R.id.screensignin_tvStatus);
        progressbar = (ProgressBar) findViewById(R.id.screensignin_progress);
        btnLogin = (Button) findViewById(R.id.screensignin_btnLogin);

        mProcessor.initScreen();

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username is trimmed, but the password is taken exactly as typed, so its
                // spaces count.
                String username = edtUsername.getText().toString().trim();
                String password = edtPassword.getText().toString();

                mProcessor.doLogin(username, password);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initScreen, so the receiver does not outlive the activity
        // and touch its destroyed views.
        unregisterReceiver(loginReceiver);
    }

    void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Disables the form while a login is pending, which also keeps the fields unchanged so the
     * receiver can reread them on success.
     */
    void lockUI() {
        edtUsername.setEnabled(false);
        edtPassword.setEnabled(false);
        btnLogin.setEnabled(false);
        progressbar.setVisibility(View.VISIBLE);
    }

    void unlockUI() {
        edtUsername.setEnabled(true);
        edtPassword.setEnabled(true);
        btnLogin.setEnabled(true);
        progressbar.setVisibility(View.GONE);
    }

    class ScreenSignInProcessor {

        public void initScreen() {
            mProcessor.checkAndStartService();
            mProcessor.registerBroadCastReceiver();
        }

        public void checkAndStartService() {
            if (!GlobalUtils.isServiceRunning(mContext)) {
                StartServiceHelper.startService(mContext);
            }
        }

        public void registerBroadCastReceiver() {
            IntentFilter login_filter = new IntentFilter();
            login_filter.addAction(GlobalBroadcast.KEY_LOGIN_FAILED);
            login_filter.addAction(GlobalBroadcast.KEY_LOGIN_SUCCESS);

            // The broadcast carries only the outcome, so on success the receiver reads the
            // submitted username and password back from the locked fields.
            loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(GlobalBroadcast.KEY_LOGIN_SUCCESS)) {
                        tvStatus.setText(getString(R.string.login_success));

                        String username = edtUsername.getText().toString().trim();
                        // The stored password goes through StringEncryption.encrypt, while the
                        // username is stored as trimmed.
                        String password = StringEncryption.encrypt(edtPassword.getText().toString(), "ENCRYPTION_KEY_PLACEHOLDER");

                        ScreenSignInProcessor.this.saveAccountInfo(username, password);

                        // Unlocks before leaving, then finishes so that Back from the home screen
                        // does not return here.
                        unlockUI();
                        startActivity(new Intent(ScreenSignin.this, ScreenHome.class));
                        finish();

                    } else if (action.equals(GlobalBroadcast.KEY_LOGIN_FAILED)) {
                        unlockUI();
                        tvStatus.setText(getString(R.string.login_failed));

                    }
                }
            };

            GlobalUtils.registerAppReceiver(mContext, loginReceiver, login_filter);
        }

        /**
         * Three outcomes, each shown in tvStatus: no network, an empty field, or the request sent
         * with the form locked until a login broadcast comes back. Example: a username of "   "
         * trims to "" and fails validation, so nothing is sent.
         */
        public void doLogin(String username, String password) {

            if (NetworkStatus.getNetworkStatus(mContext) != NetworkStatus.TYPE_NOT_CONNECTED) {
                if (isValidData(username, password)) {

                    GlobalBroadcast.sendLoginBroadCast(mContext, username, password);

                    tvStatus.setText(getString(R.string.login_logging));

                    lockUI();
                } else {
                    tvStatus.setText(getString(R.string.login_empty_data));
                }
            } else {
                tvStatus.setText(getString(R.string.login_no_network));
            }
        }

        /**
         * commit writes synchronously and replaces any credentials saved earlier under the same
         * keys.
         */
        public void saveAccountInfo(String username, String password) {
            SharedPreferences.Editor account_info_editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

            account_info_editor.putString(Global.KEY_SAVED_USERINFO_USERNAME, username);
            account_info_editor.putString(Global.KEY_SAVED_USERINFO_PASSWORD, password);

            account_info_editor.commit();
        }

        /**
         * Both values must be non-null and non-empty; because the password is not trimmed, a
         * password of only spaces passes.
         */
        public boolean isValidData(String username, String password) {
            return !StringUtils.isNullOrEmpty(username) && !StringUtils.isNullOrEmpty(password);
        }
    }

}
