/*
 * Shows a full-screen walkie-talkie help screen that, while visible, waits 3 seconds, turns Wi-Fi
 * on, shows a wait hint, waits 3 more seconds, then opens walkijoin and closes itself; leaving the
 * screen cancels the wait and closes it.
 */
package com.zenrozo.wificalls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class walkiejhelp extends Activity {

    public WifiManager wifiManager;
    public TextView hintView;
    public Thread wait;
    @Override public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wifihelp);
        TextView head=findViewById(R.id.inam);
        ImageView logo=findViewById(R.id.img);
        hintView=findViewById(R.id.txt);

        head.setText(getString(R.string.walkie));
        logo.setImageDrawable(getResources().getDrawable(R.drawable.walkieico));

        // wait is null whenever no timer thread is running, which lets onResume start only one.
        wait=null;
        wifiManager =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onPause() {
        // Interrupting the sleeping thread makes it finish the activity instead of opening
        // walkijoin.
        if (wait!=null) { wait.interrupt(); wait=null; }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(wait==null) {
            wait=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        wifiManager.setWifiEnabled(true);
                        runOnUiThread(new Runnable() { @Override public void run() { hintView.setText(getString(R.string.plzwtld)); } });
                        Thread.sleep(3000);
                        // This check covers an interrupt that arrives after the second sleep has
                        // returned, so walkijoin is not opened from a paused screen.
                        if (!Thread.currentThread().isInterrupted()) { Intent intent = new Intent(walkiejhelp.this, walkijoin.class); startActivity(intent); finish(); }
                    } catch (InterruptedException e) { finish(); }
                }
            });
            wait.start();
        }super.onResume();
    }

    @Override
    public void onDestroy() { finish(); super.onDestroy(); }
}
