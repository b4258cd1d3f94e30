/*
 * Runs the host's call screen. On creation it starts the vcallhomeforg service with the start
 * action. Every way out (back, end call, join, error OK) sends that service the stop action before
 * finishing. While the activity is resumed, a background thread posts refreshCallState to the main
 * thread once a second. That method reads the static callStatus, errorPending and shouldFinish
 * fields that the service writes, and clears each one it acts on. It moves the layout into the
 * in-call state when callStatus reaches 4. joinMode is written here to tell the service whether to
 * restore Wi-Fi when it stops.
 */
package com.zenrozo.wificalls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class vcallhome extends Activity {
    /**
     * Becomes 1 only when the service reports callStatus 4. From then on back presses are ignored,
     * and the end-call and error paths reset vcallhomeforg.joinMode to 0.
     */
    int inCall = 0;
    /**
     * Created in onResume, then interrupted and cleared in onPause. So at most one poller runs,
     * and only while the activity is in the foreground.
     */
    private Thread checkThread;
    /**
     * Latches to 1 the first time errorPending is seen and is never reset. The error dialog is
     * shown once per activity, even though errorPending stays 1 on every later poll.
     */
    int alertPending = 0;
    /**
     * Posted through handler by the poller, so refreshCallState runs on the UI thread where it may
     * touch views.
     */
    private Runnable stateChecker = new Runnable() {
        @Override
        public void run() {
            refreshCallState();
        }
    };
    /**
     * Built with no looper while the activity is being constructed, so it binds to the main
     * thread's looper.
     */
    private Handler handler = new Handler();
    ImageButton joinButton, endCallButton;
    /**
     * Static so the service can write it. vcallhomeforg sets it to 1 at the end of stopping, and
     * the next poll clears it and finishes. onCreate and the service's start reset it to 0 so a
     * stale 1 from an earlier call cannot close a new screen.
     */
    static int shouldFinish;
    android.net.wifi.WifiManager wfm;
    TextView txt, conted;
    ImageView profil;
    ConstraintLayout rvone;
    /**
     * Stays null if the lookup throws. The join handler then skips the Wi-Fi disconnect and still
     * continues.
     */
    ConnectivityManager conn = null;

    /**
     * Builds a cancelable dialog from the imgtxtalert layout with the help image and text. Its
     * single button only dismisses it. It is shown from the help button and once automatically on
     * first launch.
     */
    private void showHelpDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(vcallhome.this);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.gotit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        LayoutInflater inflater = vcallhome.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.imgtxtalert, null);
        alert.setView(dialogView);
        ImageView hotimg = (ImageView)dialogView.findViewById(R.id.img);
        TextView hottxt = (TextView)dialogView.findViewById(R.id.txt);

        hotimg.setImageDrawable(vcallhome.this.getResources().getDrawable(R.drawable.voicallalert));
        hottxt.setText(getString(R.string.vcallhelp));
        alert.show();
    }

    /**
     * Explains the microphone permission before asking for it. It is not cancelable, so the user
     * must pick a button. Decline only shows a toast and leaves the join untried. Allow requests
     * RECORD_AUDIO with request code 4. The join itself happens on a later tap, once
     * checkSelfPermission reports the permission granted.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(vcallhome.this);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        LayoutInflater inflater = vcallhome.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.permissionexp, null);
        dialog.setView(dialogView);
        ImageView permimg = (ImageView)dialogView.findViewById(R.id.img);
        TextView permtyp = (TextView)dialogView.findViewById(R.id.typ);
        TextView permexp = (TextView)dialogView.findViewById(R.id.exp);
        Button allow = (Button)dialogView.findViewById(R.id.ok);
        Button nothanks = (Button)dialogView.findViewById(R.id.cancel);
        permimg.setImageDrawable(getResources().getDrawable(R.drawable.recorder));
        permtyp.setText(getString(R.string.microph));
        permexp.setText(getString(R.string.micexp));
        nothanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Toast.makeText(vcallhome.this, getString(R.string.permdeny), Toast.LENGTH_LONG).show();
            }
        });
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                ActivityCompat.requestPermissions(vcallhome.this,new String[] {Manifest.permission.RECORD_AUDIO},4);
            }
        });
        dialog.show();
    }

    // Polled once a second to mirror the call service's state in the UI.
    private void refreshCallState() {
        // errorPending is set by any service thread that fails to open its socket or audio object.
        // alertPending keeps this from stacking a new dialog every second.
        if (vcallhomeforg.errorPending.get() == 1 && alertPending == 0) {
            alertPending = 1;
            showReappDialog();
        }
        // Codes written by vcallhomeforg: 1 group created, 2 group creation failed, 3 starting the
        // threads threw, 4 a peer completed the handshake. Each branch resets the code to 0 so an
        // event is handled once.
        if (vcallhomeforg.callStatus == 1) {
            vcallhomeforg.callStatus = 0;
            txt.setText(getString(R.string.rdytorec));
        }
        else if (vcallhomeforg.callStatus == 2 || vcallhomeforg.callStatus == 3){
            vcallhomeforg.callStatus = 0;
            showReappDialog();
        }
        else if (vcallhomeforg.callStatus == 4){
            // Switches to the in-call layout. Join is hidden and disabled, end-call is shown, and
            // the waiting view gives way to the profile image and the connected text.
            vcallhomeforg.callStatus = 0;
            joinButton.setEnabled(false);
            joinButton.setVisibility(View.INVISIBLE);
            endCallButton.setEnabled(true);
            endCallButton.setVisibility(View.VISIBLE);
            rvone.setVisibility(View.INVISIBLE);
            profil.setVisibility(View.VISIBLE);
            conted.setVisibility(View.VISIBLE);
            inCall = 1;
        }
        // Cleared before finishing so the flag is consumed exactly once.
        if (vcallhome.shouldFinish == 1) {
            vcallhome.shouldFinish = 0;
            finish();
        }
    }

    /**
     * Non-cancelable error dialog whose OK button is the only way out, and it stops the service.
     * When a call is in progress, joinMode is first forced to 0 so the service's stop path
     * restores the saved Wi-Fi state. Both branches target the same service.
     */
    private void showReappDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(vcallhome.this);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent endeffectintent;
                if(inCall == 0){
                    endeffectintent = new Intent(vcallhome.this, vcallhomeforg.class);
                }
                else{
                    vcallhomeforg.joinMode = 0;
                    endeffectintent = new Intent(vcallhome.this, vcallhomeforg.class);
                }
                // The service handles this action in onStartCommand by running its full teardown.
                endeffectintent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                startService(endeffectintent);
                vcallhome.super.finish();
                dialog.cancel();
            }
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        LayoutInflater inflater = vcallhome.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.imgtxtalert, null);
        alert.setView(dialogView);
        ImageView hotimg = (ImageView)dialogView.findViewById(R.id.img);
        TextView hottxt = (TextView)dialogView.findViewById(R.id.txt);

        hotimg.setImageDrawable(vcallhome.this.getResources().getDrawable(R.drawable.hotspotico));
        hottxt.setText(getString(R.string.reapp));
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing during a call (inCall 1), so the call can only be ended by the
        // end-call button or the service notification. Otherwise back stops the service and closes
        // the screen, and super.onBackPressed is never called.
        if(inCall == 0) {
            Intent myIntent = new Intent(vcallhome.this, vcallhomeforg.class);
            myIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            startService(myIntent);
            vcallhome.super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23+ the status bar is drawn white with dark icons, since the light-status-bar
        // flag needs that level. Older versions go full screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        else{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_vcallhome);
        // The ads initialization result is ignored, and the banner request is sent straight away.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Hardware volume keys adjust the voice-call stream, the same stream the service's
        // AudioTrack plays on.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Holds only the firstvcall flag checked at the end of this method.
        SharedPreferences conprefs = getSharedPreferences("speepref", Context.MODE_PRIVATE);
        joinButton = (ImageButton) findViewById(R.id.join);
        txt = (TextView) findViewById(R.id.txt);
        endCallButton = (ImageButton) findViewById(R.id.endcall);
        ImageButton helpbtn = (ImageButton)findViewById(R.id.help);
        conted = (TextView)findViewById(R.id.conted);
        profil = (ImageView)findViewById(R.id.profil);
        rvone = (ConstraintLayout)findViewById(R.id.rvone);
        wfm = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        try {
            conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (NullPointerException e) {
        }
        // Leaves hosting in order to join another device's call. It sets joinMode 1, drops any
        // current Wi-Fi link, opens vcalljoin, then stops the host service and closes. On API 23+
        // the microphone permission must already be granted, otherwise only the explanation dialog
        // is shown. Older versions grant permissions at install, so the else branch repeats the
        // same steps without the check.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (ContextCompat.checkSelfPermission(vcallhome.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                    }
                    else{
                        Intent endeffectintent;
                        vcallhomeforg.joinMode = 1;
                        // Drop the current Wi-Fi link before joining the call network.
                        if (conn != null) {
                            // getNetworkInfo returns null where Wi-Fi is not a supported network
                            // type. The resulting NPE is swallowed, so the join still proceeds.
                            try {
                                boolean wifiConnected;
                                if (conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
                                    wifiConnected = true;
                                else
                                    wifiConnected = false;
                                if (wifiConnected) {
                                    wfm.disconnect();
                                }
                            } catch (NullPointerException e) {
                            }
                        }
                        Intent intent;
                        intent = new Intent(vcallhome.this, vcalljoin.class);
                        vcallhome.this.startActivity(intent);
                        // The host service is stopped after vcalljoin starts. Because joinMode is
                        // already 1, its stop path skips the Wi-Fi restore and the disconnect
                        // above stays in effect.
                        endeffectintent = new Intent(vcallhome.this, vcallhomeforg.class);
                        endeffectintent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                        startService(endeffectintent);
                        vcallhome.super.finish();
                    }
                }
                else{
                    Intent endeffectintent;
                    vcallhomeforg.joinMode = 1;
                    if (conn != null) {
                        try {
                            boolean wifiConnected;
                            if (conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
                                wifiConnected = true;
                            else
                                wifiConnected = false;
                            if (wifiConnected) {
                                wfm.disconnect();
                            }
                        } catch (NullPointerException e) {
                        }
                    }
                    Intent intent;
                    intent = new Intent(vcallhome.this, vcalljoin.class);
                    vcallhome.this.startActivity(intent);
                    endeffectintent = new Intent(vcallhome.this, vcallhomeforg.class);
                    endeffectintent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    startService(endeffectintent);
                    vcallhome.super.finish();
                }
            }
        });
        // Resets joinMode only during a call, so the stop path puts Wi-Fi back as it was. In both
        // cases it then stops the service and closes.
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inCall == 1){
                    vcallhomeforg.joinMode = 0;
                }
                Intent endeffectintent = new Intent(vcallhome.this, vcallhomeforg.class);
                endeffectintent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                startService(endeffectintent);
                vcallhome.super.finish();
            }
        });
        helpbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        shouldFinish = 0;
        // This action makes the service create the Wi-Fi Direct group and its audio threads. The
        // outcome arrives later through callStatus.
        Intent startforgint = new Intent(vcallhome.this, vcallhomeforg.class);
        startforgint.setAction("ACTION_START_FOREGROUND_SERVICE");
        startService(startforgint);
        // firstvcall defaults to true. The help dialog therefore shows on the very first launch
        // only, because the flag is then written false.
        if(conprefs.getBoolean("firstvcall", true)){
            SharedPreferences.Editor editor = conprefs.edit();
            editor.putBoolean("firstvcall",false);
            editor.apply();
            showHelpDialog();
        }
    }

    @Override
    protected void onPause() {
        // The interrupt ends the poller, either through sleep throwing or through the loop test.
        // No flags are read while paused; they wait for the fresh thread that onResume starts.
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (checkThread == null) {
            // Sleeps one second, then posts stateChecker. An interrupt during sleep restores the
            // flag and breaks out. Any other exception just starts the next cycle.
            checkThread = new Thread() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(1000);
                            handler.post(stateChecker);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            };
            checkThread.start();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        vcallhome.this.finish();
        super.onDestroy();
    }
}
