/*
 * Screen that home's about button opens. onCreate only inflates activity_about, and the activity
 * keeps no state.
 */
package com.zenrozo.wificalls;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen: the app's name and what it does.
 */
public class about extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
