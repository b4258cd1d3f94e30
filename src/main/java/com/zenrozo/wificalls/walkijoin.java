/*
 * Walkie join screen that reads static fields written by the walkijnforg service and turns them
 * into views and dialogs. onCreate resets that shared state and only then sends the service its
 * start action. onResume starts a thread that posts updateState to the main thread once a second,
 * and onPause interrupts that thread. The peer list reaches the picker through deviceNames and
 * groupOwners, and the user's choice goes back through selectedIndex and selectionState. Every way
 * out sends the stop action before the activity finishes.
 */
package com.zenrozo.wificalls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen for joining a walkie group. Like vcalljoin it holds no connection logic: once a second it
 * turns the static state that walkijnforg writes into views. Once connected, the hold button
 * talks.
 */
public class walkijoin extends Activity {
    /**
     * Written by walkijnforg, which resets none of them, so onCreate resets them all before the
     * service starts.
     */
    public static int connectionState = 0, selectionState = 0, discoveryState = 0, statusCode = 0,
            peersFound = 0, peersListed = 0, joinState = 0, selectedIndex = 0;
    /**
     * When updateState reads 1 here, it shows the exit dialog a single time, guarded by
     * alertShown. onCreate sets it back to 0.
     */
    public static AtomicInteger crashFlag = new AtomicInteger(0);
    /**
     * 1 while the hold button is pressed, 0 otherwise. The service's audio thread reads it.
     */
    public static AtomicInteger micState = new AtomicInteger(0);
    /**
     * Names for the picker. selectedIndex indexes this list. A null entry or an empty list makes
     * updateState report no devices instead of opening the picker.
     */
    public static ArrayList<String> deviceNames = new ArrayList<>();
    /**
     * selectionState is raised only while this list has entries. A pick made while it is empty
     * leaves selectionState at 0.
     */
    public static ArrayList<WifiP2pDevice> groupOwners = new ArrayList<>();

    public TextView statusText;
    public TextView holdText;
    public ImageButton refreshButton;
    public ImageButton holdButton;
    public ProgressBar searchProgress;
    public ProgressBar connectProgress;
    /**
     * Not null only between onResume and onPause. The null check in onResume keeps a second resume
     * from starting a second poller.
     */
    public Thread pollThread = null;
    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper.
     * updateState therefore touches views on the UI thread.
     */
    public Handler handler = new Handler();
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    };
    /**
     * Once-only flags. connectionState and peersListed stay set across many ticks, and these flags
     * make each related dialog or view change happen on one tick only.
     */
    public int alertShown = 0, connectedShown = 0, discontinuedShown = 0, devicePickerShown = 0;

    /**
     * Runs on the main thread once per poll tick. connectionState and peersListed are level
     * values, so the local once-flags guard them. statusCode is a one-shot code that the method
     * itself resets to 0.
     */
    public final void updateState() {
        if (crashFlag.get() == 1 && alertShown == 0) {
            alertShown = 1;
            showExitDialog();
        }

        // Value 1 shows the talking controls. It hides the search state and enables the hold
        // button that onCreate disabled.
        if (connectionState == 1 && connectedShown == 0) {
            connectedShown = 1;
            statusText.setText("");
            connectProgress.setVisibility(ProgressBar.INVISIBLE);
            refreshButton.setVisibility(ImageButton.INVISIBLE);
            holdButton.setEnabled(true);
            holdButton.setVisibility(ImageButton.VISIBLE);
            holdText.setVisibility(View.VISIBLE);
        } else if (connectionState == 2 && discontinuedShown == 0) {
            discontinuedShown = 1;
            Toast.makeText(this, getString(R.string.discntd), Toast.LENGTH_LONG).show();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dicontdext)).setCancelable(true);
            builder.setPositiveButton(getString(R.string.ext), new ExitClickListener());
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create().show();
        }

        // Each code is cleared before it acts, so it runs on one tick only. 1 means searching, 2
        // opens the exit dialog, 3 means no devices and 4 means connecting.
        if (statusCode == 1) {
            statusCode = 0;
            statusText.setTextColor(Color.BLACK);
            statusText.setText(getString(R.string.searchfodev));
        } else if (statusCode == 2) {
            statusCode = 0;
            showExitDialog();
        } else if (statusCode == 3) {
            statusCode = 0;
            statusText.setText(getString(R.string.nodevfou));
        } else if (statusCode == 4) {
            statusCode = 0;
            statusText.setText(getString(R.string.connect));
        }

        // The picker opens once per peer list; refresh clears devicePickerShown.
        if (peersListed == 1 && devicePickerShown == 0) {
            devicePickerShown = 1;
            statusText.setText("");
            refreshButton.setVisibility(ImageButton.VISIBLE);
            searchProgress.setVisibility(ProgressBar.INVISIBLE);
            // A null name anywhere, or no names at all, counts as no devices. The refresh button
            // stays visible so the user can search again.
            if (deviceNames.contains(null) || deviceNames.isEmpty()) {
                statusText.setText(getString(R.string.nodevfou));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.seldev));
                builder.setItems(deviceNames.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap does nothing but close the dialog when the list holds the
                        // no-devices text or the chosen name is empty. Refresh then stays visible
                        // for another search.
                        if (!deviceNames.contains(getString(R.string.nodevfou)) && !deviceNames.get(which).matches("")) {
                            selectedIndex = which;
                            // selectedIndex is stored on every valid tap. selectionState goes to 1
                            // only when groupOwners has entries, but the connecting text and
                            // spinner appear either way.
                            if (!groupOwners.isEmpty()) selectionState = 1;
                            statusText.setText(getString(R.string.connect));
                            refreshButton.setVisibility(ImageButton.INVISIBLE);
                            connectProgress.setVisibility(ProgressBar.VISIBLE);
                        }
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Cannot be cancelled, so OK is the only way out, and OK stops the service and finishes.
     * updateState calls it for crashFlag and for statusCode 2.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new ExitClickListener());
        AlertDialog alert = builder.create();
        View dialogLayout = getLayoutInflater().inflate(R.layout.imgtxtalert, null);
        alert.setView(dialogLayout);
        ((ImageView) dialogLayout.findViewById(R.id.img)).setImageDrawable(getResources().getDrawable(R.drawable.hotspotico));
        ((TextView) dialogLayout.findViewById(R.id.txt)).setText(getString(R.string.reapp));
        alert.show();
    }

    /**
     * Shared by back and the power button. Cancel closes only the dialog, so the screen and the
     * service keep running.
     */
    public final void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.douwnt));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ext), new ExitClickListener());
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Dismiss-only dialog that changes no state.
     */
    public final void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.gotit), null);
        AlertDialog alert = builder.create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.imgtxtalert, null);
        alert.setView(dialogLayout);
        ((ImageView) dialogLayout.findViewById(R.id.img)).setImageDrawable(getResources().getDrawable(R.drawable.walkialert));
        ((TextView) dialogLayout.findViewById(R.id.txt)).setText(getString(R.string.walkihelp));
        alert.show();
    }

    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    @Override
    public void onPause() {
        if (pollThread != null) {
            // The interrupt ends the thread's sleep, and its catch returns. A tick already posted
            // to the handler can still run once after the pause.
            pollThread.interrupt();
            pollThread = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (pollThread == null) {
            // The thread sleeps before each post, so the first update arrives about a second after
            // resume.
            pollThread = new Thread() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(1000L);
                            handler.post(updateTask);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            pollThread.start();
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkijoin);

        MobileAds.initialize(this, new OnInitializationCompleteListener() { @Override public void onInitializationComplete(InitializationStatus status) { } });
        AdView adView = findViewById(R.id.adview);
        adView.loadAd(new AdRequest.Builder().build());

        // The service plays on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        statusText = (TextView) findViewById(R.id.search);
        holdText = (TextView) findViewById(R.id.hldtxt);
        refreshButton = (ImageButton) findViewById(R.id.refresh);
        holdButton = (ImageButton) findViewById(R.id.hldtalk);
        searchProgress = (ProgressBar) findViewById(R.id.probar);
        connectProgress = (ProgressBar) findViewById(R.id.probarb);
        // Stays disabled until updateState sees connectionState 1, so micState cannot be raised
        // before a link exists.
        holdButton.setEnabled(false);

        holdButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The button is dimmed while talking; a cancel by the system counts as a release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    micState.set(1);
                    v.setAlpha(0.4F);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    micState.set(0);
                    v.setAlpha(1.0F);
                }
                // Returning true on ACTION_DOWN keeps the UP and CANCEL of the same gesture coming
                // to this listener. Without it, micState could stay at 1.
                return true;
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restart discovery when a list is in and nothing is chosen, else start over
                // through walkiejhelp.
                if (peersListed == 1 && selectionState == 0) {
                    refreshButton.setVisibility(ImageButton.INVISIBLE);
                    searchProgress.setVisibility(ProgressBar.VISIBLE);
                    statusText.setTextColor(Color.RED);
                    statusText.setText(getString(R.string.refresh));
                    // Clearing these puts the shared state back to before a list arrived.
                    // Resetting devicePickerShown lets the picker open again for the next list.
                    discoveryState = 0;
                    peersFound = 0;
                    peersListed = 0;
                    statusCode = 0;
                    devicePickerShown = 0;
                } else {
                    // This branch is taken once a choice was made or no list is in. The stop
                    // action goes out before walkiejhelp opens and this screen finishes.
                    stopService();
                    startActivity(new Intent(walkijoin.this, walkiejhelp.class));
                    finish();
                }
            }
        });

        findViewById(R.id.power).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitDialog();
            }
        });

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });

        // The order matters: the reset runs before the start intent below, so the service starts
        // from clean values.
        connectionState = 0;
        selectionState = 0;
        discoveryState = 0;
        statusCode = 0;
        peersFound = 0;
        peersListed = 0;
        joinState = 0;
        selectedIndex = 0;
        crashFlag.set(0);
        micState.set(0);
        // The lists are cleared in place rather than replaced, so any code holding these same list
        // objects sees them empty.
        deviceNames.clear();
        groupOwners.clear();

        // The action string selects the start path. stopService sends the same intent with the
        // stop action.
        Intent service = new Intent(this, walkijnforg.class);
        service.setAction("ACTION_START_FOREGROUND_SERVICE");
        startService(service);
    }

    /**
     * The stop is sent as a start command carrying the stop action, so the service receives it on
     * the same path as the start.
     */
    public final void stopService() {
        Intent service = new Intent(this, walkijnforg.class);
        service.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        startService(service);
    }

    /**
     * Shared by every exit button. It stops the service, finishes the activity, then closes the
     * dialog.
     */
    private class ExitClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            stopService();
            finish();
            dialog.cancel();
        }
    }
}
