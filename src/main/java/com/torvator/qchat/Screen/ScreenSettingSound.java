/*
 * Screen with a single button that sends the user to the store page of a tone app, reporting a
 * screen view when it opens and a Download Tone event on each tap.
 */
package com.torvator.qchat.Screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvator.qchat.FMessenger;
import com.torvator.qchat.R;

public class ScreenSettingSound extends Activity {

    Button btnDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_setting_sound);

        // The tracker is captured by the button listener for its event hit.
        Tracker t = ((FMessenger) getApplication())
                .getTracker(FMessenger.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Screen TONE");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());


        btnDownload = (Button) findViewById(R.id.btnDownloadTone);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the market: URI first; if no installed app handles it,
                // ActivityNotFoundException opens the same page as a web URL. The event is sent
                // after whichever launch succeeds.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torvator.tone")));
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.torvator.tone")));
                }

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Download Tone")
                        .setAction("Download Tone")
                        .build());
            }
        });

    }
}
