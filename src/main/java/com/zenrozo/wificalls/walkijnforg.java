/*
 * Runs a background service that joins a Wi-Fi P2P group as a client and swaps raw 16-bit mono
 * 44.1 kHz PCM audio with the group owner over UDP. startCall builds the audio and control threads
 * without starting them, starts a heartbeat that posts discoverAndConnect to the main thread every
 * 3 seconds, and registers the connection receiver. discoverAndConnect advances through discovery,
 * peer listing and connecting using flags kept in walkijoin, and a successful connect sets
 * groupState to 1. When the broadcast then reports a connection, the receiver records the group
 * owner address and starts the control and audio threads. stopCall interrupts the threads,
 * releases audio, closes sockets and leaves the group.
 */
package com.zenrozo.wificalls;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class walkijnforg extends Service {
    public Thread heartbeatThread;
    public Thread audioThread = null;
    public Thread controlThread = null;
    /**
     * Stays 0 until a connect request succeeds, then 1; the receiver, stopCall's group removal and
     * its Wi-Fi shutdown all act only when it is 1.
     */
    public AtomicInteger groupState = new AtomicInteger(0);
    /**
     * The control loop repeats while this is 0; it becomes 1 when any reply datagram arrives or
     * when stopCall runs.
     */
    public AtomicInteger handshakeState = new AtomicInteger(0);
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager=null;
    public WifiP2pManager p2pManager;
    public WifiP2pManager.Channel p2pChannel;
    /**
     * Volatile because the receiver callback writes it on the main thread while the worker threads
     * read it.
     */
    public volatile String groupOwnerHost="";
    public DatagramSocket audioSendSocket=null;
    public DatagramSocket audioReceiveSocket=null;
    public DatagramSocket controlSendSocket =null;
    public DatagramSocket controlReceiveSocket =null;
    /**
     * 1024 bytes hold 512 16-bit mono samples; only the audio thread uses it, both for sending and
     * for receiving.
     */
    public volatile byte[]  audioBuffer = new byte[ 1024];
    public AudioRecord audioRecord=null;
    public AudioTrack    audioTrack=null;
    public InetAddress audioPeerAddress;
    public InetAddress controlPeerAddress;
public Runnable periodicTask = new Runnable() {
    public void run() {
        discoverAndConnect();
    }
};
    /**
     * Created during construction, so it posts to the main looper, the same looper the P2P channel
     * callbacks use.
     */
    public Handler handler = new Handler();
    public WifiP2pDevice currentPeer;
    public WifiP2pDevice groupOwnerDevice;
    public int bytesRead;
    /**
     * Together with wifiChecks, limits the infrastructure Wi-Fi check in discoverAndConnect to one
     * disconnect and at most six attempts.
     */
    public int wifiDisconnected=0;
    public int wifiChecks =0;
    public int recordBufferSize;
    public int trackBufferSize;
    public ArrayList<WifiP2pDevice> peerDevices =new ArrayList<WifiP2pDevice>();
    public BroadcastReceiver connectionReceiver;
    public boolean receiverRegistered = false;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // The branch below does nothing unless our own connect has already succeeded,
                // since groupState is only set by that callback.
                if (networkInfo.isConnected()) {
                        if (groupState.get() == 1) {
                            p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
                                @Override
                                public void onConnectionInfoAvailable(final WifiP2pInfo p2pInfo) {
                                    try {
                                        InetAddress groupOwnerAddr = p2pInfo.groupOwnerAddress;
                                        groupOwnerHost = groupOwnerAddr.getHostAddress();
                                        // The connectionState guard means the threads are started
                                        // at most once, even if further connected broadcasts
                                        // arrive; selectionState 2 also stops discoverAndConnect
                                        // from issuing more connect requests.
                                        if (walkijoin.connectionState == 0) {
                                            walkijoin.selectionState = 2;
                                            walkijoin.connectionState = 1;
                                            controlThread.start();
                                            audioThread.start();
                                        }
                                    } catch (NullPointerException | IllegalThreadStateException e) {
                                        walkijoin.crashFlag.set(1);
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // Only a connection that had come up is marked as lost.
                        if (groupState.get() == 1 && walkijoin.connectionState == 1){
                        walkijoin.connectionState=2;
                    }
                    }
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                // A null action makes the switch throw NullPointerException, which the empty catch
                // below absorbs.
                switch (intent.getAction()) {
                    case "ACTION_START_FOREGROUND_SERVICE":
                        startCall();
                        break;
                    case "ACTION_STOP_FOREGROUND_SERVICE":
                        stopCall();
                        break;
                }
            }
            catch (NullPointerException e){}
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopCall();
        super.onTaskRemoved(rootIntent);
    }

    public final void startCall() {
        wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        catch(NullPointerException ignored){}
        p2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
        // Channel callbacks run on the main looper, so they never run at the same time as
        // periodicTask and share the walkijoin flags without locking.
        p2pChannel = p2pManager.initialize(this, Looper.getMainLooper(), null);

// Builds the audio thread only if none
// exists. The thread is started later, from the connection receiver.
if (audioThread == null) {
    audioThread = new Thread(new Runnable() {
        public void run() {
try {
    // Both buffers use the platform minimum for 44100 Hz mono 16-bit, the same format on the
    // record and play sides.
    recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
    audioRecord.startRecording();

    trackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
    audioTrack.play();

            try {
                audioSendSocket = new DatagramSocket();
                // Receives on port 8473 and sends to port 8374 of the peer; the 400 ms timeout
                // keeps receive from blocking so the loop can see micState changes and interrupts.
                audioReceiveSocket = new DatagramSocket(8473);
                audioReceiveSocket.setSoTimeout(400);

                // An empty or all-zero owner address is replaced by a fixed fallback address
                // before it is resolved.
                if (groupOwnerHost.matches("0.0.0.0") || groupOwnerHost.matches("")){
                    groupOwnerHost = "192.168.49.1";
                }
                // Resolved once, so a later change to groupOwnerHost does not redirect this
                // thread.
                audioPeerAddress = InetAddress.getByName(groupOwnerHost);

                // Sends microphone audio while talking, otherwise plays what arrives
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (walkijoin.micState.get() == 1) {
                            bytesRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                            // Only the bytes that read returned are sent, so each datagram carries
                            // one buffer of recorded audio.
                            DatagramPacket sendPacket = new DatagramPacket(audioBuffer, bytesRead, audioPeerAddress, 8374);
                            audioSendSocket.send(sendPacket);
                        } else {
                            try {
                                DatagramPacket receivePacket = new DatagramPacket(audioBuffer, audioBuffer.length);
                                audioReceiveSocket.receive(receivePacket);
                                // Writes only the received length, so a short datagram is not
                                // padded with stale buffer data.
                                audioTrack.write(audioBuffer, 0, receivePacket.getLength());
                            } catch (SocketTimeoutException e) {
                            }
                        }
                    } catch (IOException | NullPointerException e) {
                    }
                }
            } catch (IOException e) {
                // Setup failures, such as port 8473 already bound, end the thread and raise
                // crashFlag.
                walkijoin.crashFlag.set(1);
            }
} catch (Exception e) {walkijoin.crashFlag.set(1);}
        }
    });
}
if (controlThread == null) {
    controlThread = new Thread(new Runnable() {
        public void run() {
            try {
                controlSendSocket = new DatagramSocket();
                // Listens on port 9473 with a 500 ms timeout, so each handshake attempt waits at
                // most that long before resending.
                controlReceiveSocket = new DatagramSocket(9473);
                controlReceiveSocket.setSoTimeout(500);

                byte[] receiveDataBuffer = new byte[1024];
                DatagramPacket initPacket = null;
                if (groupOwnerHost.matches("0.0.0.0")||groupOwnerHost.matches(""))
                {
                    groupOwnerHost= "192.168.49.1";
                }
                controlPeerAddress = InetAddress.getByName(groupOwnerHost);
                // Repeats the handshake until the group owner answers
                while (handshakeState.get() == 0) {
                    try {
                        // Sends the 7 ASCII bytes of "callkey" to port 8614 of the group owner.
                        initPacket = new DatagramPacket("callkey".getBytes(), 7, controlPeerAddress, 8614);
                        controlSendSocket.send(initPacket);
                        try {
                            DatagramPacket ackPacket = new DatagramPacket(receiveDataBuffer, receiveDataBuffer.length);
                            // Any datagram on port 9473 counts as the answer; its contents are not
                            // checked, and after this the thread ends with its sockets left open
                            // until stopCall.
                            controlReceiveSocket.receive(ackPacket);
                            handshakeState.set(1);
                        } catch (SocketTimeoutException e) {
                        }
                    } catch (IOException | NullPointerException |OutOfMemoryError ignored) {}
                }
            } catch (IOException | NullPointerException e) {
                walkijoin.crashFlag.set(1);
            }
        }
    });
}
        if (heartbeatThread == null) {
            heartbeatThread = new Thread() {
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            try {
                                Thread.sleep(3000L);
                                // Posting to the handler makes discoverAndConnect run on the main
                                // thread rather than on this thread.
                                handler.post(periodicTask);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag and exits, which is how stopCall
                                // ends this thread.
                                Thread.currentThread().interrupt();
                                return;
                            } catch (Exception e) {
                            }
                        }
                    }
                    catch (NullPointerException | IllegalArgumentException e){ walkijoin.crashFlag.set(1);}
                }
            };
            // Only the heartbeat is started here; the other two threads wait for the connection
            // broadcast.
            heartbeatThread.start();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Registered after the threads are built, because the receiver starts them.
        registerReceiver(connectionReceiver, intentFilter);
        receiverRegistered = true;
    }

    public final void stopCall() {
try{
    handshakeState.set(1);//Ends the handshake loop of the control thread
    // The flag prevents a second unregister when stopCall runs twice, for example from
    // onTaskRemoved and then a stop intent.
    if (receiverRegistered && connectionReceiver != null) {
    unregisterReceiver(connectionReceiver);
        receiverRegistered = false;
    }
    if (heartbeatThread != null) {
        heartbeatThread.interrupt();
        heartbeatThread = null;
    }
    if (controlThread != null) {
        // Interrupting does not end the handshake loop, which never checks it; the handshakeState
        // change above does.
        controlThread.interrupt();
        controlThread = null;
    }
// The audio thread is interrupted and waited for before audio is released and sockets closed. Its
// receive() times out within 400 ms, so the loop sees the interrupt.
if (audioThread != null) {
    audioThread.interrupt();
    try {
        audioThread.join();
    } catch (InterruptedException ignored) {
    }
    audioThread = null;
}
// Released only after the join, so the audio thread can no longer write to the track or read from
// the recorder.
if (audioTrack != null)
{
    try
    {
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
    }
catch(IllegalStateException e)
{
}
}
if (audioRecord != null)
{
    try
    {
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }
    catch(IllegalStateException ignored)
    {
    }
}
    if (audioSendSocket != null) {
    try {
        audioSendSocket.close();
    }
    catch (Exception e){}
    }
    if (audioReceiveSocket!=null) {
    try {
        audioReceiveSocket.close();
    }
    catch (Exception e){}
    }
    if (controlSendSocket != null) {
    try {
        controlSendSocket.close();
    }
    catch (Exception e){}
    }
if (controlReceiveSocket != null) {
    try {
        controlReceiveSocket.close();
    }catch (Exception e){}
}
if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){//Stop peer discovery if it was started
    if (p2pManager != null && walkijoin.discoveryState==1) {
        p2pManager.stopPeerDiscovery(p2pChannel, null);
    }
}
    // Cancels the pending connect and removes the group only when this service had joined one.
    if (groupState.get() == 1 && (p2pManager!=null)) {
        p2pManager.cancelConnect(p2pChannel, null);
        p2pManager.removeGroup(p2pChannel, null);
    }
    if (groupState.get() == 1 && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
}catch(NullPointerException ignored){}
// Runs even if cleanup stopped early on a NullPointerException.
stopSelf();
    }

public final void discoverAndConnect(){
    // Success and failure both set discoveryState to 1, so discovery is requested only once per
    // service run; only success sets peersFound.
    if (walkijoin.discoveryState==0) {
        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                walkijoin.statusCode = 1;
                walkijoin.peersFound = 1;
                walkijoin.discoveryState = 1;
            }

            @Override
            public void onFailure(int error) {
                walkijoin.statusCode = 2;
                walkijoin.discoveryState = 1;
            }
        });
    }
    // Peers are requested once, after discovery succeeds; peersListed 1 stops later ticks from
    // asking again.
    if (walkijoin.peersFound==1&&walkijoin.peersListed==0) {
        p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peersList) {
                walkijoin.deviceNames.clear();
                peerDevices.clear();
                peerDevices.addAll(peersList.getDeviceList());
                walkijoin.groupOwners.clear();
                // Only group owners are kept, and their names are added in groupOwners order,
                // skipping null names; selectedIndex below indexes groupOwners.
                if (!peerDevices.isEmpty()) {
                    for (int i = 0; i < peerDevices.size(); i++) {
                        currentPeer = peerDevices.get(i);
                    if (currentPeer.isGroupOwner()) {
                        walkijoin.groupOwners.add(peerDevices.get(i));
                    }
                    }
                    for (int i = 0; i < walkijoin.groupOwners.size(); i++) {
                        groupOwnerDevice = walkijoin.groupOwners.get(i);
                        if (!(groupOwnerDevice.deviceName == null))
                            walkijoin.deviceNames.add(groupOwnerDevice.deviceName);
                    }
                } else {
                    // With no peers, a single placeholder string is shown and statusCode 3 is set.
                    walkijoin.deviceNames.add(getString(R.string.nodevfou));
                    walkijoin.statusCode = 3;
                }
                walkijoin.peersListed = 1;
            }
        });
    }
// Connects to the chosen group owner using push-button WPS while joinState is 0 and selectionState
// is 1.
if (walkijoin.joinState==0&&walkijoin.selectionState==1) {
    WifiP2pDevice groupOwnerDevice = walkijoin.groupOwners.get(walkijoin.selectedIndex);
    WifiP2pConfig config = new WifiP2pConfig();
    config.deviceAddress = groupOwnerDevice.deviceAddress;
    config.wps.setup = WpsInfo.PBC;
    p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
        public void onSuccess() {
            // statusCode 4 is set only on the first successful connect, while groupState is still
            // 0.
            if (groupState.get() == 0) {
                walkijoin.statusCode = 4;
            }
            walkijoin.joinState = 1;
            groupState.set(1);
        }

        public void onFailure(int error) {
        }
    });
}
else{
    // Resetting joinState makes the next tick connect again, so while selectionState stays 1
    // requests repeat every other tick: tick 1 connects and sets joinState to 1, tick 2 resets it,
    // tick 3 connects again, until the receiver sets selectionState to 2.
    if (walkijoin.selectionState==1) {
        walkijoin.joinState=0;
    }
}
        // Drops an existing Wi-Fi connection, checking at most six times
        if (wifiDisconnected==0&&wifiChecks<6&&connectivityManager!=null)
        {
        // At one check per 3-second tick, six checks span about 18 seconds; a null NetworkInfo is
        // caught and still counts as a check.
        wifiChecks++;
        try {
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                wifiDisconnected = 1;
                wifiManager.disconnect();
            }
        }catch(NullPointerException ignored)
        {}
        }
}
}
