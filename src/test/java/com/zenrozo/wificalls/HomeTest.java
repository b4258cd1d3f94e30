/*
 * Robolectric tests for the home menu. They cover each button's permission explanation, the
 * request code and permissions it sends, and which screen opens once permissions are granted. They
 * also cover the cancel path, the about screen, and the launch count that opens rating. open()
 * builds a fresh home before each test, and Host.nextStarted reads the started screens while
 * skipping the system permission screen.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private ActivityController<home> controller;
    private home menu;

    @Before
    public void open() {
        // setup runs create, start and resume, so every built home counts as one launch.
        controller = Robolectric.buildActivity(home.class).setup();
        menu = controller.get();
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Taps OK on the explanation and returns the system request it makes. */
    private ShadowActivity.PermissionsRequest explanationOk(int typeText) {
        // The explanation must be showing, and its typ view must carry the expected text before OK
        // is tapped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(typeText), ((TextView) dialog.findViewById(R.id.typ)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        return shadowOf(menu).getLastRequestedPermission();
    }

    @Test
    public void callButtonAsksForTheMicrophoneThenOpensVcallhelp() {
        menu.findViewById(R.id.vcall).performClick();
        ShadowActivity.PermissionsRequest request = explanationOk(R.string.microph);
        assertEquals(4, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        grant(Manifest.permission.RECORD_AUDIO);
        // Pausing and resuming lets home act on the permission that is now granted, and it then
        // starts vcallhelp.
        controller.pause().resume();
        assertEquals(vcallhelp.class.getName(), Host.nextStarted());
    }

    @Test
    public void walkieButtonNeedsBothLocationPermissionsAfterTheRequest() {
        menu.findViewById(R.id.walkie).performClick();
        ShadowActivity.PermissionsRequest request = explanationOk(R.string.loc);
        assertEquals(3, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        // After the request, fine location alone opens nothing on resume.
        assertNull(Host.nextStarted());

        // One of the two is enough for the button itself.
        menu.findViewById(R.id.walkie).performClick();
        assertEquals(walkihome.class.getName(), Host.nextStarted());
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        menu.findViewById(R.id.walkie).performClick();
        controller.pause().resume();
        // With both permissions granted, the resume after the request opens walkihome.
        assertEquals(walkihome.class.getName(), Host.nextStarted());
    }

    @Test
    public void cancelOnTheExplanationClosesHome() {
        menu.findViewById(R.id.vcall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Cancel closes home itself, not only the dialog.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aboutButtonOpensAboutWhichShowsTheAppName() {
        menu.findViewById(R.id.about).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(about.class.getName(), intent.getComponent().getClassName());
        about screen = Robolectric.buildActivity(about.class, intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }

    @Test
    public void sixthLaunchOpensRating() {
        // The home built in open() is launch 1. Five more builds make six, and rating starts only
        // after the sixth.
        for (int launch = 2; launch <= 6; launch++) {
            assertNull(Host.nextStarted());
            Robolectric.buildActivity(home.class).setup();
        }
        assertEquals(rating.class.getName(), Host.nextStarted());
    }
}
