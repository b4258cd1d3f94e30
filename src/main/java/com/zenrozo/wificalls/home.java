/*
 * Main menu: it tints the status bar (or goes fullscreen before Lollipop), loads a banner ad, and
 * wires three buttons that open the video-call, walkie and about screens. On API 23 and up, the
 * first two buttons check a runtime permission first. When it is missing they set
 * pendingPermission and show an explanation dialog whose OK asks the system. onResume runs again
 * once the system prompt closes, and opens the matching screen if the permission is now held. Each
 * creation also advances a launch counter in the "rateing" preferences shared with the rating
 * screen, and opens that screen once the count reaches 5 and no choice is stored.
 */
package com.zenrozo.wificalls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class home extends Activity {

    /**
     * Set by a button click just before its explanation dialog. onResume reads it once and always
     * resets it to 0, so a resume without a granted permission drops the request.
     */
    public int pendingPermission = 0; // 0=none, 1=mic, 2=location

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#2196F3"));
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_home);

        // Initialize the mobile ads SDK, then load the banner
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {}
        });
        AdView mAdView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ImageButton v = (ImageButton) findViewById(R.id.vcall);
        ImageButton w = (ImageButton) findViewById(R.id.walkie);
        ImageButton ab = (ImageButton) findViewById(R.id.about);

        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Runtime permissions apply only above API 22; older versions grant them at
                // install, so the else branch opens the screen directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (ContextCompat.checkSelfPermission(home.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        pendingPermission = 1;
                        showMicrophonePermissionDialog();
                        return;
                    }
                    Intent vc = new Intent(home.this, vcallhelp.class);
                    startActivity(vc);
                } else {
                    Intent vc = new Intent(home.this, vcallhelp.class);
                    startActivity(vc);
                }
            }
        });

        w.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The dialog is shown only when both location permissions are missing; holding
                    // either one opens walkihome directly.
                    if (ContextCompat.checkSelfPermission(home.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(home.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        pendingPermission = 2;
                        showLocationPermissionDialog();
                        return;
                    }
                    Intent wc = new Intent(home.this, walkihome.class);
                    startActivity(wc);
                } else {
                    Intent wc = new Intent(home.this, walkihome.class);
                    startActivity(wc);
                }
            }
        });

        ab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(home.this, about.class);
                startActivity(intent);
            }
        });

        // Rating prompt
        SharedPreferences prefs = getSharedPreferences("rateing", MODE_PRIVATE);
        // clicked becomes nonzero once the user picks rate or no-thanks on the rating screen,
        // which stops the prompt for good.
        int counting = prefs.getInt("counting", 0);
        int clicked = prefs.getInt("clicked", 0);
        // Worked example on a fresh install: launches 1 to 5 store 1 to 5. Launch 6 finds 5,
        // stores nothing, and opens the rating screen if clicked is 0. From then on the count
        // stays at 5 and every launch prompts, until rating resets the count or records a choice.
        if (counting < 5) {
            counting += 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("counting", counting);
            editor.apply();
        } else {
            if (clicked == 0) {
                Intent i = new Intent(this, rating.class);
                startActivity(i);
            }
        }
    }

    public final void showMicrophonePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick OK or Cancel; Cancel also finishes this menu
        // activity.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        View dialogView = getLayoutInflater().inflate(R.layout.permissionexp, null);
        dialog.setView(dialogView);

        ImageView image = (ImageView) dialogView.findViewById(R.id.img);
        TextView typ = (TextView) dialogView.findViewById(R.id.typ);
        TextView exp = (TextView) dialogView.findViewById(R.id.exp);
        Button ok = (Button) dialogView.findViewById(R.id.ok);
        Button cancel = (Button) dialogView.findViewById(R.id.cancel);

        image.setImageDrawable(getResources().getDrawable(R.drawable.recorder));
        typ.setText(this.getString(R.string.microph));
        exp.setText(this.getString(R.string.micexp));
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                // The outcome is checked in onResume through pendingPermission rather than by
                // request code.
                ActivityCompat.requestPermissions(home.this, new String[]{Manifest.permission.RECORD_AUDIO}, 4);
            }
        });
        dialog.show();
    }

    public final void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        View dialogView = getLayoutInflater().inflate(R.layout.permissionexp, null);
        dialog.setView(dialogView);

        ImageView image = (ImageView) dialogView.findViewById(R.id.img);
        TextView typ = (TextView) dialogView.findViewById(R.id.typ);
        TextView exp = (TextView) dialogView.findViewById(R.id.exp);
        Button ok = (Button) dialogView.findViewById(R.id.ok);
        Button cancel = (Button) dialogView.findViewById(R.id.cancel);

        // Same dialog layout as the microphone one, filled with the location image and texts.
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
                // Asks for both fine and coarse location in one system prompt.
                ActivityCompat.requestPermissions(home.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the first one after onCreate, when pendingPermission is
        // still 0 and nothing happens.
        if (pendingPermission == 1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                Intent vc = new Intent(this, vcallhelp.class);
                startActivity(vc);
            }
        } else if (pendingPermission == 2) {
            // Unlike the click check, this needs both location permissions before it opens
            // walkihome.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Intent wc = new Intent(this, walkihome.class);
                startActivity(wc);
            }
        }
        // Reset even when the permission was denied, so the user has to tap the button again.
        pendingPermission = 0;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        finish();
        super.onDestroy();
    }
}
