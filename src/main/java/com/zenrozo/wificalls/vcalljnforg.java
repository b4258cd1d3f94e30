/*
 * Runs a Wi-Fi Direct voice call as a foreground service. startCall shows a notification whose tap
 * sends the stop action back, resets the shared static state, builds the audio and ping threads
 * and starts a poller that runs updateCallState on the main thread every 3 seconds.
 * updateCallState drives peer discovery and collects group-owner peers into deviceNames. While
 * connectStage equals 1 it connects to groupOwnerDevices at selectedDeviceIndex; this class itself
 * sets connectStage only to 0 and 2. When the connection-change broadcast reports the link up, the
 * receiver reads the group owner's address and starts the record, play and ping threads, which
 * carry 16-bit mono PCM over UDP. stopCall tears everything down in order, restores Wi-Fi from
 * saved preferences and stops the service.
 */
package com.zenrozo.wificalls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class vcalljnforg extends Service {

    /**
     * Id of the notification channel created in onCreate and attached to the foreground
     * notification on Android O and later.
     */
    public String    channelId = "vcall";
    /**
     * Created while the service is constructed, which on Android happens on the main thread, so
     * runnables posted by pollThread, and therefore updateCallState, run on the main looper
     * alongside the P2P callbacks.
     */
    public Handler   handler = new Handler();

    /**
     * Progress flags are static so other classes can read them, and startCall resets each to 0.
     * statusCode becomes 1 when discovery starts, 2 when it fails, 3 when no peers are found and 4
     * on the first accepted connect; errorFlag becomes 1 when a thread fails during setup.
     */
    public static int peersRequested = 0;
    public static int discoveryStarted = 0;
    public static int peerListReceived = 0;
    /**
     * Only the value 1 is acted on, triggering connect in updateCallState; the receiver sets 2
     * once the link is up, which stops further connect attempts.
     */
    public static int connectStage = 0;
    public static int connectRequested = 0;
    /**
     * Read as a position in groupOwnerDevices; deviceNames is built from the same list but skips
     * null names.
     */
    public static int selectedDeviceIndex = 0;
    /**
     * 0 before the link is up, 1 once the receiver has started the threads, 2 after a later
     * connection-change broadcast reports the link down.
     */
    public static int linkState = 0;
    public static int statusCode = 0;
    public static AtomicInteger errorFlag = new AtomicInteger(0);
    public static String connectedDeviceName = "";
    public static ArrayList<WifiP2pDevice> groupOwnerDevices = new ArrayList<>();
    public static ArrayList<String> deviceNames = new ArrayList<>();
    /**
     * Posted by pollThread every 3 seconds; it passes through the static callState only to reach
     * updateCallState on this instance.
     */
    public Runnable periodicTask = new Runnable() {@Override public void run() {callState(vcalljnforg.this);}};

    public Thread pollThread = null;

    public Thread recordThread = null, playThread = null, pingThread = null;
    /**
     * Counters for the timed Wi-Fi disconnect check at the end of updateCallState.
     */
    public int disconnectStarted = 0, retryCount = 0, tickCounter = 0;
    /**
     * connectedState becomes 1 when connect() is accepted and gates both the receiver and the
     * group removal in stopCall; stopFlag ends the ping loop, which does not watch its interrupt
     * flag.
     */
    public AtomicInteger connectedState = new AtomicInteger(0), stopFlag = new AtomicInteger(0);
    public ArrayList<WifiP2pDevice> peerDevices = new ArrayList<>();
    /**
     * Written by the receiver on the main thread and read by the record and ping threads, hence
     * volatile.
     */
    public volatile String groupOwnerHost = "";
    public DatagramSocket audioSendSocket = null, audioReceiveSocket = null, signalSendSocket = null, signalReceiveSocket = null;
    public int recordBufferSize, playBufferSize, bytesRead;
    /**
     * sendBuffer is used only by the record thread and receiveBuffer only by the play thread. At
     * 44100 Hz 16-bit mono, 512 bytes is 256 samples, about 5.8 ms of audio per packet.
     */
    public volatile byte[] sendBuffer = new byte[512], receiveBuffer = new byte[512];
    public AudioRecord audioRecorder = null;
    public AudioTrack audioPlayer = null;
    public ConnectivityManager connectivityManager = null;
    public boolean wifiConnected = false;
    public WifiManager wifiManager;
    public WifiP2pDevice currentPeer, groupOwnerDevice;
    public WifiP2pManager p2pManager;
    public WifiP2pManager.Channel p2pChannel;
    public InetAddress audioTargetAddress, signalTargetAddress;
    public boolean receiverRegistered = false;
    /**
     * Acts only after connect() was accepted, that is with connectedState 1. A connected state
     * makes it ask for the group info, whose callback runs on the main looper; any other state
     * moves linkState from 1 to 2.
     */
    public BroadcastReceiver p2pStateReceiver = new BroadcastReceiver() {@Override public void onReceive(Context context, Intent intent) {
        if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(intent.getAction())) {
            NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
            if (netInfo.isConnected() && (connectedState.get() == 1))
                p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {@Override public void onConnectionInfoAvailable(WifiP2pInfo info) {
                try {
                    // A null groupOwnerAddress throws NullPointerException on the next line, which
                    // the catch below turns into errorFlag 1.
                    InetAddress groupOwnerAddress = info.groupOwnerAddress;
                    groupOwnerHost = groupOwnerAddress.getHostAddress();
                    // The linkState check starts the three threads only once. A start delivered
                    // again during a call resets linkState, and the second Thread.start() then
                    // throws IllegalThreadStateException, which sets errorFlag. startCall creates
                    // the threads before it registers this receiver.
                    if (linkState == 0) {
                        connectStage = 2;
                        linkState = 1;
                        pingThread.start();
                        recordThread.start();
                        playThread.start();
                    }
                }
                catch (NullPointerException | IllegalThreadStateException e) {errorFlag.set(1);}};});
            else if ((connectedState.get() == 1) && (linkState == 1))
                linkState = 2;}}};

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is registered here so it exists before startCall posts its notification.
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.calls), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getString(R.string.endcall));
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            try {
                // A missing action makes the switch on null throw NullPointerException, which is
                // swallowed so the command is ignored; unknown actions also do nothing.
                action = intent.getAction();
                switch (action) {
                    case "ACTION_START_FOREGROUND_SERVICE":
                        startCall();
                        break;
                    case "ACTION_STOP_FOREGROUND_SERVICE":
                        stopCall();
                        break;
                }
            }
            catch (NullPointerException e) {}
        }
        // Returns the base class's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app from recents ends the call the same way a tap on the notification does.
        stopCall();
        super.onTaskRemoved(rootIntent);
    }

    public static void callState (vcalljnforg vcalljnservice) {
        // Static bridge used by periodicTask; it adds no logic of its own.
        vcalljnservice.updateCallState();
    }

    public final void startCall() {

        // The tap target is this service with the stop action, so tapping the notification reaches
        // stopCall through onStartCommand.
        Intent notificationIntent = new Intent(this, vcalljnforg.class);
        notificationIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.calls));
        builder.setContentText(getString(R.string.endcall));
        builder.setSmallIcon(R.drawable.vcallico);
        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {builder.setChannelId(channelId);}
        // stopForeground(true) in stopCall removes this notification again.
        startForeground(2003, builder.getNotification());

        // Clears every shared flag and peer list so a new call does not inherit the previous
        // call's progress.
        peersRequested = 0;
        discoveryStarted = 0;
        peerListReceived = 0;
        connectStage = 0;
        connectRequested = 0;
        selectedDeviceIndex = 0;
        linkState = 0;
        statusCode = 0;
        errorFlag.set(0);
        connectedDeviceName = "";
        groupOwnerDevices.clear();
        deviceNames.clear();
        // Cleared here and set to 1 at the end of stopCall.
        vcalljoin.finishRequested = 0;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        try {connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);}
        catch (NullPointerException e) {}
        p2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel delivers P2P callbacks on the main looper, the same thread as
        // updateCallState and the receiver.
        p2pChannel = p2pManager.initialize(vcalljnforg.this, Looper.getMainLooper(), null);

        // Thread for mic recording
        if (recordThread == null) {
            // Threads are only built here and started later by the receiver. The null checks keep
            // existing thread objects until stopCall clears them.
            recordThread = new Thread(new Runnable() {@Override public void run() {
                try {
                    recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
                    audioRecorder.startRecording();
                    try {
                        audioSendSocket = new DatagramSocket();
                        if (groupOwnerHost.matches("0.0.0.0") || groupOwnerHost.matches("")) {groupOwnerHost = "192.168.49.1";}
                        audioTargetAddress = InetAddress.getByName(groupOwnerHost);
                        while (!Thread.currentThread().isInterrupted()) {
                            try {
                                // read blocks until data is ready. A negative error code makes the
                                // packet constructor throw IllegalArgumentException, which skips
                                // the inner catch and ends the thread through the outer one with
                                // errorFlag 1.
                                bytesRead = audioRecorder.read(sendBuffer, 0, 512);
                                // Audio goes to port 8374 on the group owner, while the play
                                // thread listens on port 8473.
                                DatagramPacket packet = new DatagramPacket(sendBuffer, bytesRead, audioTargetAddress, 8374);
                                audioSendSocket.send(packet);
                            }
                            catch (IOException | NullPointerException e) {
                                //Disregard and loop back
                            }
                        }
                    }
                    catch (IOException e) {errorFlag.set(1);}
                }
                catch (Exception e) {errorFlag.set(1);}}});
        }

        // Thread for audio track
        if (playThread == null) {
            playThread = new Thread(new Runnable() {@Override public void run() {
                try {
                    playBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioPlayer = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM);
                    audioPlayer.play();
                    try {
                        audioReceiveSocket = new DatagramSocket(8473);
                        // The 400 ms timeout makes receive return regularly, so the loop notices
                        // the interrupt from stopCall and the join there ends within about that
                        // time.
                        audioReceiveSocket.setSoTimeout(400);
                        while (!Thread.currentThread().isInterrupted()) {
                            try {
                                DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                                audioReceiveSocket.receive(packet);
                                // Only the bytes actually received are played; receiveBuffer is
                                // reused for the next packet after write returns.
                                audioPlayer.write(receiveBuffer, 0, packet.getLength());
                            }
                            catch (IOException | NullPointerException e) {
                                //Disregard and loop back
                            }
                        }
                    }
                    catch (IOException e) {errorFlag.set(1);}
                }
                catch (Exception e) {
                    //Disregard and do nothing
                }}});
        }

        // Thread that keeps sending pings to the group owner
        if (pingThread == null) {
            pingThread = new Thread(new Runnable() {@Override public void run() {
                try {
                    signalSendSocket = new DatagramSocket();
                    signalReceiveSocket = new DatagramSocket(9473);
                    // Each iteration sends one ping to port 8614, then waits up to 500 ms on port
                    // 9473 for any reply and ignores its content. With no replies, pings go out
                    // about twice a second.
                    signalReceiveSocket.setSoTimeout(500);
                    byte[] dataToReceive = new byte[512];
                    if (groupOwnerHost.matches("0.0.0.0") || groupOwnerHost.matches("")) {groupOwnerHost = "192.168.49.1";}
                    signalTargetAddress = InetAddress.getByName(groupOwnerHost);
                    // The loop watches stopFlag, not the interrupt flag. Once stopCall closes the
                    // sockets, send and receive fail, the IOException is swallowed, and the
                    // stopFlag check ends the loop.
                    while (stopFlag.get() == 0) {
                        try {
                            DatagramPacket packet = new DatagramPacket("pingmsg".getBytes(), 7, signalTargetAddress, 8614);
                            signalSendSocket.send(packet);
                            try {
                                packet = new DatagramPacket(dataToReceive, dataToReceive.length);
                                signalReceiveSocket.receive(packet);}
                            catch (SocketTimeoutException e) {
                                //Just ignore since there was no ping reply
                            }
                        }
                        catch (IOException | NullPointerException e) {
                            //Just ignore if there was data send failure
                        }
                    }
                }
                catch (Exception e) {errorFlag.set(1);}}});
        }

        // Start polling thread of the service start chain
        if (pollThread == null) {
            // Posts periodicTask to the main thread every 3 seconds. An interrupt during sleep
            // re-sets the interrupt flag, so the while condition ends the loop.
            pollThread = new Thread() {@Override public void run() {
                try {
                    while(!Thread.currentThread().isInterrupted()) {
                        try {Thread.sleep(3000);
                            handler.post(periodicTask);
                        }
                        catch (InterruptedException e) {Thread.currentThread().interrupt();}
                        catch (Exception e) {/*Keep looping even when an exception is caught*/}
                    }}
                catch (NullPointerException e) {errorFlag.set(1);}}};

            // Only the poller starts here; the other three wait for the receiver.
            pollThread.start();
        }

        //Register to listen for connection changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        registerReceiver(p2pStateReceiver, intentFilter);
        // Lets stopCall unregister the receiver only once.
        receiverRegistered = true;
    }

    public final void stopCall() {
        //Stop thread
        try {
            // Set first so the ping loop exits as soon as its sockets are closed below.
            stopFlag.set(1);
            if (pollThread != null) {pollThread.interrupt(); pollThread = null;}
            if (pingThread != null) {pingThread.interrupt(); pingThread = null;}
            // The record and play threads are joined before the recorder, track and sockets below
            // are released, so neither loop still uses them. The ping thread is not joined.
            if (recordThread != null) {recordThread.interrupt(); try {recordThread.join();} catch (InterruptedException e) {} recordThread = null;}
            if (playThread != null) {playThread.interrupt(); try {playThread.join();} catch (InterruptedException e) {} playThread = null;}
            if (receiverRegistered) {receiverRegistered = false; try {unregisterReceiver(p2pStateReceiver);} catch (IllegalArgumentException e) {}}
            // stop throws IllegalStateException on a recorder or track that never started;
            // swallowing it lets the remaining cleanup run.
            if (audioRecorder != null) {try {audioRecorder.stop(); audioRecorder.release();} catch (IllegalStateException e) {}}
            if (audioPlayer != null) {try {audioPlayer.stop(); audioPlayer.release();} catch (IllegalStateException e) {}}
            if (audioSendSocket != null) {try {audioSendSocket.close();} catch (Exception e) {}}
            if (audioReceiveSocket != null) {try {audioReceiveSocket.close();} catch (Exception e) {}}
            if (signalSendSocket != null) {try {signalSendSocket.close();} catch (Exception e) {}}
            if (signalReceiveSocket != null) {try {signalReceiveSocket.close();} catch (Exception e) {}}
            // Discovery is stopped only if updateCallState had started it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {if (discoveryStarted == 1) {p2pManager.stopPeerDiscovery(p2pChannel, null);}}
            // The connect is cancelled and the group left only if connect() had succeeded.
            if (connectedState.get() == 1) {p2pManager.cancelConnect(p2pChannel, null); p2pManager.removeGroup(p2pChannel, null);}
            //Restore WiFi
            SharedPreferences sharedPreferences = getSharedPreferences("metal", MODE_PRIVATE);
            // A missing key reads as 0, which turns Wi-Fi off if it is on; a stored 1 turns it
            // back on if it is off.
            int wifiWasEnabled = sharedPreferences.getInt("vclshe", 0);
            if ((wifiWasEnabled == 0) && (wifiManager.isWifiEnabled())) {wifiManager.setWifiEnabled(false);}
            if ((wifiWasEnabled == 1) && (!wifiManager.isWifiEnabled())) {wifiManager.setWifiEnabled(true);}
            // With the vcficon preference set, a Wi-Fi radio that is on but not joined to a
            // network is asked to reconnect.
            if ((sharedPreferences.getBoolean("vcficon", false) && wifiManager.isWifiEnabled()) && (connectivityManager != null)) {
                wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                if (!wifiConnected) {wifiManager.reconnect();}
            }
        }
        catch (NullPointerException e) {}

        // Runs even when a NullPointerException cut the cleanup short, for example when stopCall
        // arrives before startCall has set wifiManager.
        vcalljoin.finishRequested = 1;
        stopForeground(true);
        stopSelf();
    }

    public final void updateCallState() {
        // Discovery is issued on each poll until either callback sets discoveryStarted. Both
        // outcomes end the retries, but only success lets the peer request below run.
        if (discoveryStarted == 0) {
            p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {statusCode = 1; peersRequested = 1; discoveryStarted = 1;}
                @Override public void onFailure(int reason) {statusCode = 2; discoveryStarted = 1;}
            });
        }

        // requestPeers repeats on each poll until the first list arrives; no later list is
        // requested.
        if ((peersRequested == 1) && (peerListReceived == 0)) {
            p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
                @Override public void onPeersAvailable(WifiP2pDeviceList peers) {
                    deviceNames.clear();
                    peerDevices.clear();
                    peerDevices.addAll(peers.getDeviceList());
                    groupOwnerDevices.clear();
                    // An empty list yields a single placeholder name and statusCode 3, with
                    // groupOwnerDevices left empty.
                    if (peerDevices.isEmpty()) {deviceNames.add(getString(R.string.nodevfou)); statusCode = 3;}

                    else {
                        // Only peers that already act as group owners are kept as connect targets.
                        for (int i = 0; i < peerDevices.size(); i++) {
                            currentPeer = peerDevices.get(i);
                            if (currentPeer.isGroupOwner()) {groupOwnerDevices.add(peerDevices.get(i));}
                        }
                        for (int j = 0; j < groupOwnerDevices.size(); j++) {
                            groupOwnerDevice = groupOwnerDevices.get(j);
                            String deviceName = groupOwnerDevice.deviceName;
                            if (deviceName != null) {deviceNames.add(deviceName);}
                        }
                    }
                    peerListReceived = 1;}});
        }

        // While connectStage stays 1, a poll with connectRequested 0 calls connect, and success
        // sets connectRequested to 1. The next poll's else branch sets it back to 0, and the poll
        // after that connects again. An accepted connect is thus reissued every other poll (6 s),
        // a failed one every poll, until the receiver sets connectStage to 2.
        if ((connectRequested == 0) && (connectStage == 1)) {
            WifiP2pDevice userSelectedDevice = groupOwnerDevices.get(selectedDeviceIndex);
            connectedDeviceName = userSelectedDevice.deviceName;
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = userSelectedDevice.deviceAddress;
            // Push-button WPS setup.
            config.wps.setup = WpsInfo.PBC;
            p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
                // statusCode 4 is set only on the first accepted connect; connectedState then
                // stays 1.
                @Override public void onSuccess() {if (connectedState.get() == 0) {statusCode = 4;} connectedState.set(1); connectRequested = 1;}
                @Override public void onFailure(int reason) {}
            });
        }
        else if (connectStage == 1) {connectRequested = 0;}

        // tickCounter starts at 0, and the first three polls raise it to 3. The fourth poll checks
        // Wi-Fi and resets the counter, so a check runs about every 12 seconds. retryCount allows
        // at most 8 checks, the last about 96 s in. A check that finds Wi-Fi connected disconnects
        // it and sets disconnectStarted, which stops further checks.
        if ((disconnectStarted != 0) || ((retryCount >= 8) || (connectivityManager == null) || (tickCounter < 3))) {++tickCounter;}
        else {
            ++retryCount;
            tickCounter = 0;
            try {
                // getNetworkInfo can return null; the resulting NullPointerException is caught
                // below and the check simply counts as done.
                wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                if (wifiConnected) {disconnectStarted = 1; wifiManager.disconnect();}
            }
            catch (NullPointerException e) {}
        }
    }
}
