/*
 * Covers walkihome, the walkie-talkie home screen, with record-audio permission granted before
 * each test. The help dialog shows only on the first visit, which clears "firstwalki" in
 * "speepref". Create with GPS off shows the secure Wi-Fi dialog, then opens walkicreate on the
 * resume after GPS comes on. With Wi-Fi off, Create turns Wi-Fi on, disables itself and waits four
 * seconds behind a wait dialog. Destroying the screen puts Wi-Fi back as it was when the screen
 * was made.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WalkihomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WifiManager wifi;

    @Before
    public void setUp() {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The permission is granted for every test, so no test here covers the screen without it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    @Test
    public void firstVisitShowsTheHelpOnce() {
        walkihome screen = Host.launch(walkihome.class);
        assertEquals(screen.getString(R.string.walkihelp), Host.dialogText());
        assertFalse(app.getSharedPreferences("speepref", 0).getBoolean("firstwalki", true));
        // Clearing the dialog record means a help dialog from the second launch would be the
        // latest dialog, so the not-equal check below is meaningful.
        ShadowDialog.reset();
        Host.launch(walkihome.class);
        assertNotEquals(app.getString(R.string.walkihelp), Host.dialogText());
    }

    @Test
    public void createWithGpsOffWarnsThenOpensWalkicreateOnceGpsIsOn() {
        Host.gps(false);
        ActivityController<walkihome> controller = Robolectric.buildActivity(walkihome.class).setup();
        walkihome screen = controller.get();
        screen.findViewById(R.id.create).performClick();
        assertEquals(screen.getString(R.string.secwifi), Host.dialogText());
        assertNull(Host.nextStarted());
        Host.gps(true);
        // Pausing and resuming makes the screen look at GPS again, and the pending create then
        // opens walkicreate.
        controller.pause().resume();
        assertEquals(walkicreate.class.getName(), Host.nextStarted());

        // After a create or join the data usage button shows.
        controller.pause().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ntwork).getVisibility());
    }

    @Test
    public void createWithWifiOffWaitsFourSecondsBehindTheWaitDialog() {
        Host.gps(true);
        wifi.setWifiEnabled(false);
        walkihome screen = Host.launch(walkihome.class);
        // Wi-Fi is set off again after the screen is made, so Create sees it off whatever the
        // screen did while starting.
        wifi.setWifiEnabled(false);
        screen.findViewById(R.id.create).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(screen.getString(R.string.plzwtld), Host.dialogText());
        assertFalse(screen.findViewById(R.id.create).isEnabled());
        // Four seconds of main-looper time run the delayed step that closes the wait dialog and
        // starts walkicreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(walkicreate.class.getName(), Host.nextStarted());
    }

    @Test
    public void resolvedLocationSettingsLetCreateGoStraightOn() {
        Host.gps(false);
        walkihome screen = Host.launch(walkihome.class);
        // With request code 1 and RESULT_OK the screen treats the location settings as fixed, so
        // Create goes on even though the shadow GPS stays off.
        screen.onActivityResult(1, Activity.RESULT_OK, null);
        screen.findViewById(R.id.create).performClick();
        assertEquals(walkicreate.class.getName(), Host.nextStarted());
    }

    @Test
    public void leavingPutsWifiBackAsItWas() {
        wifi.setWifiEnabled(false);
        Robolectric.buildActivity(walkihome.class).setup().destroy();
        assertFalse(wifi.isWifiEnabled());

        wifi.setWifiEnabled(true);
        ActivityController<walkihome> controller = Robolectric.buildActivity(walkihome.class).setup();
        // Wi-Fi was on when the screen was made and is turned off later; destroying the screen
        // must turn it back on.
        wifi.setWifiEnabled(false);
        controller.destroy();
        assertTrue(wifi.isWifiEnabled());
    }
}
