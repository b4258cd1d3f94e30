/*
 * Drives MainActivity, the launcher splash, through both of its paths. On a first creation it
 * stores the install mark in "buttons", binds no service, and starts home only after 900 ms of
 * main-looper time. A later creation starts home at once. A splash that is paused when its timer
 * fires finishes without starting anything.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Before
    public void firstStart() {
        // startedFlag is static and outlives each activity, so it is reset to make every test a
        // first start.
        MainActivity.startedFlag = 0;
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstCreationStoresTheInstallFlagAndOpensHomeAfterTheSplash() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default of true means only a stored false passes.
        assertFalse(splash.getSharedPreferences("buttons", 0).getBoolean("onceainstall", true));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(nextStarted());

        // Runs every main-looper task that is due within 900 ms, which covers the splash timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(home.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A later creation goes to home at once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // There is no idling here: the second splash has already started home during setup.
        assertEquals(home.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void splashThatIsPausedWhenTheTimerEndsOnlyFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(nextStarted());
        assertTrue(controller.get().isFinishing());
    }
}
