/*
 * Rating prompt opened by home; it reads and writes the same "rateing" preferences. The five-star
 * image and Rate now both store clicked=2 and open the store page, showing a toast if no app can
 * handle the link. No thanks stores clicked=2, and Later resets counting to 0; each button then
 * finishes the screen. Leaving without pressing any of them is caught in onDestroy through
 * actionTaken.
 */
package com.zenrozo.wificalls;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

public class rating extends Activity {
    public SharedPreferences prefs;
    public SharedPreferences.Editor countingEditor;
    public SharedPreferences.Editor clickedEditor;
    /**
     * Set to 1 by every button before finish, so onDestroy can tell a choice from a back press.
     */
    public int actionTaken = 0; // Track if user made a choice

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        Button rn = (Button) findViewById(R.id.ratenow);
        Button lr = (Button) findViewById(R.id.later);
        Button nt = (Button) findViewById(R.id.nothx);
        ImageButton fstar = (ImageButton) findViewById(R.id.fstars);

        prefs = getSharedPreferences("rateing", MODE_PRIVATE);

        fstar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionTaken = 1;
                clickedEditor = prefs.edit();
                // Any nonzero clicked stops home from opening this screen again.
                clickedEditor.putInt("clicked", 2);
                clickedEditor.apply();
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("market://details?id=com.example.wificalls"));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException exc) {
                    Toast.makeText(rating.this, getString(R.string.ratinply), Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });

        rn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionTaken = 1;
                clickedEditor = prefs.edit();
                clickedEditor.putInt("clicked", 2);
                clickedEditor.apply();
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("market://details?id=com.example.wificalls"));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException exc) {
                    Toast.makeText(rating.this, getString(R.string.ratinply), Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });

        lr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionTaken = 1;
                countingEditor = prefs.edit();
                // home counts up from 0 again, so the prompt returns on the sixth launch after
                // this.
                countingEditor.putInt("counting", 0);
                countingEditor.apply();
                finish();
            }
        });

        nt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionTaken = 1;
                clickedEditor = prefs.edit();
                clickedEditor.putInt("clicked", 2);
                clickedEditor.apply();
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (actionTaken == 0) {
            // Closed without a choice: restart the launch count
            countingEditor = prefs.edit();
            // Storing -1 rather than 0 gives one more quiet launch than Later: home increments on
            // six launches (-1 up to 5) and prompts on the seventh.
            countingEditor.putInt("counting", -1);
            countingEditor.apply();
        }
        finish();
        super.onDestroy();
    }
}
