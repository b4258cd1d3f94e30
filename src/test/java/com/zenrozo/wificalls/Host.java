/*
 * Keeps one ServiceController per service class name in services, and every launched screen in
 * screens. pump drains the main looper and each queued service intent. It builds a service on its
 * first intent and destroys it once the service stops itself. waitFor checks a condition and pumps
 * between checks, so background threads and main-thread work both move forward. stopAll undoes all
 * of this after a test. The rest reach the radio, the recorders' audio, dialogs and the queue of
 * started screens.
 */
package com.zenrozo.wificalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrozo.wificalls.radio.ShadowP2pRadio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Test helper that plays the system's part: it runs the main looper and hands each started
 * service intent to one running instance of that service, as Android does.
 */
final class Host {
    /**
     * Keyed by class name, so a second start intent for a service reaches the instance already
     * running.
     */
    static final Map<String, ServiceController<? extends Service>> services = new ConcurrentHashMap<>();
    static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    static <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screens.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    // The first intent for a class both builds the service and runs its create.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            // A service that stopped itself is destroyed and dropped. The next intent builds a new
            // one, and an empty map means every service has stopped.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The class of the next screen started, skipping the system's permission request screen. */
    static String nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Pumps until the condition holds, failing after the given seconds. */
    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first pump, so a condition already true returns at
        // once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            pump();
        }
    }

    /**
     * Pauses every screen and stops every service still running, so threads and ports do not leak
     * into the next test, and takes the radio's peers out of range.
     */
    static void stopAll() {
        for (ActivityController<? extends Activity> controller : screens) {
            try {
                // A screen that is already paused throws here, and the exception is ignored.
                controller.pause();
            } catch (RuntimeException alreadyPaused) {
            }
        }
        screens.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            // Each service gets the stop action before destroy, so its own stop handling runs
            // first.
            controller.withIntent(new Intent("ACTION_STOP_FOREGROUND_SERVICE")).startCommand(0, 2);
            controller.destroy();
        }
        services.clear();
        ShadowP2pRadio.reset();
        ShadowDialog.reset();
        ShadowAudioRecord.clearSource();
    }

    /** Another app's discovery keeps the radio discovering; the next discovery asked for fails. */
    static void failNextDiscoveryWhileAnotherAppDiscovers() {
        Context app = RuntimeEnvironment.getApplication();
        WifiP2pManager manager = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        // Discovery is started with a null listener, as another app would start it, so the radio
        // is discovering before the failure is armed.
        manager.discoverPeers(manager.initialize(app, app.getMainLooper(), null), null);
        pump();
        // Only the next action is armed to fail with BUSY.
        radio().setNextActionFailure(WifiP2pManager.BUSY);
    }

    static void gps(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    static ShadowP2pRadio radio() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_P2P_SERVICE));
    }

    /** Feeds each microphone the voice that the function names for it, paced about as a real one is. */
    static void speak(final Function<AudioRecord, Byte> voice) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // A short sleep paces each read. An interrupt is re-set, so the reading thread
                    // can still see it.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The whole requested range is filled with the byte that the function returns for
                // this recorder.
                Arrays.fill(data, offset, offset + size, voice.apply(record));
                return size;
            }
        });
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or it has no txt view, so waitFor conditions never
        // throw.
        return dialog == null || dialog.findViewById(R.id.txt) == null ? null : text(dialog.findViewById(R.id.txt));
    }

    /** Waits for the picker and taps the first name. */
    static void pick(String name) throws Exception {
        // The picker counts as shown once the latest dialog is an AlertDialog with a list.
        Host.waitFor("the picker", 15, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Exactly one entry is required, and it must be the given name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(name, list.getAdapter().getItem(0).toString());
        // Clicks position 0 through the list, which runs the picker's item handler.
        list.performItemClick(null, 0, 0);
    }

}
