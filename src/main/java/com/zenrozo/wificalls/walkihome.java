/*
 * Activity screen with two buttons that each open a follow-on screen, walkicreate or walkijoin,
 * but only once three conditions hold in this order: location settings are satisfied, Wi-Fi is on,
 * and on API 23 and up the RECORD_AUDIO permission is granted. When a condition sends the user to
 * a dialog, the settings resolution or the permission prompt, the int flags pendingCreateOrJoin
 * and pendingPermissionAction record which button was pressed, and onResume reads them to finish
 * that action. Before either screen is started, disconnectWifi drops the current Wi-Fi connection.
 * onCreate records the Wi-Fi state at start, and onDestroy uses that record to restore it.
 */
package com.zenrozo.wificalls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class walkihome extends Activity {
    /**
     * Taken from the application context in onCreate and used by every Wi-Fi toggle, disconnect
     * and reconnect below.
     */
    public volatile WifiManager wifiManager;
    /**
     * 1 when Wi-Fi was already on in onCreate. It stays 0 when onCreate had to switch Wi-Fi on, so
     * onDestroy switches it back off.
     */
    public int wifiWasEnabled=0;
    /**
     * Button waiting on the microphone permission: 0 none, 1 create, 2 join. It is set just before
     * showPermissionDialog, and onResume clears it after the prompt closes and checks the grant.
     */
    public int pendingPermissionAction=0;
    /**
     * 0 until location is confirmed by a successful settings check, a resolution returning
     * RESULT_OK, or the GPS provider being enabled at onResume. While it is 0, both buttons divert
     * to the security warning.
     */
    public int locationReady=0;
    /**
     * Button pressed while locationReady was 0: 1 create, 2 join. onResume completes that action
     * once GPS is enabled, then resets this to 0.
     */
    public int pendingCreateOrJoin=0;
    /**
     * Set by every disconnectWifi call. From then on, each onResume shows networkButton.
     */
    public boolean hasDisconnected=false;
    /**
     * Stays null if the lookup in onCreate fails, so disconnectWifi and onDestroy test for null
     * before using it.
     */
    public ConnectivityManager connectivityManager=null;
    /**
     * Wi-Fi connection state as last read by disconnectWifi or onDestroy. A true value here makes
     * onDestroy try to reconnect.
     */
    public boolean wifiConnected=false;
    /**
     * Whether Wi-Fi was connected when onCreate ran. It is false when that read throws.
     */
    public boolean wasConnectedAtStart=false;
    public Button networkButton;
    public Button createButton;
    public Button joinButton;
    /**
     * Progress dialog shown while Wi-Fi powers on. It is kept in a field so the delayed runnable
     * can cancel it, and it is null when no such dialog exists.
     */
    public androidx.appcompat.app.AlertDialog waitDialog=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag exists from API 23, so those versions get a white bar with
        // dark icons. Older versions go full screen instead.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            Window w=getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_walkihome);
        // The completion listener is empty, and the banner request below is made without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });
        AdView adView = findViewById(R.id.adview);
        adView.loadAd(new AdRequest.Builder().build());
        // Buttons treat location as unconfirmed until one of the paths described on the field sets
        // this to 1.
        locationReady=0;
        final SharedPreferences prefs=getSharedPreferences("speepref", MODE_PRIVATE);
        createButton=(Button)findViewById(R.id.create);
        joinButton=(Button)findViewById(R.id.join);
        networkButton=(Button)findViewById(R.id.ntwork);
        ImageButton helpb=(ImageButton)findViewById(R.id.help);
        helpb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(walkihome.this);
            }
        });
        // Wi-Fi's enabled state is read before anything changes it, so wifiWasEnabled reflects the
        // user's own setting.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiWasEnabled = 1;
        }
        else {
            // Wi-Fi is switched on here and wifiWasEnabled stays 0, which makes onDestroy switch
            // it back off.
            wifiManager.setWifiEnabled(true);
        }
        pendingPermissionAction=0;
        // If no Wi-Fi network info exists, the chained isConnected call throws
        // NullPointerException. That exception is swallowed and wasConnectedAtStart stays false.
        try {
            connectivityManager=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            wasConnectedAtStart=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
        catch (NullPointerException e)
        {

        }
        // The key defaults to true, so the first launch stores false and shows the help dialog
        // instead of the location check. On that launch the check runs only once a button leads
        // through the security warning.
        if (prefs.getBoolean("firstwalki",true))
        {
            SharedPreferences.Editor editor=prefs.edit();
            editor.putBoolean("firstwalki",false);
            editor.apply();
            showWalkiHelp();
        }
        else
        {
            checkLocationSettings();
        }
    }

    /**
     * Builds a high-accuracy request (5000 ms interval, 1000 ms fastest) only so the settings
     * client can say whether device settings meet it; no location updates are requested. Success
     * sets locationReady to 1. A resolvable failure opens the system resolution dialog, whose
     * answer reaches onActivityResult with request code 1. The listeners are registered with the
     * activity, so the Task removes them when the activity stops.
     */
    public final void checkLocationSettings()
    {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(1000L);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(walkihome.this);

        LocationSettingsRequest settingsRequest = builder.build();
        Task<LocationSettingsResponse> task = client.checkLocationSettings(settingsRequest);

        task.addOnSuccessListener(walkihome.this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse result) {
                locationReady=1;
            }
        });

        // lets the user resolve the location settings, answered in onActivityResult with request code 1
        OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures that cannot be resolved, and a failed resolution launch, are dropped.
                // locationReady then stays 0, so the next button press shows the security warning
                // again.
                if (e instanceof ResolvableApiException) {
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(walkihome.this, 1);
                    } catch (IntentSender.SendIntentException ignored) {}
                }
            }
        };

        task.addOnFailureListener(walkihome.this, failureListener);
    }

    /**
     * Handles only request code 1, the location resolution. RESULT_OK marks location ready, while
     * any other result leaves it 0. onResume runs afterwards and completes any pending button
     * action if the GPS provider is now on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1) {
            if (resultCode==RESULT_OK) {
                locationReady = 1;
            }
        }
    }

    /**
     * Image-and-text dialog shown when a button is pressed before location is ready. OK runs the
     * location settings check. Dismissing it any other way does nothing, and pendingCreateOrJoin
     * stays set until an onResume finds GPS enabled.
     */
    public final void showWifiSecurityWarning()
    {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkLocationFor(walkihome.this);
                dialogInterface.cancel();
            }
        });
        androidx.appcompat.app.AlertDialog alertDialog = alert.create();
        LayoutInflater layoutInflater=getLayoutInflater();
        View helpLayout=layoutInflater.inflate(R.layout.imgtxtalert,null);
        alertDialog.setView(helpLayout);
        ImageView image=helpLayout.findViewById(R.id.img);
        TextView helpText=helpLayout.findViewById(R.id.txt);
        image.setImageDrawable(getResources().getDrawable(R.drawable.secwifi));
        helpText.setText(getString(R.string.secwifi));
        alertDialog.show();
    }

    /**
     * Help dialog built from the same imgtxtalert layout as the security warning, with a different
     * image and text. It is shown on first launch and from the help button.
     */
    public final void showWalkiHelp()
    {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setPositiveButton(getString(R.string.gotit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        androidx.appcompat.app.AlertDialog alertDialog = alert.create();
        LayoutInflater layoutInflater=getLayoutInflater();
        View helpLayout=layoutInflater.inflate(R.layout.imgtxtalert,null);
        alertDialog.setView(helpLayout);
        ImageView image=helpLayout.findViewById(R.id.img);
        TextView helpText=helpLayout.findViewById(R.id.txt);
        image.setImageDrawable(getResources().getDrawable(R.drawable.walkialert));
        helpText.setText(getString(R.string.walkihelp));
        alertDialog.show();
    }

    /**
     * Static forwarder used from the help button's anonymous listener.
     */
    public static void showHelp(walkihome instance)
    {
        instance.showWalkiHelp();
    }

    /**
     * Static forwarder that the security warning's OK button uses to start the location check.
     */
    public static void checkLocationFor(walkihome instance)
    {
        instance.checkLocationSettings();
    }

    /**
     * hasDisconnected is set before the null check, so the network button appears on the next
     * onResume even when nothing was disconnected. The connection state is saved in wifiConnected
     * before disconnecting so onDestroy knows to reconnect. If the network info is missing, the
     * NullPointerException is ignored and wifiConnected keeps its previous value.
     */
    public final void disconnectWifi() {
        hasDisconnected = true;
        if (connectivityManager != null) {
            try {
                wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                if (wifiConnected)
                    wifiManager.disconnect();
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Explains the microphone request before the system prompt appears. The dialog cannot be
     * cancelled by back or an outside tap, so only its two buttons close it. Cancel shows a denial
     * toast and leaves pendingPermissionAction set; the next onResume clears it after finding the
     * permission still denied.
     */
    public final void showPermissionDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        final AlertDialog dialog=dialogBuilder.create();
        LayoutInflater layoutInflater=getLayoutInflater();
        View expLayout=layoutInflater.inflate(R.layout.permissionexp,null);
        dialog.setView(expLayout);
        ImageView image=expLayout.findViewById(R.id.img);
        TextView expTitle=expLayout.findViewById(R.id.typ);
        TextView expPermReason=expLayout.findViewById(R.id.exp);
        Button ok=expLayout.findViewById(R.id.ok);
        Button cancel=expLayout.findViewById(R.id.cancel);
        image.setImageDrawable(getResources().getDrawable(R.drawable.recorder));
        expTitle.setText(getString(R.string.microph));
        expPermReason.setText(getString(R.string.micexp));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Toast toast=Toast.makeText(walkihome.this,getString(R.string.permdeny),Toast.LENGTH_LONG);
                toast.show();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // asks for the microphone permission with request code 4
                ActivityCompat.requestPermissions(walkihome.this, new String[]{Manifest.permission.RECORD_AUDIO}, 4);
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        // Once a disconnect has happened, networkButton appears. Its dialog offers to open the
        // data usage settings. The listener is reinstalled on every resume.
        if (hasDisconnected)
        {
            networkButton.setEnabled(true);
            networkButton.setVisibility(View.VISIBLE);
            networkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(walkihome.this);
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Intent intent = new Intent();
                                // Explicit component inside the system Settings app. On a device
                                // without that activity, the catch below shows a toast instead.
                                intent.setComponent(new ComponentName(  "com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                Toast toast=Toast.makeText(walkihome.this,getString(R.string.trnofnoti),Toast.LENGTH_LONG);
                                toast.show();
                            }
                            dialogInterface.cancel();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                    LayoutInflater layoutInflater = getLayoutInflater();
                    View helpLayout = layoutInflater.inflate(R.layout.turndatoff,null);
                    alertDialog.setView(helpLayout);
                    alertDialog.show();
                }
            });
        }
        // Both buttons are re-enabled here because the Wi-Fi wait path disables them, and
        // returning to this screen has to unlock them.
        createButton.setEnabled(true);
        joinButton.setEnabled(true);
        // Checks run in a fixed order: location, then Wi-Fi, then permission, then launch. For
        // example, with location ready, Wi-Fi on, API 30 and the microphone not granted,
        // pendingPermissionAction becomes 1 and the explanation dialog opens.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (locationReady == 0) {
                    pendingCreateOrJoin = 1;
                    showWifiSecurityWarning();
                }
                else {
                    if (wifiManager.isWifiEnabled()) {
                        // LOLLIPOP_MR1 is API 22. Runtime permissions start at API 23, so older
                        // versions launch straight away.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (ContextCompat.checkSelfPermission(walkihome.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                pendingPermissionAction = 1;
                                showPermissionDialog();
                            } else {
                                disconnectWifi();
                                Intent intent = new Intent(walkihome.this, walkicreate.class);
                                startActivity(intent);
                            }
                        } else {
                            disconnectWifi();
                            Intent intent = new Intent(walkihome.this, walkicreate.class);
                            startActivity(intent);
                        }
                    } else {
                        // Wi-Fi is off here. It is switched on and a non-cancelable progress
                        // dialog is shown. After a fixed 4000 ms the permission check and launch
                        // run without re-reading whether Wi-Fi actually came on.
                        wifiManager.setWifiEnabled(true);
                        LayoutInflater layoutInflater = getLayoutInflater();
                        View progressLayout = null;
                        // If the window can no longer show dialogs, BadTokenException is ignored.
                        // waitDialog may still be assigned, and the delayed step still runs.
                        try {
                            androidx.appcompat.app.AlertDialog.Builder waitdbuilder = new androidx.appcompat.app.AlertDialog.Builder(walkihome.this);
                            waitdbuilder.setCancelable(false);
                            waitDialog = waitdbuilder.create();
                            progressLayout = layoutInflater.inflate(R.layout.imgtxtalert, null);
                            waitDialog.setView(progressLayout);
                            TextView wifiEnableText = (TextView) progressLayout.findViewById(R.id.txt);
                            ProgressBar progressBar = (ProgressBar) progressLayout.findViewById(R.id.probar);
                            wifiEnableText.setText(getString(R.string.plzwtld));
                            progressBar.setVisibility(View.VISIBLE);
                            waitDialog.show();
                        } catch (WindowManager.BadTokenException ignored) {
                        }
                        // Disabling both buttons stops a second tap from queuing another delayed
                        // launch during the wait.
                        createButton.setEnabled(false);
                        joinButton.setEnabled(false);
                        // The runnable is posted to the tapped view, so it runs on the UI thread
                        // 4000 ms later.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A screen destroyed during the wait has lost its views and dialog:
                                // nothing is left to continue.
                                if (view.getWindowToken() == null) return;
                                // The progress dialog is cancelled and the field cleared before
                                // branching, so a later Wi-Fi wait starts from null.
                                if (waitDialog != null) {
                                    waitDialog.cancel();
                                    waitDialog = null;
                                }
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (ContextCompat.checkSelfPermission(walkihome.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        pendingPermissionAction = 1;
                                        showPermissionDialog();
                                    } else {
                                        disconnectWifi();
                                        Intent intent = new Intent(walkihome.this, walkicreate.class);
                                        startActivity(intent);
                                    }
                                } else {
                                    disconnectWifi();
                                    Intent intent = new Intent(walkihome.this, walkicreate.class);
                                    startActivity(intent);
                                }
                            }
                        }, 4000);
                    }
                }
            }
        });

        // Same as the create listener, but it uses flag value 2 and starts walkijoin.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (locationReady == 0) {
                    pendingCreateOrJoin = 2;
                    showWifiSecurityWarning();
                }
                else {
                    if (wifiManager.isWifiEnabled()) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (ContextCompat.checkSelfPermission(walkihome.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                pendingPermissionAction = 2;
                                showPermissionDialog();
                            } else {
                                disconnectWifi();
                                Intent intent = new Intent(walkihome.this, walkijoin.class);
                                startActivity(intent);
                            }
                        } else {
                            disconnectWifi();
                            Intent intent = new Intent(walkihome.this, walkijoin.class);
                            startActivity(intent);
                        }
                    } else {
                        wifiManager.setWifiEnabled(true);
                        LayoutInflater layoutInflater = getLayoutInflater();
                        View progressLayout = null;
                        try {
                            androidx.appcompat.app.AlertDialog.Builder waitdbuilder = new androidx.appcompat.app.AlertDialog.Builder(walkihome.this);
                            waitdbuilder.setCancelable(false);
                            waitDialog = waitdbuilder.create();
                            progressLayout = layoutInflater.inflate(R.layout.imgtxtalert, null);
                            waitDialog.setView(progressLayout);
                            TextView wifiEnableText = (TextView) progressLayout.findViewById(R.id.txt);
                            ProgressBar progressBar = (ProgressBar) progressLayout.findViewById(R.id.probar);
                            wifiEnableText.setText(getString(R.string.plzwtld));
                            progressBar.setVisibility(View.VISIBLE);
                            waitDialog.show();
                        } catch (WindowManager.BadTokenException ignored) {
                        }
                        createButton.setEnabled(false);
                        joinButton.setEnabled(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Same window-token guard as in the create flow.
                                if (view.getWindowToken() == null) return;
                                if (waitDialog!=null) {
                                    waitDialog.cancel();
                                    waitDialog=null;
                                }
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (ContextCompat.checkSelfPermission(walkihome.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        pendingPermissionAction = 2;
                                        showPermissionDialog();
                                    } else {
                                        disconnectWifi();
                                        Intent intent = new Intent(walkihome.this, walkijoin.class);
                                        startActivity(intent);
                                    }
                                } else {
                                    disconnectWifi();
                                    Intent intent = new Intent(walkihome.this, walkijoin.class);
                                    startActivity(intent);
                                }
                            }
                        }, 4000);
                    }
                }
            }

        });
        // Picks up the answer to the permission prompt. The flag is cleared before the grant
        // check, so a denial drops the action instead of prompting again. It only fires when a
        // grant exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (pendingPermissionAction == 1) {
                pendingPermissionAction = 0;
                if (ContextCompat.checkSelfPermission(walkihome.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    disconnectWifi();
                    Intent intent = new Intent(walkihome.this, walkicreate.class);
                    startActivity(intent);
                }
            } else if (pendingPermissionAction == 2) {
                pendingPermissionAction = 0;
                if (ContextCompat.checkSelfPermission(walkihome.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    disconnectWifi();
                    Intent intent = new Intent(walkihome.this, walkijoin.class);
                    startActivity(intent);
                }
            }
        }
        // An enabled GPS provider counts as location ready even without a settings check. This is
        // the path that completes a button pressed before location was ready, for example: Join
        // with location off sets pendingCreateOrJoin to 2, OK leads to the resolution, the user
        // accepts, and this resume disconnects Wi-Fi and starts walkijoin.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationReady = 1;
            if (pendingCreateOrJoin == 1) {
                // A pending action is completed only if Wi-Fi is on. Otherwise it is dropped by
                // the reset below, and the user has to press the button again.
                if (wifiManager.isWifiEnabled()) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        disconnectWifi();
                        Intent intent = new Intent(walkihome.this, walkicreate.class);
                        startActivity(intent);
                    } else {
                        if (ContextCompat.checkSelfPermission(walkihome.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            disconnectWifi();
                            Intent intent = new Intent(walkihome.this, walkicreate.class);
                            startActivity(intent);
                        } else {
                            pendingPermissionAction = 1;
                            showPermissionDialog();
                        }
                    }
                }
            } else if (pendingCreateOrJoin == 2) {
                if (wifiManager.isWifiEnabled()) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        disconnectWifi();
                        Intent intent = new Intent(walkihome.this, walkijoin.class);
                        startActivity(intent);
                    } else {
                        if (ContextCompat.checkSelfPermission(walkihome.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            disconnectWifi();
                            Intent intent = new Intent(walkihome.this, walkijoin.class);
                            startActivity(intent);
                        } else {
                            pendingPermissionAction = 2;
                            showPermissionDialog();
                        }
                    }
                }
            }
            // The reset sits inside the GPS branch, so a pending button survives resumes while GPS
            // is still off.
            pendingCreateOrJoin = 0;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Puts Wi-Fi back to its state at onCreate. If it was off, it is switched off. If it was on
     * and is now off, it is switched on.
     */
    @Override
    public void onDestroy() {
        if (wifiWasEnabled==0&&wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(false);
        if (wifiWasEnabled==1&&!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);
        // Reconnects if Wi-Fi was connected at start or disconnectWifi found it connected. For
        // example, a device on Wi-Fi at launch has wasConnectedAtStart true, so once walkicreate's
        // disconnect leaves it unconnected, reconnect is called here.
        if (wasConnectedAtStart||wifiConnected) {
            if (wifiManager.isWifiEnabled()&&connectivityManager!=null)
                try {
                    wifiConnected=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                    if (!wifiConnected)
                        wifiManager.reconnect();
                }
                catch (NullPointerException ignored)
                {

                }
        }
        finish();
        super.onDestroy();
    }
}
