/*
 * Bridges a restart of the join screen. Once resumed, a worker thread waits three seconds and asks
 * WifiManager to turn Wi-Fi on, then shows a please-wait message through runOnUiThread. After
 * three more seconds it opens vcalljoin and finishes. onPause interrupts the thread, and an
 * interrupt during either wait finishes this activity without opening vcalljoin.
 */
package com.zenrozo.wificalls;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class vcljhelp extends Activity {
    public TextView messageText;
    public Thread waitThread = null;
    /**
     * Taken from the application context and not the activity, so the manager does not hold on to
     * this activity.
     */
    public WifiManager wifiManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wifihelp);


        TextView nameText = (TextView) findViewById(R.id.inam);
        ImageView image = (ImageView) findViewById(R.id.img);
        messageText = (TextView) findViewById(R.id.txt);

        nameText.setText(getString(R.string.calls));
        image.setImageDrawable(getResources().getDrawable(R.drawable.vcallico));

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	}


    @Override
    public void onDestroy() {
        finish();
        super.onDestroy();
	}


    @Override
    public void onPause() {
        if (waitThread != null) {
            waitThread.interrupt();
            waitThread = null;
        }

        super.onPause();
	}


	@Override
	public void onResume() {
        // A new thread is created only when none exists; onPause clears the field so the next
        // resume starts fresh.
        if (waitThread == null) {
            waitThread = new Thread(
                new Runnable(){
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000L);
                            wifiManager.setWifiEnabled(true);
                            // The text is changed on the main thread because views cannot be
                            // touched from this worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageText.setText(getString(R.string.plzwtld));
                                }
                            });
                            Thread.sleep(3000L);
                            // Checked again because an interrupt that arrives outside a sleep sets
                            // only the flag; without this check vcalljoin could open after the
                            // user has left.
                            if (!Thread.currentThread().isInterrupted()) {
                                Intent i = new Intent(vcljhelp.this, vcalljoin.class);
                                startActivity(i);
                                finish();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt during either wait means the screen was paused, so this
                            // activity closes instead of moving on.
                            finish();
                        }
                    }
                }
            );

            waitThread.start();
        }
		super.onResume();
	}
}
