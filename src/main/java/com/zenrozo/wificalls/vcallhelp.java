/*
 * Readiness screen for video calls: it turns Wi-Fi on, obtains location permission, and waits for
 * GPS before opening vcallhome. onCreate records whether Wi-Fi was already on, then either checks
 * the location settings or starts a two-step permission dialog chain. While the screen is resumed,
 * a background thread posts pollTask to the main-thread handler every 3 seconds. pollTask keeps
 * Wi-Fi on, shows a one-time prompt to resolve the location settings, and moves on once GPS and
 * permission are both in place. onPause stops the thread and turns Wi-Fi back off if this screen
 * turned it on, unless skipWifiRestore marks the pause as a planned transition.
 */
package com.zenrozo.wificalls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class vcallhelp extends Activity {

    public TextView statusText;
    public WifiManager wifiManager;
    public LocationManager locationManager;
    /**
     * 1 if Wi-Fi was on when this screen was created; only a 0 lets onPause switch Wi-Fi off
     * again.
     */
    public int wifiWasEnabled = 0;
    /**
     * Set when the system permission prompt is launched; the next onResume consumes it to recheck
     * the grant.
     */
    public int permissionRequested = 0;
    public int gpsEnabled = 0; // Set once GPS is known to be on
    public int skipWifiRestore = 0; // Skip wifi disable on pause during transitions
    /**
     * Limits the secure Wi-Fi prompt to once per activity instance.
     */
    public int secureWifiAlertShown = 0;
    /**
     * Becomes 1 only when both fine and coarse location are held. Until then, pollTask does
     * nothing beyond re-enabling Wi-Fi.
     */
    public int locationPermissionGranted = 0;

    public Thread pollThread = null;
    /**
     * Created during construction on the main thread, so it posts to the main looper and pollTask
     * runs on the UI thread.
     */
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wifihelp);

        statusText = (TextView) findViewById(R.id.txt);
        SharedPreferences prefs = getSharedPreferences("metal", MODE_PRIVATE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Enable wifi and remember initial state
        if (wifiManager.isWifiEnabled()) {
            wifiWasEnabled = 1;
        } else {
            wifiWasEnabled = 0;
            wifiManager.setWifiEnabled(true);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("vclshe", wifiWasEnabled);
        editor.apply();

        // Both permissions are required here. If only one is held, the explanation dialog is
        // shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = 1;
            checkLocationSettings();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            // Not cancelable: Cancel finishes this screen, and OK opens a second, shorter
            // permission dialog before the system prompt.
            final AlertDialog dialog = builder.create();
            View dialogView = getLayoutInflater().inflate(R.layout.permissionexp, null);
            dialog.setView(dialogView);

            ImageView image = (ImageView) dialogView.findViewById(R.id.img);
            TextView typ = (TextView) dialogView.findViewById(R.id.typ);
            TextView exp = (TextView) dialogView.findViewById(R.id.exp);
            Button ok = (Button) dialogView.findViewById(R.id.ok);
            Button cancel = (Button) dialogView.findViewById(R.id.cancel);

            image.setImageDrawable(getResources().getDrawable(R.drawable.loctrn));
            typ.setText(this.getString(R.string.loc));
            exp.setText(this.getString(R.string.locexp));
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    finish();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    askLocationPermission(vcallhelp.this);
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds a location request and checks the device location settings against it. Success marks
     * GPS as on. A ResolvableApiException failure sets skipWifiRestore before calling into the
     * exception, so the pause this may cause leaves Wi-Fi on.
     */
    public final void checkLocationSettings() {
        // The intervals only shape the request being checked against the settings; no location
        // updates are requested here.
        LocationRequest lr = new LocationRequest();
        lr.setInterval(5000L);
        lr.setFastestInterval(1000L);
        lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(lr);
        builder.setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        LocationSettingsRequest settings = builder.build();
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(settings);

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                // Only this flag is set; the screen actually moves on when pollTask next runs and
                // finds Wi-Fi on.
                gpsEnabled = 1;
            }
        });

        OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        // onResume clears this again when the resolution dialog closes. Failures
                        // that are not resolvable are ignored, so GPS is then detected only by
                        // pollTask.
                        skipWifiRestore = 1;
                        ((ResolvableApiException) e).startResolutionForResult(vcallhelp.this, 1);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore
                    }
                }
            }
        };
        // Attach the failure listener to the task and to this activity
        task.addOnFailureListener(this, failureListener);
    }

    /**
     * Static helpers that let the anonymous listeners reach the instance methods through an
     * explicit activity reference.
     */
    public static void checkLocationFor(vcallhelp activity) {
        activity.checkLocationSettings();
    }

    public static void askLocationPermission(vcallhelp activity) {
        activity.showLocationPermissionDialog();
    }

    @Override
    public void onResume() {
        // Cleared on every resume, so a flag set for a dialog or permission prompt covers only the
        // pause that prompt caused.
        skipWifiRestore = 0;
        // onPause nulls pollThread, so each resume starts one fresh thread.
        if (pollThread == null) {
            pollThread = new Thread() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(3000);
                            handler.post(pollTask);
                        } catch (InterruptedException e) {
                            // Re-sets the interrupt flag that sleep cleared, so the loop condition
                            // ends the thread after onPause interrupts it.
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                        }
                    }
                }
            };
            pollThread.start();
        }

        // Runs after the system permission prompt closes. It rechecks the grant, and on a denial
        // shows the permission dialog again, whose Cancel finishes this screen.
        if (permissionRequested == 1) {
            permissionRequested = 0;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationPermissionGranted = 1;
                checkLocationSettings();
            } else {
                showLocationPermissionDialog();
            }
        }

        super.onResume();
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // GPS turned on by any route, including system settings, is picked up here; the flag
            // is never cleared.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsEnabled = 1;
            }

            // Wi-Fi switched off by the user while waiting is turned back on, and nothing else is
            // done on this tick.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            } else {
                if (gpsEnabled == 1 && locationPermissionGranted == 1) {
                    // Keeps onPause from switching Wi-Fi off as this screen hands over to
                    // vcallhome and finishes.
                    skipWifiRestore = 1;
                    Intent intent = new Intent(vcallhelp.this, vcallhome.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                // The first tick with Wi-Fi on and permission granted but no GPS shows this
                // prompt, and its OK reruns the settings check. Later ticks only update the status
                // text.
                if (secureWifiAlertShown == 0 && locationPermissionGranted == 1) {
                    secureWifiAlertShown = 1;
                    // GPS still off: show the secure wifi prompt once
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(vcallhelp.this);
                    builder.setCancelable(true);
                    builder.setPositiveButton(vcallhelp.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkLocationFor(vcallhelp.this);
                        }
                    });
                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                    View view = vcallhelp.this.getLayoutInflater().inflate(R.layout.imgtxtalert, null);
                    alertDialog.setView(view);
                    ImageView image = (ImageView) view.findViewById(R.id.img);
                    TextView text = (TextView) view.findViewById(R.id.txt);
                    image.setImageDrawable(vcallhelp.this.getResources().getDrawable(R.drawable.secwifi));
                    text.setText(vcallhelp.this.getString(R.string.secwifi));
                    alertDialog.show();
                } else if (locationPermissionGranted == 1) {
                    statusText.setText(vcallhelp.this.getString(R.string.turngpson));
                }
            }
        }
    };

    /**
     * Second step of the permission flow, also reached from onResume after a denial.
     */
    public final void showLocationPermissionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(vcallhelp.this);
        builder.setMessage(vcallhelp.this.getString(R.string.locperm));
        builder.setCancelable(false);
        builder.setPositiveButton(vcallhelp.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                permissionRequested = 1;
                // The system prompt pauses this activity, and this flag keeps Wi-Fi on across that
                // pause. permissionRequested makes the next onResume recheck the grant.
                skipWifiRestore = 1;
                ActivityCompat.requestPermissions(vcallhelp.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(vcallhelp.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void onPause() {
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        // Example: Wi-Fi was off on entry (wifiWasEnabled 0) and the user presses back;
        // skipWifiRestore is 0, so Wi-Fi is switched off again. If Wi-Fi was already on at entry,
        // it is left on in every case.
        if (skipWifiRestore == 0 && wifiWasEnabled == 0) {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        finish();
        super.onDestroy();
    }
}
