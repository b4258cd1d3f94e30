/*
 * Checks the rating screen's exits against the "rateing" preferences. Rating with the stars or the
 * button stores 2 under "clicked" and finishes the screen; "no thanks" does the same. "Later"
 * stores 0 under "counting", and leaving with back stores -1 there. Each case builds a fresh
 * activity with Robolectric, clicks a view by id and then reads what the activity wrote.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * Opens the same preferences file the screen writes; mode 0 is private mode.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("rateing", 0);
    }

    private void assertRated(rating screen) {
        // The default of 0 means a missing key fails the check, so only a stored 2 passes.
        assertEquals(2, prefs().getInt("clicked", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ratingByStarsOrButtonStoresClickedAndOpensTheStore() {
        rating screen = Robolectric.buildActivity(rating.class).setup().get();
        screen.findViewById(R.id.fstars).performClick();
        assertRated(screen);
        // Activity checking is off by default, so Robolectric records the market intent even
        // though no app could handle it.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.wificalls", store.getDataString());

        // Without a store app the button shows the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Once checkActivities(true) is on, the market intent has no handler, so the screen takes
        // its fallback path; the screen must still count as rated.
        rating again = Robolectric.buildActivity(rating.class).setup().get();
        again.findViewById(R.id.ratenow).performClick();
        assertRated(again);
        assertEquals(again.getString(R.string.ratinply), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterResetsTheCountAndNoThanksStopsThePrompt() {
        rating screen = Robolectric.buildActivity(rating.class).setup().get();
        screen.findViewById(R.id.later).performClick();
        // The default of 9 differs from the expected 0, so the assert only passes if a write
        // happened.
        assertEquals(0, prefs().getInt("counting", 9));
        assertTrue(screen.isFinishing());

        rating other = Robolectric.buildActivity(rating.class).setup().get();
        other.findViewById(R.id.nothx).performClick();
        assertRated(other);
    }

    @Test
    public void leavingWithBackDelaysThePrompt() {
        ActivityController<rating> controller = Robolectric.buildActivity(rating.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // The default of 9 again rules out a missing key. Pause, stop and destroy run after back,
        // so a write made at any of those steps is seen.
        assertEquals(-1, prefs().getInt("counting", 9));
    }
}
