/*
 * Runs the home screen: it lists recent messages, makes sure the background service is running,
 * listens for login-state and new-message broadcasts, and logs in automatically with the saved
 * account. onCreate finds the views, sets up banner and interstitial ads when they are allowed,
 * and hands control to the inner ScreenHomeProcessor through initScreen. initScreen either loads
 * history and broadcasts a login request, or sends the user to the sign-in screen and finishes
 * this activity. The processor shares the adapter, both receivers and the status label with the
 * activity as outer-class fields, and mAdapter is set only in initListMessage. Back presses open a
 * rate-or-exit dialog instead of closing at once.
 */
package com.torvator.qchat.Screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvator.qchat.Adapter.ScreenHomeMessageAdapter;
import com.torvator.qchat.Core.ChatEngine;
import com.torvator.qchat.FMessenger;
import com.torvator.qchat.Global;
import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.R;
import com.torvator.qchat.Service.QHistoryService;
import com.torvator.qchat.Utils.GlobalBroadcast;
import com.torvator.qchat.Utils.GlobalUtils;
import com.torvator.qchat.Utils.NetworkStatus;
import com.torvator.qchat.Utils.StartServiceHelper;
import com.torvator.qchat.Utils.StringEncryption;
import com.torvator.qchat.Utils.StringUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class ScreenHome extends FragmentActivity {
    ViewPager pager;
    TabPageIndicator titleIndicator;

    Context mContext;
    Bundle bundle;
    ScreenHomeProcessor mProcessor;
    /**
     * Created and registered in ScreenHomeProcessor.registerBroadCastReceiver, and unregistered in
     * onDestroy.
     */
    BroadcastReceiver loginReceiver;
    /**
     * Created in registerMessageReceiver and registered through GlobalUtils.registerAppReceiver,
     * not directly on the context.
     */
    BroadcastReceiver messageReceiver;
    /**
     * Stays null until initListMessage runs, so onResume and the message receiver check for null
     * before using it.
     */
    ScreenHomeMessageAdapter mAdapter;
    TextView tvStatus;

    ImageView btnContacts;
    ListView lvMessage;
    ImageButton btnSetting;
    /**
     * Created only when ads are allowed, and only in that case is it loaded or shown.
     */
    private InterstitialAd interstitial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_home2);
        if (FMessenger.isAllowToShowAds) {
            //setup ads
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
            // Create the interstitial.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.admob_fullscreen_ads_id));
        }

        bundle = savedInstanceState;

        mContext = this;

        // Built before initScreen is called; as an inner class it reads and assigns this
        // activity's fields directly.
        mProcessor = new ScreenHomeProcessor();

        btnContacts = (ImageView)findViewById(R.id.screenhome_ivContacts);
        lvMessage = (ListView)findViewById(R.id.screenhome_lvMessage);
        btnSetting = (ImageButton)findViewById(R.id.screenhome_btnSetting);
        tvStatus = (TextView)findViewById(R.id.screenhome_tvStatus);

        //GA
        Tracker t = ((FMessenger) getApplication()).getTracker(FMessenger.TrackerName.APP_TRACKER);
        t.setScreenName("Screen Home");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Called after the views are found, because it may fill lvMessage and registers a receiver
        // that writes to tvStatus; it may also finish the activity by opening sign-in.
        mProcessor.initScreen();

        lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent scrChat = new Intent(mContext,ScreenChat.class);
                // The clicked row's partner id goes to the chat screen as the "id" extra, and row
                // index i is looked up in the same adapter that fills the list.
                scrChat.putExtra("id", mAdapter.getItem(i).getPartnerId());
                startActivity(scrChat);
            }
        });

        View empty = findViewById(R.id.lvEmpty);
        TextView tvCreateChat = (TextView)empty.findViewById(R.id.empty_textview);
        tvCreateChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Contacts opens only while the chat engine reports a login; otherwise a short
                // toast explains why nothing opened.
                if (ChatEngine.getInstance().isLogged) {
                    startActivity(new Intent(ScreenHome.this,ContactActivity.class));
                } else {
                    Toast.makeText(mContext,getString(R.string.not_yet_logged), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The empty view shows while the adapter has no rows, and its text opens contacts under
        // the same login check as the contacts button.
        lvMessage.setEmptyView(empty);
        lvMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i,
                                           long l) {
                String friendId = mAdapter.getItem(i).getPartnerId();
                showDeleteDialog(i, friendId);
                // Returning true consumes the long press, so the item click handler does not also
                // open the chat.
                return true;
            }

        });

        btnContacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ChatEngine.getInstance().isLogged) {
                    startActivity(new Intent(ScreenHome.this,ContactActivity.class));
                } else {
                    Toast.makeText(mContext,getString(R.string.not_yet_logged), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ChatEngine.getInstance().isLogged) {
                    startActivity(new Intent(mContext,ScreenSetting.class));
                } else {
                    Toast.makeText(mContext,getString(R.string.not_yet_logged), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Reached from the AdListener two seconds after the ad loads; the isLoaded check makes the
     * call do nothing if the ad is not ready.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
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
    protected void onResume() {
        super.onResume();
        // Redraws rows from the adapter's current data when the screen comes back; the adapter is
        // null when initScreen went to sign-in instead of loading history.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is caught so destruction carries on; both calls share
        // one try, so an exception from the first skips the second.
        try {
            unregisterReceiver(loginReceiver);
            unregisterReceiver(messageReceiver);
        } catch (Exception ex) {

        }
    }

    /**
     * The position and friend id are captured at long-press time; confirming removes the friend's
     * stored messages, then the row at that position, and the negative button only closes the
     * dialog.
     */
    public void showDeleteDialog(final int position, final String friendId) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        QHistoryService.getInstance(null,null).deleteMessagesByFriendId(friendId);
                        mAdapter.deleteItem(position);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.do_you_want_to_delete)).setPositiveButton(getString(R.string.delete), dialogClickListener)
                .setNegativeButton(getString(R.string.dont_delete), dialogClickListener).show();
    }

    private void showExitDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the app's store page to rate it
                        final String appName = mContext.getPackageName();
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + appName)));
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.rate_description)).setPositiveButton(getString(R.string.rate_app_dialog), dialogClickListener)
                .setNegativeButton(getString(R.string.exit_app), dialogClickListener).show();
    }
    @Override
    public void onBackPressed() {
        showExitDialog();
    }
    /**
     * Returning true for the back key consumes it, so the default back handling never runs and the
     * exit dialog appears instead, as in onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Non-static inner class, so its methods work directly on the activity's views, adapter,
     * receivers and interstitial.
     */
    public class ScreenHomeProcessor {

        public void initListMessage () {
            // The list from the history service goes into a new adapter, which replaces any
            // earlier one on lvMessage.
            ArrayList<QMessage> listMessage = QHistoryService.getInstance(null,null).getListLastMessage();

            mAdapter = new ScreenHomeMessageAdapter(mContext,listMessage);
            lvMessage.setAdapter(mAdapter);
        }

        public void initScreen() {
            // start service if not running
            if (!GlobalUtils.isServiceRunning(mContext)) {
                StartServiceHelper.startService(mContext);
            }
            // Registered in both branches below and before any login broadcast is sent, so the
            // status label can react to the result of the auto-login.
            registerBroadCastReceiver();

            // Check if there are any preference data
            if (isHavePreferenceData()) {
                //get saved preference data
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                String username = settings.getString(Global.KEY_SAVED_USERINFO_USERNAME, "");
                String password = settings.getString(Global.KEY_SAVED_USERINFO_PASSWORD, "");

                // The listener is attached right after loadAd; once the ad loads, it is shown two
                // seconds later through a Handler on the current thread.
                if (FMessenger.isAllowToShowAds) {
                    // preHome full screen ads
                    AdRequest adRequestFullScreen = new AdRequest.Builder().build();
                    // Begin loading your interstitial.
                    interstitial.loadAd(adRequestFullScreen);
                    // Set the AdListener.
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {

                            // show the interstitial 2 seconds after it has loaded
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    displayInterstitial();
                                }
                            }, 2000);
                        }
                    });
                }

                // Sets up the history service for this username before initListMessage and the
                // delete dialog use it with null arguments.
                QHistoryService.getInstance(mContext,username);
                //load recent message
                initListMessage();
                //log in with the saved account
                if (NetworkStatus.getNetworkStatus(mContext) != NetworkStatus.TYPE_NOT_CONNECTED && !ChatEngine.getInstance().isLogged) {

                    // An empty value broadcasts the no-data action, which loginReceiver turns into
                    // a jump to sign-in.
                    if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
                        GlobalBroadcast.sendGeneralBroadCast(mContext, GlobalBroadcast.KEY_LOGIN_NODATA);
                    } else {
                        // The password is stored encrypted and is decrypted with the same key that
                        // getSavedPassword uses, then sent with the username in a login broadcast.
                        String decryptedPassword = StringEncryption.decrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
                        GlobalBroadcast.sendLoginBroadCast(getApplicationContext(),username,decryptedPassword);

                        // The rating prompt logic runs only on launches where a login broadcast
                        // was actually sent.
                        final AppRater appRater = new AppRater(mContext);
                        appRater.app_launched();
                    }
                }
            } else {
                callScreenLogin();
            }
        }

        public void registerBroadCastReceiver() {
            // Five actions are filtered: three login states, missing saved data and network loss;
            // each one has its own branch below.
            IntentFilter login_filter = new IntentFilter();
            login_filter.addAction(GlobalBroadcast.KEY_LOGIN_FAILED);
            login_filter.addAction(GlobalBroadcast.KEY_LOGIN_SUCCESS);
            login_filter.addAction(GlobalBroadcast.KEY_LOGIN_LOGGING);
            login_filter.addAction(GlobalBroadcast.KEY_LOGIN_NODATA);
            login_filter.addAction(GlobalBroadcast.KEY_NETWORK_DISCONNECTED);
            loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The label becomes visible for every action before the branch runs, including
                    // the no-data case, which leaves the screen anyway.
                    tvStatus.setVisibility(View.VISIBLE);
                    // Only success hides the label again, 2000 ms later; failed, logging-in and
                    // no-network messages stay until the next broadcast replaces them.
                    if (action.equals(GlobalBroadcast.KEY_LOGIN_SUCCESS)) {
                        tvStatus.setText(getString(R.string.login_success));
                        tvStatus.setBackgroundColor(Color.parseColor("#14e715"));
                        //hide after 2 sec
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                tvStatus.setVisibility(View.GONE);
                            }
                        }, 2000);
                    } else if (action.equals(GlobalBroadcast.KEY_LOGIN_FAILED)) {
                        tvStatus.setText(getString(R.string.login_failed));
                        tvStatus.setBackgroundColor(Color.parseColor("#e51c23"));
                    } else if (action.equals(GlobalBroadcast.KEY_LOGIN_LOGGING)) {
                        tvStatus.setText(getString(R.string.login_logging));
                        tvStatus.setBackgroundColor(Color.parseColor("#ffc107"));
                    } else if (action.equals(GlobalBroadcast.KEY_LOGIN_NODATA)) {
                        // Saved credentials are missing, so the sign-in screen opens and this
                        // activity finishes.
                        callScreenLogin();
                    } else if (action.equals(GlobalBroadcast.KEY_NETWORK_DISCONNECTED)) {
                        tvStatus.setText(getString(R.string.login_no_network));
                        tvStatus.setBackgroundColor(Color.parseColor("#e51c23"));
                    }
                }
            };
            // Registered on mContext, which is this activity, so it must be unregistered before
            // the activity is gone, as onDestroy does.
            mContext.registerReceiver(loginReceiver, login_filter);
            registerMessageReceiver();
        }

        public void registerMessageReceiver() {
            IntentFilter message_filter = new IntentFilter();
            message_filter.addAction(GlobalBroadcast.KEY_NEW_MESSAGE);
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    try {
                        if (action.equals(GlobalBroadcast.KEY_NEW_MESSAGE)) {
                            // The new message is read from the extras under KEY_GET_MESSAGE and
                            // cast; missing extras or a wrong type throw and are caught below, so
                            // the broadcast is dropped.
                            QMessage newMessage = (QMessage) intent.getExtras().get(Global.KEY_GET_MESSAGE);

                            // Messages that arrive before initListMessage has made an adapter are
                            // not kept.
                            if (mAdapter != null) {
                                mAdapter.addMessage(newMessage);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            };
            GlobalUtils.registerAppReceiver(mContext, messageReceiver, message_filter);
        }

        /**
         * Unregisters the same two receivers that onDestroy does, this time through mContext.
         */
        public void unRegisterReceiver() {
            mContext.unregisterReceiver(loginReceiver);
            mContext.unregisterReceiver(messageReceiver);
        }

        /**
         * The activity finishes after starting sign-in, so backing out of sign-in does not return
         * to this screen.
         */
        public void callScreenLogin() {
            startActivity(new Intent(mContext, ScreenSignin.class));
            ((Activity)mContext).finish();
        }

        /**
         * Empties both saved keys with a synchronous commit, after which isHavePreferenceData
         * returns false and the next initScreen goes to sign-in.
         */
        public void clearSavedUserInfo () {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Global.KEY_SAVED_USERINFO_USERNAME, "");
            editor.putString(Global.KEY_SAVED_USERINFO_PASSWORD, "");
            editor.commit();
        }

        /**
         * For example, a saved username with an empty password gives false, so initScreen calls
         * callScreenLogin.
         */
        public boolean isHavePreferenceData() {
            //get saved preference data
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            String username = settings.getString(Global.KEY_SAVED_USERINFO_USERNAME, "");
            String password = settings.getString(Global.KEY_SAVED_USERINFO_PASSWORD, "");

            if (StringUtils.isNullOrEmpty(username) ||
                    StringUtils.isNullOrEmpty(password))
            {
                return false;
            }

            return true;
        }

        /**
         * Returns an empty string when no username is saved.
         */
        public String getSavedUsername() {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            return settings.getString(Global.KEY_SAVED_USERINFO_USERNAME, "");
        }

        /**
         * Decrypts the stored value with the same key used in initScreen, so the caller gets the
         * plain password.
         */
        public String getSavedPassword() {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            String password = settings.getString(Global.KEY_SAVED_USERINFO_PASSWORD, "");
            return StringEncryption.decrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
        }

    }

}
