/*
 * Launch screen: it shows its layout fullscreen with the navigation bar hidden, makes a one-time
 * install-referrer connection on the first run, then opens the home activity and finishes itself.
 * The first creation in a process waits 900 ms before forwarding; later creations forward at once.
 * The paused flag is set in onPause and cleared in onResume. When the screen is not in front, this
 * flag stops the forward, but the activity still finishes.
 */
package com.zenrozo.wificalls;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class MainActivity extends Activity {

    /**
     * Static, so it lasts for the whole process. It is 0 until the first onCreate raises it to 1,
     * so only that first launch gets the splash delay.
     */
    public static int startedFlag = 0;
    public static int connectHintShown = 0;
    public int paused = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Referrer tracking
        final SharedPreferences prefs = getSharedPreferences("buttons", MODE_PRIVATE);
        try {
            // The default is true, so this block runs only while the key is absent, which means
            // the first launch after install or after the app data is cleared.
            if (prefs.getBoolean("onceainstall", true)) {
                SharedPreferences.Editor editor = prefs.edit();
                // The flag is cleared before connecting, so a connection that throws below is not
                // retried on later launches.
                editor.putBoolean("onceainstall", false);
                editor.apply();
                final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int i) {
                        // Close the referrer connection once setup has finished
                        referrerClient.endConnection();
                    }
                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                    }
                });
            }
        } catch (RuntimeException ignored) {
        }

        // Show splash delay
        if (startedFlag == 0) {
            startedFlag++;
            // A single 900 ms interval: onTick does nothing and onFinish does the forward.
            new CountDownTimer(900, 900) {
                @Override
                public void onTick(long millisUntilFinished) {}
                @Override
                public void onFinish() {
                    // If the user left during the delay, home is not opened, but finish still
                    // closes this screen.
                    if (paused == 0) {
                        Intent i = new Intent(MainActivity.this, home.class);
                        MainActivity.this.startActivity(i);
                    }
                    finish();
                }
            }.start();
        } else {
            if (paused == 0) {
                Intent i = new Intent(MainActivity.this, home.class);
                MainActivity.this.startActivity(i);
            }
            finish();
        }
    }

    @Override
    public void onDestroy() {
        finish();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        paused = 1;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = 0;
        super.onResume();
    }
}
