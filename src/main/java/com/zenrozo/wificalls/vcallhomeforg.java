/*
 * Foreground service that hosts a voice call over Wi-Fi Direct. The start action posts a
 * notification, resets the flags it shares with vcallhome, and requests a P2P group. Only on
 * success do its three threads start. The record thread waits on UDP 8614 for "pingmsg", replies
 * to the sender on 9473, then streams microphone PCM there on 8473. The play thread plays every
 * datagram arriving on 8374. The poller runs stateChecker each second on the main thread. Results
 * reach the activity only through the static callStatus and errorPending. The stop action tears
 * everything down and sets vcallhome.shouldFinish.
 */
package com.zenrozo.wificalls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class vcallhomeforg extends Service {
    /**
     * discoveryDelay and pollCount count one-second polls, and connectAttempts counts Wi-Fi
     * checks. peerFound becomes 1 when the first peer is answered; it also decides whether stop
     * cancels a P2P connect.
     */
    int recordBufferSize, playBufferSize, bytesRead, discoveryEnabled = 0, discoveryDelay = 0, discoveryStarted = 0,
            wifiLinked = 0, connectAttempts = 0, peerFound = 0, pollCount = 0;
    /**
     * The Wi-Fi connected state last seen by stateChecker. If it is true at stop time and joinMode
     * is 0, the stop path tries to reconnect.
     */
    boolean wifiConnected = false;
    DatagramSocket replySocket = null, playSocket = null, audioSocket = null, listenSocket = null;
    /**
     * Static so vcallhome can read and clear them. joinMode is written by the activity and only
     * decides whether stopCallService restores Wi-Fi.
     */
    static int callStatus = 0, joinMode = 0;
    /**
     * Set in the createGroup success callback. The stop path removes the group only when it is 1.
     */
    AtomicInteger groupCreated = new AtomicInteger(0);
    /**
     * 0 while waiting for a ping, 1 after the first valid ping was answered, 2 once stopping. The
     * record thread's wait loop only checks this value, so stop setting 2 is what ends that loop.
     */
    AtomicInteger callHandshakeStatus = new AtomicInteger(0);
    private Thread recordThread = null, playThread = null, checkThread;
    private WifiManager wifiManager;
    ConnectivityManager conn = null;
    SharedPreferences prefs;
    /**
     * Cleared only in startCallService, so one failure stays visible to the activity until the
     * next call starts.
     */
    static AtomicInteger errorPending = new AtomicInteger(0);
    DatagramPacket sendPacket, receivePacket;
    InetAddress ipadress;
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    /**
     * Packets are 512 bytes: 256 16-bit mono samples, about 5.8 ms of audio at 44100 Hz (256 /
     * 44100).
     */
    volatile byte[] callTransmitBuffer = new byte[512], callReceiveBuffer = new byte[512];
    private Handler handler = new Handler();
    private Runnable stateChecker = new Runnable() {
        @Override
        public void run() {
            // discoveryDelay rises once per poll from 0, so polls 1 to 5 bring it to 5. The 6th
            // poll, about 6 s after the group was created, starts peer discovery exactly once.
            if (discoveryDelay >= 5 && discoveryStarted == 0) {
                mManager.discoverPeers(mChannel, new PeerDiscoveryListener(vcallhomeforg.this));
                discoveryStarted = 1;
            } else if (discoveryStarted == 0) {
                discoveryDelay++;
            }
            // The Wi-Fi check runs on every 4th poll: pollCount goes 0, 1, 2, and at 3 it checks
            // and resets. It gives up after 8 checks (about 32 s), or once a connection was seen,
            // or when conn is null.
            if (wifiLinked == 0 && connectAttempts < 8 && conn != null) {
                if (pollCount >= 3) {
                    connectAttempts++;
                    pollCount = 0;
                    try {
                        // A null NetworkInfo throws a NullPointerException that is caught, and the
                        // attempt still counts toward the 8.
                        wifiConnected = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                        if(wifiConnected){
                            // wifiLinked stops further checks. The vcficon preference is written
                            // before the link is dropped.
                            wifiLinked = 1;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("vcficon",true);
                            editor.apply();
                            wifiManager.disconnect();
                        }
                    } catch (NullPointerException e) {
                    }
                } else {
                    pollCount++;
                }
            } else {
                pollCount++;
            }
        }
    };

    /**
     * Must equal the id of the channel created in onCreate, or on API 26+ the notification has no
     * channel to post to.
     */
    private String CHANNEL_ID = "vcall";
    AudioRecord callRecorder;
    AudioTrack callPlayer;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped. A null action makes the string switch throw a
        // NullPointerException, which is caught, so the command is ignored. Unknown actions fall
        // through the switch.
        if (intent != null) {
            try{
                String action = intent.getAction();
                switch(action){
                    case "ACTION_START_FOREGROUND_SERVICE":
                        startCallService();
                        break;
                    case"ACTION_STOP_FOREGROUND_SERVICE":
                        stopCallService();
                        break;
                }}catch(NullPointerException e){}
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopCallService();
        super.onTaskRemoved(rootIntent);
    }

    private void startCallService() {
        Intent stopnclickintent = new Intent(this, vcallhomeforg.class);
        stopnclickintent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        // Tapping the notification delivers the stop action, so the notification also works as an
        // end-call control.
        PendingIntent pendingIntent = PendingIntent.getService(vcallhomeforg.this, 0, stopnclickintent, 0);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.calls))
                .setContentText(getString(R.string.endcall))
                .setSmallIcon(R.drawable.vcallico)
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        Notification notification = builder.getNotification();
        startForeground(2004, notification);
        prefs = getSharedPreferences("metal", Context.MODE_PRIVATE);
        // These statics outlive the service instance. Without this reset, a leftover code 4 or an
        // errorPending of 1 from an earlier call would reach the new activity.
        callStatus = 0;
        joinMode = 0;
        errorPending.set(0);
        vcallhome.shouldFinish = 0;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        try {
            conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (NullPointerException e) {
        }
        // Threads are only built here. They start from the createGroup success callback, so
        // nothing records or listens unless the group exists.
        if (recordThread == null) {
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 16-bit mono at 44100 Hz, with the platform minimum buffer for that
                        // format. The playback side below uses the same format.
                        recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);
                        callRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
                        callRecorder.startRecording();
                        byte[] gohmessage = new byte[512];
                        try {
                            replySocket = new DatagramSocket();
                            // If binding 8614 fails, the IOException skips the wait loop and sets
                            // errorPending. The 400 ms timeout makes receive return regularly, so
                            // the loop can notice callHandshakeStatus changing to 2 on stop.
                            listenSocket = new DatagramSocket(8614);
                            listenSocket.setSoTimeout(400);
                            // Wait for the peer's first ping, answer it, then start streaming to that address.
                            while (callHandshakeStatus.get() == 0) {
                                // Receive timeouts arrive here as IOException, and the loop simply
                                // waits again.
                                try {
                                    byte[] message = new byte[1024];
                                    DatagramPacket p = new DatagramPacket(message, message.length);
                                    listenSocket.receive(p);
                                    String sendIP = p.getAddress().getHostAddress();
                                    // Only a datagram whose whole payload is exactly "pingmsg"
                                    // from a non-empty address counts. The first such sender
                                    // becomes the call peer. It gets a 512-byte reply on 9473, and
                                    // callStatus 4 tells the activity that the call is connected.
                                    if (!sendIP.matches("") && new String(message, 0, p.getLength()).equals("pingmsg")) {
                                        if (!sendIP.matches("0.0.0.0")) {
                                            if (peerFound == 0) {
                                                ipadress = InetAddress.getByName(sendIP);
                                                DatagramPacket send = new DatagramPacket(gohmessage, gohmessage.length,
                                                        ipadress, 9473);
                                                replySocket.send(send);
                                                peerFound = 1;
                                                callHandshakeStatus.set(1);
                                                callStatus = 4;
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                } catch (NullPointerException e) {
                                }
                            }
                        } catch (IOException e) {
                            errorPending.set(1);
                        }
                        // Streaming starts only if the handshake succeeded. A stop that set the
                        // status to 2 during the wait skips this block.
                        if (callHandshakeStatus.get() == 1) {
                            try {
                                audioSocket = new DatagramSocket();
                                if (peerFound == 1) {
                                    while (true) {
                                        // The interrupt from stop is the only exit from this loop.
                                        // Stop joins this thread, so the recorder is released only
                                        // after the loop has ended.
                                        if (Thread.currentThread().isInterrupted()) {
                                            break;
                                        }
                                        try {
                                            // read returns up to 512 bytes per packet. A negative
                                            // error code from read makes the DatagramPacket
                                            // constructor throw IllegalArgumentException, which
                                            // ends the thread through the outer catch and sets
                                            // errorPending.
                                            bytesRead = callRecorder.read(callTransmitBuffer, 0, callTransmitBuffer.length);
                                            sendPacket = new DatagramPacket(callTransmitBuffer, bytesRead, ipadress, 8473);
                                            audioSocket.send(sendPacket);
                                        } catch (IOException e) {
                                        } catch (NullPointerException e) {
                                        }
                                    }
                                }
                            } catch (IOException f) {
                                errorPending.set(1);
                            }
                        }
                    } catch (Exception e) {
                        errorPending.set(1);
                    }
                }
            });
        }
        if (playThread == null) {
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        playBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);
                        callPlayer = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 44100, AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM);
                        callPlayer.play();
                        try {
                            // Incoming audio comes in on 8374, a different port from the 8473 used
                            // for sending. The 400 ms timeout lets the loop check for interruption
                            // when no audio arrives.
                            playSocket = new DatagramSocket(8374);
                            playSocket.setSoTimeout(400);
                            while (true) {
                                if (Thread.currentThread().isInterrupted()) {
                                    break;
                                }
                                try {
                                    receivePacket = new DatagramPacket(callReceiveBuffer, callReceiveBuffer.length);
                                    playSocket.receive(receivePacket);
                                    // Each datagram is written as it is, in arrival order, with no
                                    // sequencing or reordering.
                                    callPlayer.write(callReceiveBuffer, 0, receivePacket.getLength());
                                } catch (IOException d) {

                                } catch (NullPointerException e) {
                                }
                            }
                        } catch (IOException d) {
                            errorPending.set(1);
                        }
                    } catch (Exception e) {
                        errorPending.set(1);
                    }
                }
            });
        }
        mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        mChannel = mManager.initialize(this, getMainLooper(), null);
        if (checkThread == null) {
            // Posts stateChecker once a second until interrupted. It is built here but only
            // started in the group success callback.
            checkThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            try {
                                Thread.sleep(1000);
                                handler.post(stateChecker);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    } catch (NullPointerException e) {
                        errorPending.set(1);
                    }
                }
            };
        }
        // On success, callStatus 1 tells the activity it is ready, groupCreated lets stop remove
        // the group, and all three threads start. If any start throws a NullPointerException, the
        // status becomes 3. On failure the reason code is dropped and only callStatus 2 is
        // reported.
        mManager.createGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                try {
                    callStatus = 1;
                    groupCreated.set(1);
                    recordThread.start();
                    playThread.start();
                    checkThread.start();
                } catch (NullPointerException e) {
                    callStatus = 3;
                }
            }

            @Override
            public void onFailure(int reason) {
                callStatus = 2;
            }
        });
    }

    /**
     * Order matters here. Setting callHandshakeStatus to 2 first lets a record thread still
     * waiting for a ping leave within one 400 ms timeout. The joins then wait for both audio
     * threads before their recorder and player are stopped and released. The poller is interrupted
     * but not joined. Each close is wrapped separately so one failure doesn't skip the rest.
     */
    private void stopCallService() {
        try {
            callHandshakeStatus.set(2);
            if (recordThread != null) {
                recordThread.interrupt();
                // Joining a thread that was never started returns at once, so a stop after a
                // failed group creation doesn't hang.
                try { recordThread.join(); } catch (InterruptedException e) { }
                recordThread = null;
            }
            if (playThread != null) {
                playThread.interrupt();
                try { playThread.join(); } catch (InterruptedException e) { }
                playThread = null;
            }
            if (checkThread != null) {
                checkThread.interrupt();
                checkThread = null;
            }
            try {
                if (replySocket != null) {
                    replySocket.close();
                }
            } catch (Exception e) {
            }
            try {
                if (listenSocket != null) {
                    listenSocket.close();
                }
            } catch (Exception e) {
            }
            if (callRecorder != null) {
                try {
                    callRecorder.stop();
                    callRecorder.release();
                } catch (IllegalStateException e) {
                }
            }
            if (callPlayer != null) {
                try {
                    callPlayer.stop();
                    callPlayer.release();
                } catch (IllegalStateException e) {
                }
            }
            try {
                if (playSocket != null) {
                    playSocket.close();
                }
            } catch (Exception e) {
            }
            try {
                if (audioSocket != null) {
                    audioSocket.close();
                }
            } catch (Exception d) {
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (discoveryEnabled == 1) {
                        mManager.stopPeerDiscovery(mChannel, null);
                    }
                }
                if (peerFound == 1) {
                    mManager.cancelConnect(mChannel, null);
                }
                if (groupCreated.get() == 1) {
                    mManager.removeGroup(mChannel, null);
                }
                // Restore the Wi-Fi state the user had before the call.
                int wifiWasEnabled = prefs.getInt("vclshe", 0);
                // joinMode 1 means the user left to join another call, so Wi-Fi stays as that flow
                // set it. A vclshe value of 0 turns Wi-Fi off if it is on, 1 turns it on if it is
                // off, and any other value leaves it alone. If start never ran, prefs is null; the
                // NPE skips the restore but the service still stops.
                if (joinMode == 0) {
                    if (wifiWasEnabled == 0) {
                        if (wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(false);
                        }
                    }
                    if (wifiWasEnabled == 1) {
                        if (!wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                        }
                    }
                    // Asks for a reconnect only if Wi-Fi was seen connected during the call and is
                    // now enabled but no longer connected.
                    if (wifiConnected){
                        if (wifiManager.isWifiEnabled()) {
                            if (conn != null){
                                wifiConnected = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                                if(!wifiConnected){
                                    wifiManager.reconnect();
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException f) {
            }
            // Reached after normal teardown and, through the outer catch, after a
            // NullPointerException. Either way the activity is told to close and the service
            // removes its notification and stops.
            vcallhome.shouldFinish = 1;
            stopForeground(true);
            stopSelf();
        } catch (NullPointerException f) {
            vcallhome.shouldFinish = 1;
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        // The channel must exist before startForeground posts on API 26+. Creating it again with
        // the same id on a later onCreate updates the channel instead of adding a second one.
        super.onCreate();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.calls);
            String description = getString(R.string.endcall);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
