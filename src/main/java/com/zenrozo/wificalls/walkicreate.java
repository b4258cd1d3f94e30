/*
 * Runs the group-creating screen. onCreate resets static state, saves the music volume and raises
 * it to maximum, and starts the walkicrtforg service. While resumed, a worker thread posts
 * tickTask once a second, and updateCountdown reads the static fields pendingAction,
 * countdownSeconds, peerJoined, joinedNote and threadDone. When countdownSeconds is zero or below,
 * the countdown views give way to a hold button whose pressed state goes into holdPressed. Every
 * exit path goes through a dialog whose button restores the saved volume, stops the service and
 * finishes.
 */
package com.zenrozo.wificalls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.concurrent.atomic.AtomicInteger;

public class walkicreate extends Activity {
    /**
     * Shown each tick; in this file it is set only to 100 in onCreate and to 0 by the skip button.
     */
    public static int countdownSeconds = 100;
    public static int peerJoined = 0;
    /**
     * 1 asks the next tick to show the waiting text, 2 asks it to show the exit dialog; the tick
     * then resets it to 0.
     */
    public static int pendingAction = 0;
    /**
     * Set to 1 only by the timer thread's NullPointerException path; the next tick then shows the
     * exit dialog once.
     */
    public  static AtomicInteger threadDone = new AtomicInteger(0);
    public static String joinedNote = "";
    public Button countButton;
    public  TextView waitText;
    public  TextView countdownText;
    public  TextView noteText;
    public TextView holdText;
    public ImageButton holdButton;
    public AlphaAnimation holdAnimation;
    public float opaqueAlpha = 1.0F;
    public float dimAlpha = 0.4F;
    /**
     * 1 while the hold button is pressed and 0 otherwise, stored in a static AtomicInteger so any
     * thread can read it.
     */
    public static AtomicInteger holdPressed = new AtomicInteger(0);
    public Thread timerThread;
    public AudioManager audioManager = null;
    /**
     * Music volume saved in onCreate; the exit listeners write it back.
     */
    public int savedVolume = 0;


    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            walkicreate.runTick(walkicreate.this);
        }
    };
    public Handler handler = new Handler();
    /**
     * Latch that makes the switch to the hold button happen once.
     */
    public int countdownDone = 0;
    /**
     * Latch so threadDone shows the exit dialog only once.
     */
    public int quitShown = 0;


    /**
     * Handles one tick on the main thread: pending actions first, then the countdown display and
     * switch, then the thread-done check.
     */
    public final void updateCountdown() {
        if (pendingAction == 1) {
            pendingAction = 0;
            waitText.setText(getString(R.string.waitforcon));
         } else if (pendingAction == 2) {
            pendingAction = 0;
            showExitDialog();
        }

        countdownText.setText(String.valueOf(countdownSeconds));
        // The switch from countdown to hold button happens only once. joinedNote is copied to the
        // note at that moment, so it must be set before the count ends.
        if (countdownSeconds <= 0 && countdownDone == 0) {
            waitText.setText("");
            waitText.setVisibility(TextView.INVISIBLE);
            countdownText.setText("");
            countdownText.setVisibility(TextView.INVISIBLE);
            countButton.setEnabled(false);
            countButton.setVisibility(Button.INVISIBLE);
            holdButton.setEnabled(true);
            holdButton.setVisibility(ImageButton.VISIBLE);
            holdText.setVisibility(View.VISIBLE);
            noteText.setText(joinedNote);

            countdownDone = 1;
        } else if (countdownDone == 0) {
            // peerJoined reveals the skip button once, and only while the countdown is still
            // running.
            if (peerJoined == 1) {
                peerJoined = 0;
                countButton.setEnabled(true);
                countButton.setVisibility(Button.VISIBLE);
            }
        }

        // The check runs on every tick, but the dialog appears only the first time threadDone is
        // seen as 1.
        if (threadDone.get() == 1 && quitShown == 0) {
            quitShown = 1;
            showExitDialog();
        }
    }


    /**
     * Static bridge that lets the anonymous tickTask call updateCountdown.
     */
    public static void runTick(walkicreate walkicreate) {
        walkicreate.updateCountdown();
    }


    @Override
    public void onBackPressed() {
		// Back never leaves directly; it asks for confirmation first.
		showQuitDialog();
	}


    @Override
    public void onDestroy() {
        finish();
        super.onDestroy();
	}


    @Override
    public void onPause() {
        // Stops the ticks while the screen is not in the foreground.
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }

        super.onPause();
	}


	@Override
	public void onResume() {
        // A new thread is created only when none exists, so only one timer posts at a time.
        if (timerThread == null) {
            timerThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while(!Thread.currentThread().isInterrupted()) {
                            try {
                                Thread.sleep(1000L);
                                handler.post(tickTask);
                            } catch (InterruptedException e) {
                                // Sets the interrupt flag again and returns, which skips the
                                // threadDone line.
                                Thread.currentThread().interrupt();
                                return;
                            } catch (Exception ignored) {
                                ;
                            }
                        }
                        // A normal exit from the loop returns here, so only the
                        // NullPointerException path below reaches threadDone.set(1).
                        return;
                    } catch (NullPointerException e) {
                        ;
                    }

                    walkicreate.threadDone.set(1);
                }
            };

            timerThread.start();
        }
        super.onResume();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Change the Status Bar Color
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);

            // Change the color of status bar icons to black
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); }

        setContentView(R.layout.activity_walkicreate);


        MobileAds.initialize(this, new OnInitializationCompleteListener() { @Override public void onInitializationComplete(InitializationStatus status) { } });

        AdView adView = findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);



        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        waitText = (TextView) findViewById(R.id.waittxt);
        noteText = (TextView) findViewById(R.id.note);
        countdownText = (TextView) findViewById(R.id.countdown);
        holdButton = (ImageButton) findViewById(R.id.hldtalk);
        holdText = (TextView) findViewById(R.id.hldtxt);
        countButton = (Button) findViewById(R.id.fncount);
        ImageButton powerOff = (ImageButton) findViewById(R.id.power);

        // The hold button stays off until the countdown ends. The skip button stays hidden until
        // peerJoined is set.
        holdButton.setEnabled(false);
        countButton.setEnabled(false);
        countButton.setVisibility(Button.INVISIBLE);


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The current music level is saved so the exit buttons can restore it. It is then raised
        // to the maximum, and FLAG_SHOW_UI shows the system volume bar.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);

        waitText.setText(getString(R.string.creatinggrp));


        // Pressing dims the button to dimAlpha and sets holdPressed; releasing or cancelling
        // restores full alpha and clears it.
        holdButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        holdPressed.set(1);
                        // A zero-length AlphaAnimation from dimAlpha to dimAlpha holds the button
                        // at 0.4 alpha, because setFillAfter keeps the end value.
                        holdAnimation = new AlphaAnimation(dimAlpha, dimAlpha);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        holdPressed.set(0);
                        holdAnimation = new AlphaAnimation(opaqueAlpha, opaqueAlpha);
                        break;
                    default:
                        // Other actions, such as moves, are consumed with no change, so the
                        // pressed state lasts until release.
                        return true;
                }

                holdAnimation.setFillAfter(true);
                holdButton.startAnimation(holdAnimation);

                return true;
            }
        });



        countButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the count to 0 makes the next tick switch to the hold button.
                countdownSeconds = 0;
            }
        });

        powerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                walkicreate.openQuitDialog(walkicreate.this);
            }
        });

        // These fields are static and outlive earlier instances, so they are reset before the
        // service starts and can write new values.
        holdPressed.set(0);
        threadDone.set(0);
        countdownSeconds = 100;
        peerJoined = 0;
        pendingAction = 0;
        joinedNote = "";

        Intent service = new Intent(this, walkicrtforg.class);
        service.setAction("ACTION_START_FOREGROUND_SERVICE");
        startService(service);
	}


	private class ExitClickListener implements DialogInterface.OnClickListener {
		private ExitClickListener() { }

		@Override
		public void onClick(DialogInterface dialog, int id) {
            // Restores the saved volume once; clearing audioManager stops a second restore.
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                audioManager = null;
            }

            Intent service = new Intent(walkicreate.this, walkicrtforg.class);
            service.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            startService(service);

            finish();
			dialog.cancel();
		}
	}


	private class CancelClickListener implements DialogInterface.OnClickListener {
		private CancelClickListener() { }

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}


	/**
	 * OK button of showExitDialog; it does the same restore, stop and finish as ExitClickListener.
	 */
	private class ReAppClickListener implements DialogInterface.OnClickListener {
		private ReAppClickListener() { }

		@Override
		public void onClick(DialogInterface dialog, int id) {
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                audioManager = null;
            }

            Intent service = new Intent(walkicreate.this, walkicrtforg.class);
            service.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            startService(service);

            finish();
			dialog.cancel();
		}
	}


    /**
     * Non-cancelable dialog whose only button, OK, restores the volume, stops the service and
     * finishes.
     */
    public final void showExitDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // not cancelable
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new walkicreate.ReAppClickListener());
        androidx.appcompat.app.AlertDialog alert = builder.create();
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.imgtxtalert, null);
        // custom content view
        alert.setView(dialog_layout);
        ImageView image = dialog_layout.findViewById(R.id.img);
        TextView text = dialog_layout.findViewById(R.id.txt);
        image.setImageDrawable(getResources().getDrawable(R.drawable.hotspotico));
        text.setText(getString(R.string.reapp));
        alert.show();
    }


    /**
     * Cancelable confirmation dialog: Exit restores the volume, stops the service and finishes;
     * Cancel only closes it.
     */
    public final void showQuitDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        // message and cancelable flag
        dialog.setMessage(getString(R.string.douwnt));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getString(R.string.ext), new walkicreate.ExitClickListener());
        dialog.setNegativeButton(getString(R.string.cancel), new walkicreate.CancelClickListener());
        androidx.appcompat.app.AlertDialog alert = dialog.create();
        alert.show();
    }


	/**
	 * Static bridge used by the power button's listener.
	 */
	public static void openQuitDialog(walkicreate walkicreate) {
        walkicreate.showQuitDialog();
	}
}
