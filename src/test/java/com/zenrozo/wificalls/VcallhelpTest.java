/*
 * Tests vcallhelp, the screen that turns Wi-Fi on and waits for location permission and GPS before
 * handing over to vcallhome. Wi-Fi starts off before each test. "vclshe" in "metal" reads 0 when
 * Wi-Fi had been off and 1 when it had been on, and pausing turns Wi-Fi back off only in the first
 * case. Without permission, an explanation dialog shows and its cancel button finishes the screen.
 * With permission, the poll hands over when GPS is on and shows the secure Wi-Fi prompt once when
 * it is off.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VcallhelpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WifiManager wifi;

    @Before
    public void wifiOff() {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Every test starts with Wi-Fi off, so any Wi-Fi found on afterwards was turned on by the
        // screen.
        wifi.setWifiEnabled(false);
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void switchesWifiOnAndPausingPutsItBackOffOnlyWhenItWasOff() {
        ActivityController<vcallhelp> controller = Robolectric.buildActivity(vcallhelp.class).setup();
        assertTrue(wifi.isWifiEnabled());
        // The default of 9 is neither expected value, so the assert needs a stored 0.
        assertEquals(0, app.getSharedPreferences("metal", 0).getInt("vclshe", 9));
        controller.pause();
        assertFalse(wifi.isWifiEnabled());

        wifi.setWifiEnabled(true);
        ActivityController<vcallhelp> again = Robolectric.buildActivity(vcallhelp.class).setup();
        assertEquals(1, app.getSharedPreferences("metal", 0).getInt("vclshe", 9));
        again.pause();
        // Wi-Fi was already on before this screen, so pausing leaves it on.
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void withoutLocationPermissionTheExplanationShowsAndCancelCloses() {
        vcallhelp screen = Host.launch(vcallhelp.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.loc), ((TextView) dialog.findViewById(R.id.typ)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withPermissionAndGpsOnThePollHandsOverToVcallhome() throws Exception {
        grantLocation();
        Host.gps(true);
        vcallhelp screen = Host.launch(vcallhelp.class);
        // The hand-over happens on the screen's poll, not during setup, so the test waits for the
        // screen to finish before it reads the started activity.
        Host.waitFor("the hand-over", 10, screen::isFinishing);
        assertEquals(vcallhome.class.getName(), Host.nextStarted());
    }

    @Test
    public void withGpsOffTheSecureWifiPromptShowsOnce() throws Exception {
        grantLocation();
        Host.gps(false);
        vcallhelp screen = Host.launch(vcallhelp.class);
        Host.waitFor("the prompt", 10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.secwifi), ((TextView) prompt.findViewById(R.id.txt)).getText().toString());
        TextView status = screen.findViewById(R.id.txt);
        // A later tick, seen when the status text turns to turngpson, must not open a second
        // dialog. The next assert checks that the latest dialog is still the same object.
        Host.waitFor("the next tick", 10, () -> status.getText().toString().equals(screen.getString(R.string.turngpson)));
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }
}
