/*
 * Drives the joining screen. onCreate starts the vcalljnforg service with
 * ACTION_START_FOREGROUND_SERVICE. While the activity is resumed, a background thread posts
 * updateTask to the main-thread handler once a second, and that task calls updateState.
 * updateState reads static fields on vcalljnforg, such as errorFlag, linkState, statusCode,
 * peerListReceived and deviceNames, and turns them into status text, progress bars and dialogs.
 * Picking a device writes selectedDeviceIndex and connectStage back to vcalljnforg. The end-call
 * button, the back key when not connected, and the exit dialogs all send
 * ACTION_STOP_FOREGROUND_SERVICE before finishing.
 */
package com.zenrozo.wificalls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class vcalljoin extends Activity {
    public TextView statusText;
    public ImageButton refreshButton;
    public ProgressBar searchProgress;
    public ProgressBar connectProgress;


    /**
     * Holds the connect-hint dialog so it can be cancelled when a link comes up or the connect
     * timeout fires; null when no hint is open.
     */
    public androidx.appcompat.app.AlertDialog currentDialog = null;
    public Thread pollThread = null;
    /**
     * Posted by pollThread through handler, so updateState always runs on the main thread even
     * though the timing comes from a worker thread.
     */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            runUpdate(vcalljoin.this);
        }
    };
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity, the main thread.
     */
    public Handler handler = new Handler();
    /**
     * alertShown, connectedShown, discontinuedShown and devicePickerShown are 0/1 latches: once
     * set, their branch in updateState is skipped on later ticks. Only devicePickerShown is
     * cleared again, by the refresh button.
     */
    public int alertShown = 0;
    public int connectedShown = 0;
    public int discontinuedShown = 0;
    public int devicePickerShown = 0;
    /**
     * Set to 1 once the link is up; onBackPressed ignores the back key from then on.
     */
    public int connected = 0;
    /**
     * 0 means no connect attempt is being timed. statusCode 4 sets it to 1, and each later
     * unconnected tick adds one.
     */
    public int elapsedSeconds = 0;

    /**
     * Handles one poll tick. The order matters: link state is checked before statusCode, so a
     * connected link blocks the connect hint and the timeout, and finishRequested is checked last,
     * after any dialogs from this tick.
     */
    public final void updateState() {
        Dialog dialog;

        // errorFlag is read through get(); alertShown makes the exit dialog appear at most once
        // for it, whereas statusCode 2 below shows it every time that code arrives.
        if (vcalljnforg.errorFlag.get() == 1 && alertShown == 0) {
            alertShown = 1;
            showExitDialog();
        }

        // On linkState 1 the device name replaces the status, the spinner and refresh button hide,
        // and any open hint is cancelled.
        if (vcalljnforg.linkState == 1 && connectedShown == 0) {
            connectedShown = 1;
            statusText.setText(vcalljnforg.connectedDeviceName);
            connectProgress.setVisibility(ProgressBar.INVISIBLE);
            refreshButton.setVisibility(ImageButton.INVISIBLE);
            if (currentDialog != null) {
                currentDialog.cancel();
                currentDialog = null;
            }
            connected = 1;
        } else if (vcalljnforg.linkState == 2 && discontinuedShown == 0) {
            discontinuedShown = 1;
            Toast.makeText(vcalljoin.this, getString(R.string.discntd), Toast.LENGTH_LONG).show();
            AlertDialog.Builder popupDialog = new AlertDialog.Builder(vcalljoin.this);
            popupDialog.setMessage(getString(R.string.dicontdext)).setCancelable(true);
            popupDialog.setPositiveButton(getString(R.string.ext), new vcalljoin.ExitClickListener());
            popupDialog.setNegativeButton(getString(R.string.cancel), new vcalljoin.CancelClickListener());
            dialog = popupDialog.create();
            dialog.show();
        }

        // Each statusCode branch writes 0 back, so a code the service sets is acted on only once.
        if (vcalljnforg.statusCode == 1) {
            vcalljnforg.statusCode = 0;
            statusText.setTextColor(Color.BLACK);
            statusText.setText(getString(R.string.searchfodev));
        } else if (vcalljnforg.statusCode == 2) {
            vcalljnforg.statusCode = 0;
            showExitDialog();
        } else if (vcalljnforg.statusCode == 3) {
            vcalljnforg.statusCode = 0;
            statusText.setText(getString(R.string.nodevfou));
        } else if (vcalljnforg.statusCode == 4) {
            vcalljnforg.statusCode = 0;
            // The connect timer starts only while no link has been shown.
            if (connectedShown == 0) {
                elapsedSeconds = 1;

                // connectHintShown lives on MainActivity as a static, so the hint is shown once
                // per process and not once per visit to this screen.
                if (MainActivity.connectHintShown == 0) {
                    MainActivity.connectHintShown = 1;

                    androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(vcalljoin.this);
                    // cancelable
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton(getString(R.string.gotit), new vcalljoin.GotItClickListener());
                    currentDialog = dialogBuilder.create();
                    LayoutInflater inflater = vcalljoin.this.getLayoutInflater();
                    View convertView = inflater.inflate(R.layout.imgtxtalert, null);
                    // custom content view
                    currentDialog.setView(convertView);
                    TextView dialogText = (TextView) convertView.findViewById(R.id.txt);
                    String msg = getString(R.string.connect);
                    msg += "\n\n";
                    msg += getString(R.string.inacp);
                    dialogText.setText(msg);
                    currentDialog.show();
                }
            }
        }

        // Example: code 4 sets elapsedSeconds to 1, and the lines below raise it to 2 on that same
        // tick. Later ticks reach 15 about thirteen seconds afterwards, and the next tick takes
        // this branch. The value then stays at 15, so this branch repeats every tick until a link
        // appears or code 4 restarts the count.
        if (connectedShown == 0 && elapsedSeconds >= 15) {
            connectProgress.setVisibility(ProgressBar.INVISIBLE);
            statusText.setText(getString(R.string.contime));
            refreshButton.setEnabled(true);
            refreshButton.setVisibility(ImageButton.VISIBLE);
            if (currentDialog != null) {
                currentDialog.cancel();
                currentDialog = null;
            }
        } else if (connectedShown == 0) {
            if (elapsedSeconds != 0) {
                elapsedSeconds = elapsedSeconds + 1;
            }
        }

        // Shows the device list once per received peer list. statusCode is zeroed here so a
        // pending code cannot overwrite the cleared status text.
        if (vcalljnforg.peerListReceived == 1 && devicePickerShown == 0) {
            devicePickerShown = 1;
            vcalljnforg.statusCode = 0;
            statusText.setText("");
            refreshButton.setVisibility(ImageButton.VISIBLE);
            searchProgress.setVisibility(ProgressBar.INVISIBLE);

            try {
                // A list that is empty or holds a null entry counts as no devices found.
                if (vcalljnforg.deviceNames.contains(null) || vcalljnforg.deviceNames.isEmpty()) {
                    statusText.setText(getString(R.string.nodevfou));
                } else {
                    CharSequence[] deviceList = vcalljnforg.deviceNames.toArray(new CharSequence[0]);
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(vcalljoin.this);
                    // title
                    builder.setTitle(getString(R.string.seldev));
                    // list items and their click listener
                    builder.setItems(deviceList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Ignores the pick if the list holds the "not found" string or the
                            // chosen name is empty; otherwise it stores the index for the service.
                            if (!vcalljnforg.deviceNames.contains(vcalljoin.this.getString(R.string.nodevfou)) && !vcalljnforg.deviceNames.get(which).matches("")) {
                                vcalljnforg.selectedDeviceIndex = which;

                                // connectStage moves to 1 only when groupOwnerDevices has entries;
                                // otherwise it keeps its current value.
                                if (!vcalljnforg.groupOwnerDevices.isEmpty()) vcalljnforg.connectStage = 1;

                                vcalljoin.this.statusText.setText(vcalljoin.this.getString(R.string.connect));
                                vcalljoin.this.refreshButton.setVisibility(ImageButton.INVISIBLE);
                                vcalljoin.this.connectProgress.setVisibility(ProgressBar.VISIBLE);
                            }

                            // The list closes whether or not the pick was accepted.
                            dialog.cancel();
                        }
                    });
                    dialog = builder.create();
                    dialog.show();
                }
            } catch (NullPointerException | WindowManager.BadTokenException ignored) {
                ;
            }
        }

        // finishRequested is a static flag: any code that sets it to 1 closes this screen on the
        // next tick, and it is reset first so the close happens once.
        if (finishRequested == 1) {
            finishRequested = 0;
            vcalljoin.this.finish();
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button, OK, stops the service and finishes the
     * activity.
     */
    public final void showExitDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // not cancelable
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new vcalljoin.ReAppClickListener());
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
     * Shows a cancelable help dialog; Got it only closes it.
     */
    public final void showHelpDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // cancelable
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.gotit), new vcalljoin.GotItClickListener());
        androidx.appcompat.app.AlertDialog alert = builder.create();
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.imgtxtalert, null);
        // custom content view
        alert.setView(dialog_layout);
        ImageView image = dialog_layout.findViewById(R.id.img);
        TextView text = dialog_layout.findViewById(R.id.txt);
        image.setImageDrawable(getResources().getDrawable(R.drawable.voicallalert));
        text.setText(getString(R.string.vcallhelp));
        alert.show();
    }

    /**
     * Static bridge that lets the anonymous updateTask call updateState.
     */
    public static void runUpdate(vcalljoin vcalljoin) {
        vcalljoin.updateState();
    }

    public static void openHelpDialog(vcalljoin vcalljoin) {
        vcalljoin.showHelpDialog();
    }


    @Override
    public void onBackPressed() {
        // While unconnected, back stops the service and leaves; once connected, the key does
        // nothing.
        if (connected == 0) {
            Intent service = new Intent(this, vcalljnforg.class);
            service.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            startService(service);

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
        // Stops the ticks while the screen is not in the foreground; onResume starts a new thread.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }

        super.onPause();
	}

    @Override
    public void onResume() {
        // A new thread is created only when none exists, so repeated resumes never run two
        // pollers.
        if (pollThread == null) {
            pollThread = new Thread(){
                @Override
                public void run() {
                    try {
                        while(!Thread.currentThread().isInterrupted()) {
                            try {
                                Thread.sleep(1000L);
                                handler.post(updateTask);
                            } catch (InterruptedException e) {
                                // Sets the interrupt flag again, because sleep clears it, and then
                                // ends the thread.
                                Thread.currentThread().interrupt();
                                return;
                            } catch (Exception ignored) {
                                ;
                            }
                        }
                    } catch (NullPointerException e) {
                        return;
                    }
                }
            };

            pollThread.start();
        }
        super.onResume();
    }

    /**
     * Static, so it outlives any one instance of this activity; onCreate clears it.
     */
    public static int finishRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android M on, the status bar is drawn white with dark icons; older versions run
        // fullscreen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The bar is opaque white, which is why the icons are switched to dark.
            window.setStatusBarColor(Color.WHITE);

            // Change the color of status bar icons to black
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); }

        setContentView(R.layout.activity_vcalljoin);

        // Initialises the ads SDK with an empty completion callback, then requests a banner for
        // the adview.
        MobileAds.initialize(this, new OnInitializationCompleteListener() { @Override public void onInitializationComplete(InitializationStatus status) { } });

        AdView adView = findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Hardware volume keys adjust the voice-call stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        statusText = (TextView) findViewById(R.id.search);
        refreshButton = (ImageButton) findViewById(R.id.refresh);
        ImageButton endCallButton = (ImageButton) findViewById(R.id.endcall);
        searchProgress = (ProgressBar) findViewById(R.id.probar);
        connectProgress = (ProgressBar) findViewById(R.id.probarb);
        ImageButton helpButton = (ImageButton) findViewById(R.id.help);


        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh acts only after a peer list has arrived and before a connection has
                // started. It zeroes the service's discovery flags and reopens the picker latch,
                // so the next list is shown again.
                if (vcalljnforg.peerListReceived == 1 && vcalljnforg.connectStage == 0) {
                    refreshButton.setVisibility(ImageButton.INVISIBLE);
                    searchProgress.setVisibility(ProgressBar.VISIBLE);
                    statusText.setTextColor(Color.RED);
                    statusText.setText(getString(R.string.refresh));
                    vcalljnforg.peersRequested = 0;
                    vcalljnforg.discoveryStarted = 0;
                    vcalljnforg.peerListReceived = 0;
                    vcalljnforg.connectStage = 0;
                    vcalljnforg.connectRequested = 0;
                    vcalljnforg.statusCode = 0;
                    devicePickerShown = 0;
                } else {
                    Intent service = new Intent(vcalljoin.this, vcalljnforg.class);
                    service.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    startService(service);

                    Intent i = new Intent(vcalljoin.this, vcljhelp.class);
                    startActivity(i);
                    vcalljoin.this.finish();
                }
            }
        });

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent service = new Intent(vcalljoin.this, vcalljnforg.class);
                service.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                startService(service);

                finish();
            }
        });


        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelpDialog(vcalljoin.this);
            }
        });

        // Cleared before the service starts so a 1 left from an earlier instance does not close
        // this new screen on its first tick.
        vcalljoin.finishRequested = 0;

        Intent service = new Intent(this, vcalljnforg.class);
        service.setAction("ACTION_START_FOREGROUND_SERVICE");
        startService(service);
	}


	/**
	 * Exit button of the discontinued dialog: it stops the service, then finishes.
	 */
	private class ExitClickListener implements DialogInterface.OnClickListener {
		private ExitClickListener() {}

		@Override
		public void onClick(DialogInterface dialog, int id) {
            Intent service = new Intent(vcalljoin.this, vcalljnforg.class);
            service.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            startService(service);

            finish();
            dialog.cancel();
		}
	}


	private class CancelClickListener implements DialogInterface.OnClickListener {
		private CancelClickListener() {}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}


	/**
	 * OK button of showExitDialog; it stops the service before finishing, as ExitClickListener
	 * does.
	 */
	private class ReAppClickListener implements DialogInterface.OnClickListener {
		private ReAppClickListener() {}

		@Override
		public void onClick(DialogInterface dialog, int id) {
            Intent service = new Intent(vcalljoin.this, vcalljnforg.class);
            service.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            startService(service);

            finish();
            dialog.cancel();
		}
	}

    private class GotItClickListener implements DialogInterface.OnClickListener {
        private GotItClickListener() { }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }
}
