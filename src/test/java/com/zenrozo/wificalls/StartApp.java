/*
 * Plays the app's launch inside Robolectric. It sets up the launcher activity and lets 900 ms of
 * main-looper time pass so the splash starts its next screen. It then builds that screen from the
 * intent it was given. Finally it walks the window's view tree and prints visible texts and
 * described buttons.
 */
package com.zenrozo.wificalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, for the README's start command: no test, it only
 * launches the launcher activity, lets the splash run and prints the screen then in front.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Resolves the started intent's class by name, so whichever screen the splash picks can be
        // built with that same intent.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity front = Robolectric.buildActivity(type, next).setup().get();
        System.out.println("In front: " + front.getClass().getSimpleName());
        print(front.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) return;
        // An empty TextView falls through to its content description, so icon-only buttons that
        // carry a description still print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
