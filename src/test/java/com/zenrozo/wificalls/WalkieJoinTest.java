/*
 * Runs the owner and the joiner together in one Robolectric process. The shadow radio puts a group
 * owner named "Owner phone" in range, walkicreate forms the group, and walkijoin picks that
 * device. Its walkijnforg service then handshakes with the owner over loopback. The test checks
 * that the owner plays the joiner's voice while hold is pressed, and that release or a cancelled
 * touch clears walkijoin.micState. It also checks that refresh stops the service and restarts
 * walkijoin through walkiejhelp.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.zenrozo.wificalls.radio.ShadowP2pRadio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WalkieJoinTest {
    static final byte OWNER_VOICE = 5, JOINER_VOICE = 8;

    @After
    public void tearDown() {
        Host.stopAll();
    }

    @Test
    public void joinerConnectsToTheOwnerTalksAndRefreshesThroughWalkiejhelp() throws Exception {
        ShadowP2pRadio.putInRange("Owner phone", "02:00:00:00:00:03", true);
        // Both services record through the same faked Host.speak, so the recording object tells
        // them apart. Only the joiner's audioRecord yields 8; every other recording yields 5.
        Host.speak(record -> Host.service(walkijnforg.class) != null && record == Host.service(walkijnforg.class).audioRecord
                ? JOINER_VOICE : OWNER_VOICE);
        AtomicBoolean ownerHeard = new AtomicBoolean();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            walkicrtforg owner = Host.service(walkicrtforg.class);
            // Only the owner's audioPlayer counts, so playback on the joiner's side cannot pass
            // the check.
            if (owner != null && track == owner.audioPlayer && data[0] == JOINER_VOICE) ownerHeard.set(true);
        });
        walkicreate ownerScreen = Host.launch(walkicreate.class);
        Host.waitFor("the group", 10, () -> Host.text(ownerScreen.findViewById(R.id.waittxt)).equals(ownerScreen.getString(R.string.waitforcon)));

        walkijoin screen = Host.launch(walkijoin.class);
        Host.pick("Owner phone");
        walkijnforg service = Host.service(walkijnforg.class);
        Host.waitFor("the handshake", 20, () -> service.handshakeState.get() == 1);
        View hold = screen.findViewById(R.id.hldtalk);
        Host.waitFor("the hold button", 5, () -> hold.getVisibility() == View.VISIBLE);

        // The owner ends its countdown, then hears the joiner while the joiner holds.
        ownerScreen.findViewById(R.id.fncount).performClick();
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(1, walkijoin.micState.get());
        Host.waitFor("the owner to hear the joiner", 15, ownerHeard::get);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(0, walkijoin.micState.get());
        // A touch the system cancels ends talking too.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(0, walkijoin.micState.get());

        // Refresh once a device is chosen starts over through walkiejhelp.
        screen.findViewById(R.id.refresh).performClick();
        Host.pump();
        // After refresh, Host.service finds no walkijnforg, which shows that the service was
        // stopped.
        assertNull(Host.service(walkijnforg.class));
        assertTrue(screen.isFinishing());
        assertEquals(walkiejhelp.class.getName(), Host.nextStarted());
        // walkiejhelp is built by hand after its intent is seen; once it finishes, it must have
        // started walkijoin again.
        walkiejhelp bridge = Host.launch(walkiejhelp.class);
        Host.waitFor("the bridge", 10, bridge::isFinishing);
        assertEquals(walkijoin.class.getName(), Host.nextStarted());
    }
}
