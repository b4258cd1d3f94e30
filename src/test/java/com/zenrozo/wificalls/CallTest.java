/*
 * Robolectric tests that run the vcall host and joiner screens together with their services in one
 * process. Host delivers the started service intents and runs the main looper. ShadowP2pRadio
 * decides which peers are in range and which P2P actions fail. setUp grants recording, stores the
 * vclshe preference and turns Wi-Fi on. tearDown stops every screen and service so that threads
 * and ports do not carry into the next test. The cases cover a loopback call in both directions, a
 * repeated start mid-call, failed group creation, failed discovery on both sides, refresh and
 * restart, and the connect timeout.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrozo.wificalls.radio.ShadowP2pRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Every microphone buffer is filled with one of these bytes. A played buffer's first byte
     * therefore shows which side recorded it.
     */
    static final byte HOST_VOICE = 7, JOINER_VOICE = 9;
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() {
        // Both call services record audio, so the permission is granted before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // vcallhelp found Wi-Fi off and switched it on.
        app.getSharedPreferences("metal", 0).edit().putInt("vclshe", 0).commit();
        wifi.setWifiEnabled(true);
        // Clears dialogs left by earlier tests, so getLatestDialog only sees this test's dialogs.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    /**
     * Opens the host screen and waits until its txt view shows rdytorec. The tests take that text
     * as the group being up.
     */
    static vcallhome host() throws Exception {
        vcallhome screen = Host.launch(vcallhome.class);
        Host.waitFor("the group", 10, () -> Host.text(screen.findViewById(R.id.txt)).equals(screen.getString(R.string.rdytorec)));
        return screen;
    }

    @Test
    public void callOnLoopbackCarriesBothVoicesAndEndsOnBothSides() throws Exception {
        // Two peers are in range, but Host.pick later requires exactly one picker entry, Host
        // phone.
        ShadowP2pRadio.putInRange("Host phone", "02:00:00:00:00:01", true);
        ShadowP2pRadio.putInRange("Plain phone", "02:00:00:00:00:02", false);
        AtomicBoolean hostHeard = new AtomicBoolean(), joinerHeard = new AtomicBoolean();
        // Each played buffer counts only if it went to the given service's player and carries the
        // other side's byte. Each flag therefore proves one voice crossed the link.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            vcallhomeforg hostService = Host.service(vcallhomeforg.class);
            if (hostService != null && track == hostService.callPlayer && data[0] == JOINER_VOICE) hostHeard.set(true);
            vcalljnforg joinService = Host.service(vcalljnforg.class);
            if (joinService != null && track == joinService.audioPlayer && data[0] == HOST_VOICE) joinerHeard.set(true);
        });
        // The host service's callRecorder hears HOST_VOICE, and every other recorder hears
        // JOINER_VOICE.
        Host.speak(record -> record == Host.service(vcallhomeforg.class).callRecorder ? HOST_VOICE : JOINER_VOICE);
        vcallhome hostScreen = host();
        vcallhomeforg hostService = Host.service(vcallhomeforg.class);
        Host.waitFor("the host's discovery", 10, () -> hostService.discoveryEnabled == 1);
        // A datagram that is not the caller's ping is not taken for a caller.
        Host.waitFor("the host's port", 10, () -> hostService.listenSocket != null);
        try (DatagramSocket stranger = new DatagramSocket()) {
            // Five bytes of plain text go to the host's port. After a second, peerFound must still
            // be 0.
            stranger.send(new DatagramPacket("hello".getBytes(), 5, InetAddress.getLoopbackAddress(), 8614));
        }
        Thread.sleep(1000);
        assertEquals(0, hostService.peerFound);

        vcalljoin joinScreen = Host.launch(vcalljoin.class);
        // The picker's only entry is tapped, and the joiner's status switches to the connect text
        // at once.
        Host.pick("Host phone");
        assertEquals(joinScreen.getString(R.string.connect), Host.text(joinScreen.findViewById(R.id.search)));
        Host.waitFor("the host's connected view", 20, () -> hostScreen.findViewById(R.id.conted).getVisibility() == View.VISIBLE);
        Host.waitFor("the joiner's connected view", 10, () -> Host.text(joinScreen.findViewById(R.id.search)).equals("Host phone"));
        Host.waitFor("both voices", 20, () -> hostHeard.get() && joinerHeard.get());

        // The host ends the call: its discovery stops, Wi-Fi goes back off and its screen closes.
        assertTrue(ShadowP2pRadio.discovering);
        hostScreen.findViewById(R.id.endcall).performClick();
        Host.pump();
        assertFalse(ShadowP2pRadio.discovering);
        assertFalse(wifi.isWifiEnabled());
        Host.waitFor("the host's screen to close", 5, hostScreen::isFinishing);

        // The joiner sees the link drop and exits.
        NetworkInfo dropped = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // The broadcast stands for the P2P link going down, which the joiner's service must turn
        // into connectionState 2.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, dropped));
        Host.waitFor("the drop", 5, () -> joinScreen.getString(R.string.discntd).equals(ShadowToast.getTextOfLatestToast()));
        android.app.AlertDialog exit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(joinScreen.getString(R.string.dicontdext), shadowOf(exit).getMessage().toString());
        // Pressing exit stops the joiner's service and finishes its screen. Host.services is then
        // empty.
        exit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertTrue(Host.services.isEmpty());
        assertTrue(joinScreen.isFinishing());
    }

    @Test
    public void startDeliveredAgainDuringACallShowsTheExitDialog() throws Exception {
        ShadowP2pRadio.putInRange("Host phone", "02:00:00:00:00:01", true);
        vcalljoin screen = Host.launch(vcalljoin.class);
        Host.pick("Host phone");
        Host.waitFor("the call threads", 20, () -> vcalljnforg.linkState == 1);
        // A second start action arrives while linkState is 1, meaning the call's threads are
        // running.
        app.startService(new Intent(app, vcalljnforg.class).setAction("ACTION_START_FOREGROUND_SERVICE"));
        Host.pump();
        // The radio gives the new channel the group's connection info, as a real one does.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        Host.radio().setConnectionInfo(Host.service(vcalljnforg.class).p2pChannel, info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        // With new connection info and a connected broadcast, the joiner must show the reapp exit
        // dialog.
        Host.waitFor("the exit dialog", 5, () -> screen.getString(R.string.reapp).equals(Host.dialogText()));
    }

    @Test
    public void failedGroupCreationShowsTheReappDialog() throws Exception {
        // The next P2P action fails with ERROR. For the host, that action is its group creation.
        Host.radio().setNextActionFailure(WifiP2pManager.ERROR);
        vcallhome screen = Host.launch(vcallhome.class);
        Host.waitFor("the dialog", 5, () -> screen.getString(R.string.reapp).equals(Host.dialogText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertTrue(Host.services.isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void hostWhoseDiscoveryFailedLeavesDiscoveryAloneWhenStopped() throws Exception {
        vcallhome screen = host();
        // The radio is left discovering for another app, and the host's own discovery request gets
        // BUSY.
        Host.failNextDiscoveryWhileAnotherAppDiscovers();
        vcallhomeforg service = Host.service(vcallhomeforg.class);
        Host.waitFor("the host's discovery", 10, () -> service.discoveryStarted == 1);
        Host.pump();
        screen.onBackPressed();
        Host.pump();
        // Discovery is still on after the stop, so the host did not end a discovery it never
        // started.
        assertTrue(ShadowP2pRadio.discovering);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void joinerWhoseDiscoveryFailsShowsTheExitDialog() throws Exception {
        // The joiner's first P2P action, its discovery, fails with ERROR.
        Host.radio().setNextActionFailure(WifiP2pManager.ERROR);
        vcalljoin screen = Host.launch(vcalljoin.class);
        Host.waitFor("the dialog", 10, () -> screen.getString(R.string.reapp).equals(Host.dialogText()));
    }

    @Test
    public void joinerWithNoGroupInRangeRefreshesThenStartsOverThroughVcljhelp() throws Exception {
        vcalljoin screen = Host.launch(vcalljoin.class);
        TextView status = screen.findViewById(R.id.search);
        // The picker holds only the no-devices text, and a tap on it connects nothing.
        Host.pick(screen.getString(R.string.nodevfou));
        // connectStage 0 shows that the tap started no connection.
        assertEquals(0, vcalljnforg.connectStage);
        View refresh = screen.findViewById(R.id.refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // A list is in and nothing is chosen: discovery starts again.
        refresh.performClick();
        assertEquals(screen.getString(R.string.refresh), Host.text(status));
        // The refresh text gives way to searchfodev once the restarted discovery reports in.
        Host.waitFor("the new search", 10, () -> Host.text(status).equals(screen.getString(R.string.searchfodev)));

        // Otherwise the service stops and vcljhelp brings a new vcalljoin.
        refresh.performClick();
        Host.pump();
        assertTrue(Host.services.isEmpty());
        assertTrue(screen.isFinishing());
        // vcljhelp only relays. Once launched, it finishes and starts a fresh vcalljoin.
        assertEquals(vcljhelp.class.getName(), Host.nextStarted());
        vcljhelp bridge = Host.launch(vcljhelp.class);
        Host.waitFor("the bridge", 10, bridge::isFinishing);
        assertEquals(vcalljoin.class.getName(), Host.nextStarted());
    }

    @Test
    public void connectCodeWithoutAConnectionTimesOutAfterFifteenTicks() {
        vcalljoin screen = Host.launch(vcalljoin.class);
        // The service's start clears what an earlier call left in its state.
        Host.pump();
        TextView status = screen.findViewById(R.id.search);
        // Code 4 is set directly and ticks are called by hand, so the poll thread's one-second
        // wait plays no part.
        vcalljnforg.statusCode = 4;
        // Fourteen ticks keep refresh hidden. The fifteenth shows contime and brings refresh back.
        for (int tick = 1; tick <= 14; tick++) screen.updateState();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.refresh).getVisibility());
        screen.updateState();
        assertEquals(screen.getString(R.string.contime), Host.text(status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.refresh).getVisibility());
    }
}
