/*
 * Exercises walkicreate, which makes a Wi-Fi Direct group, and its walkicrtforg service over real
 * loopback UDP sockets. The test plays the peer: it knocks on port 8614 with "callkey", gets the
 * answer on 9473, receives the owner's audio on 8473 and sends its own voice to 8374. Host.speak
 * fakes recordings, and the first byte of each packet tells whose voice it carries. The tests also
 * check that volume is raised and restored, how the quit dialog behaves, and that quitting stops
 * discovery only when the owner's own discovery succeeded.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zenrozo.wificalls.radio.ShadowP2pRadio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WalkieCreateTest {
    /**
     * Voices are told apart by first byte only: 5 is the owner, 6 is the peer.
     */
    static final byte OWNER_VOICE = 5, PEER_VOICE = 6;
    final Application app = RuntimeEnvironment.getApplication();
    final InetAddress loopback = InetAddress.getLoopbackAddress();

    @After
    public void tearDown() {
        Host.stopAll();
    }

    walkicreate create() throws Exception {
        walkicreate screen = Host.launch(walkicreate.class);
        // Every later step needs the group, so tests that talk start through create() and wait for
        // waittxt to read waitforcon.
        Host.waitFor("the group", 10, () -> Host.text(screen.findViewById(R.id.waittxt)).equals(screen.getString(R.string.waitforcon)));
        return screen;
    }

    /** Receives on the socket until a packet of the voice comes, pumping the looper between tries. */
    static void hear(DatagramSocket socket, byte voice) throws Exception {
        byte[] data = new byte[1024];
        // The caller must set a socket timeout (200 ms in these tests), so that a receive with
        // nothing queued returns false and the wait can try again; any other I/O error fails at
        // once.
        Host.waitFor("the voice", 10, () -> {
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                // Packets whose first byte differs are read and dropped, and the wait goes on.
                return data[0] == voice;
            } catch (SocketTimeoutException e) {
                return false;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    void press(View button, int action) {
        // Times and position are all 0, so the event carries only its action.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    AlertDialog quitDialog(walkicreate screen) {
        screen.findViewById(R.id.power).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ownerCollectsAPeerThenTalksAndPassesOnWhatItHears() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 3 before the screen starts, so the test can see it raised to the
        // maximum and then put back to 3 on quit.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Every fake recording starts with 5, so on 8473 the owner's voice can be told apart from
        // the peer's 6.
        Host.speak(record -> OWNER_VOICE);
        AtomicBoolean played = new AtomicBoolean();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Records that a buffer of the peer's voice reached an AudioTrack.
            if (data[0] == PEER_VOICE) played.set(true);
        });
        walkicreate screen = create();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The peer socket takes any free port, while 9473 and 8473 are the fixed ports the owner
        // answers and streams to. Try-with-resources closes all three before the quit checks run.
        try (DatagramSocket peer = new DatagramSocket(); DatagramSocket reply = new DatagramSocket(9473);
             DatagramSocket peerAudio = new DatagramSocket(8473)) {
            peerAudio.setSoTimeout(200);
            // A datagram that is not the walkie key links no peer and gets no answer.
            walkicrtforg service = Host.service(walkicrtforg.class);
            // Waits for the service's discovery socket, so the stray datagram is not sent before
            // anything listens.
            Host.waitFor("the discovery port", 10, () -> service.discoverySocket != null);
            peer.send(new DatagramPacket("hello".getBytes(), 5, loopback, 8614));
            reply.setSoTimeout(1000);
            // A full 1000 ms of silence on 9473 is taken as proof that the wrong key got no
            // answer.
            assertThrows(SocketTimeoutException.class, () -> reply.receive(new DatagramPacket(new byte[1024], 1024)));
            assertEquals(0, service.peer1Linked);
            // The shorter timeout lets the loop below resend the key often.
            reply.setSoTimeout(200);
            // The peer's first packet is answered on its 9473 and reveals the skip button.
            byte[] key = "callkey".getBytes();
            // The key is resent on every try, because UDP may drop it or the service may not yet
            // be receiving; the first answer ends the wait.
            Host.waitFor("the answer", 10, () -> {
                try {
                    peer.send(new DatagramPacket(key, key.length, loopback, 8614));
                    reply.receive(new DatagramPacket(new byte[1024], 1024));
                    return true;
                } catch (java.io.IOException e) {
                    return false;
                }
            });
            View skip = screen.findViewById(R.id.fncount);
            Host.waitFor("the skip button", 5, () -> skip.getVisibility() == View.VISIBLE);
            skip.performClick();
            View hold = screen.findViewById(R.id.hldtalk);
            Host.waitFor("the hold button", 5, () -> hold.getVisibility() == View.VISIBLE);
            // The note shows the number of joined devices, 1 here, in front of the devhvjn text.
            assertEquals("1 :" + screen.getString(R.string.devhvjn), Host.text(screen.findViewById(R.id.note)));

            press(hold, MotionEvent.ACTION_DOWN);
            hear(peerAudio, OWNER_VOICE);
            press(hold, MotionEvent.ACTION_UP);
            // A touch the system cancels ends talking too.
            press(hold, MotionEvent.ACTION_DOWN);
            press(hold, MotionEvent.ACTION_CANCEL);
            // holdPressed is static, so it is read from the class; 0 after the cancel shows that
            // talking ended just as it does on release.
            assertEquals(0, walkicreate.holdPressed.get());
            byte[] voice = new byte[1024];
            java.util.Arrays.fill(voice, PEER_VOICE);
            // Each try sends 1024 bytes of the peer's voice to 8374. The wait passes only when the
            // owner has played it and a packet starting with 6 comes back on 8473.
            Host.waitFor("the peer's voice played and passed on", 10, () -> {
                try {
                    peer.send(new DatagramPacket(voice, voice.length, loopback, 8374));
                    DatagramPacket back = new DatagramPacket(new byte[1024], 1024);
                    peerAudio.receive(back);
                    return played.get() && back.getData()[0] == PEER_VOICE;
                } catch (java.io.IOException e) {
                    return false;
                }
            });
        }

        // Discovery ran, so stopping the service stops it.
        walkicrtforg service = Host.service(walkicrtforg.class);
        // peerDiscoveryActive reaches 1 when the owner's own discovery has succeeded, and the
        // shadow's flag confirms the radio is discovering.
        Host.waitFor("discovery", 10, () -> service.peerDiscoveryActive == 1);
        assertTrue(ShadowP2pRadio.discovering);

        AlertDialog quit = quitDialog(screen);
        // The negative button only dismisses the dialog; the services keep running.
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.pump();
        assertFalse(quit.isShowing());
        assertFalse(Host.services.isEmpty());

        quitDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        // The positive button restores the volume to 3, stops every service, ends discovery and
        // finishes the screen.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(Host.services.isEmpty());
        assertFalse(ShadowP2pRadio.discovering);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedGroupCreationShowsTheExitDialog() throws Exception {
        // The shadow fails the next action once with ERROR, and here that action is the group
        // creation.
        Host.radio().setNextActionFailure(WifiP2pManager.ERROR);
        walkicreate screen = Host.launch(walkicreate.class);
        Host.waitFor("the exit dialog", 5, () -> screen.getString(R.string.reapp).equals(Host.dialogText()));
    }

    @Test
    public void ownerWhoseDiscoveryFailedLeavesDiscoveryAloneWhenStopped() throws Exception {
        walkicreate screen = create();
        // Makes the owner's discovery fail while another app is discovering. After quitting, the
        // radio is still discovering, so the test expects the service to leave alone a discovery
        // it did not start.
        Host.failNextDiscoveryWhileAnotherAppDiscovers();
        walkicrtforg service = Host.service(walkicrtforg.class);
        Host.waitFor("the owner's discovery", 10, () -> service.discoveryStarted == 1);
        Host.pump();
        quitDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertTrue(ShadowP2pRadio.discovering);
        assertTrue(Host.services.isEmpty());
    }
}
