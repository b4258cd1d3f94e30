/*
 * Hosts a walkie-talkie call: once a Wi-Fi P2P group is created, an audio thread, three sender
 * threads and a one-second tick thread start. The audio thread registers up to three distinct
 * peers that send "callkey" to UDP port 8614. After the tick countdown sets stage to 1, it fills
 * the shared buffer each frame from the microphone or from packets on port 8374, then sets ready,
 * ready2 and ready3 to 1. Each sender forwards buffer to its peer on port 8473 and clears its
 * flag, and stopStreaming tears down threads, sockets, audio and the group.
 */
package com.zenrozo.wificalls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import android.os.Looper;

import app.callbacks.p2p.DiscoverPeersListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class walkicrtforg extends Service {

    /**
     * tickCount counts ticks between Wi-Fi checks; searchDone becomes 1 once the countdown has
     * ended the peer search.
     */
    public int tickCount=0, searchDone=0;
    /**
     * discoverDelay counts ticks until peer discovery starts; peerDiscoveryActive gates
     * stopPeerDiscovery in stopStreaming.
     */
    public int peerDiscoveryActive=0, discoverDelay=0;
    public int discoveryStarted=0;
    /**
     * Set to 1 only in the createGroup success callback, so stopStreaming removes the group only
     * if one was made.
     */
    public AtomicInteger groupCreated=new AtomicInteger(0);
    public int wifiConnected=0;
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager=null;
    public WifiP2pManager p2pManager;
    public WifiP2pManager.Channel p2pChannel;
    /**
     * Number of Wi-Fi status checks made by the tick, capped at 6.
     */
    public int connectAttempts=0;
    /**
     * Slots 0 to 2 hold the host addresses of peers 1 to 3 in the order they joined; they are
     * compared to reject a host that is already linked.
     */
    public String peerHost[]=new String[10];
    /**
     * Each becomes 1 when that peer slot is filled; peer1Linked also decides whether streaming
     * runs at all and whether stopStreaming cancels connect and turns Wi-Fi off.
     */
    public int peer1Linked=0, peer2Linked=0, peer3Linked=0;

    public InetAddress peer1Addr, peer2Addr, peer3Addr;
    public DatagramPacket peer1Packet, peer2Packet, peer3Packet, inPacket;
    public DatagramSocket audIN=null, discoverySocket=null, discoveryCast=null, peer1Send=null, peer2Send=null, peer3Send=null;

    // 0 = collecting peers, 1 = streaming, 2 = stopped
    public AtomicInteger stage=new AtomicInteger(0);
    /**
     * Per-peer handoff flags: the audio thread sets all three to 1 after filling buffer and each
     * sender resets its own to 0, so a new frame is only produced once every sender has finished.
     */
    public AtomicInteger ready=new AtomicInteger(0), ready2=new AtomicInteger(0), ready3=new AtomicInteger(0);
    public Handler handler;
    public Thread audOutThread=null, peer1SendThread=null, peer2SendThread=null, peer3SendThread=null, tickThread =null;
    /**
     * Single frame shared by the audio thread and all three senders; the ready flags keep it from
     * being overwritten while a sender is still using it.
     */
    public volatile byte buffer[]=new byte[1024];

    public AudioRecord audioRecorder=null;
    public AudioTrack audioPlayer=null;
    public int recBufferSize, playBufferSize;

    /**
     * The Handler binds to the looper of the thread that constructs the service, and tickRunnable
     * runs there.
     */
    public walkicrtforg() {
        this.handler=new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A null intent or null action makes the string switch throw NullPointerException, which
        // is caught so such a start does nothing; unknown actions are ignored.
        try { switch (intent.getAction()){
            case "ACTION_START_FOREGROUND_SERVICE": startStreaming(); break;
            case "ACTION_STOP_FOREGROUND_SERVICE": stopStreaming(); break;
        }}catch (NullPointerException e){}
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: discoverPeers is called on the sixth tick, after discoverDelay has counted 0 to 5.
     * When walkicreate.countdownSeconds reaches 0 it moves stage to 1, which ends the peer search
     * loop. The Wi-Fi check runs once tickCount has reached 4, so every fifth tick, at most six
     * times; a connected infrastructure Wi-Fi is disconnected once.
     */
    public Runnable tickRunnable=new Runnable() {
        @Override
        public void run() {
            if (discoverDelay>=5 && discoveryStarted==0){ p2pManager.discoverPeers(p2pChannel, new DiscoverPeersListener(walkicrtforg.this)); discoveryStarted=1; }
            else if (discoveryStarted==0) discoverDelay++;
            if (walkicreate.countdownSeconds<=0 && searchDone==0){ stage.set(1); searchDone=1; }
            else if (searchDone==0) walkicreate.countdownSeconds--;
            if (wifiConnected==0 && connectAttempts<6 && connectivityManager!=null && tickCount>3) { connectAttempts++; tickCount=0;
                // getNetworkInfo may return null; the resulting NullPointerException is caught and
                // the attempt still counts.
                try { if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) { wifiConnected=1; wifiManager.disconnect(); } }catch (NullPointerException e){}
            }
            else tickCount++;
        }
    };

    public final void startStreaming(){

        wifiManager =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try { connectivityManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); } catch (NullPointerException e) {}
        // Threads are only built while their fields are null, which stopStreaming restores; they
        // are started later in the createGroup callback.
        if (audOutThread ==null) {
            audOutThread = new Thread(new Runnable() { public void run() {
                // 1024-byte array, never written here, sent as the reply to each newly accepted
                // peer on port 9473.
                byte data[]=new byte[1024];
                try {
                    // 44.1 kHz mono 16-bit PCM in both directions, using each class's minimum
                    // buffer size.
                    recBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufferSize);
                    audioRecorder.startRecording();
                    playBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM);
                    audioPlayer.play();
                    try {
                        discoveryCast = new DatagramSocket();
                        // The 400 ms timeout makes receive return regularly, so the loop notices
                        // stage leaving 0 within about 0.4 s.
                        discoverySocket = new DatagramSocket(8614);
                        discoverySocket.setSoTimeout(400);
                        // Timeouts and bad packets throw inside the loop and are swallowed, so
                        // only stage ends the search.
                        while (stage.get()==0) {
                            try {
                                byte[] recv = new byte[1024];
                                DatagramPacket packet = new DatagramPacket(recv, recv.length);
                                discoverySocket.receive(packet);
                                String host = packet.getAddress().getHostAddress();
                                if (!host.matches("")&&!host.matches("0.0.0.0")&&new String(recv, 0, packet.getLength()).equals("callkey")) {
                                    if (peer1Linked==0) {
                                        peerHost[0] = host;
                                        peer1Addr = InetAddress.getByName(peerHost[0]);
                                        packet = new DatagramPacket(data, data.length, peer1Addr, 9473);
                                        discoveryCast.send(packet);
                                        peer1Linked = 1;
                                        // peerJoined is only set for the first peer; joinedNote is
                                        // replaced each time so it shows the latest count.
                                        walkicreate.peerJoined=1;
                                        walkicreate.joinedNote="1 :" + getString(R.string.devhvjn);
                                    }
                                    else if (peer2Linked==0 && !peerHost[0].equals(host)) {
                                        peerHost[1] = host;
                                        peer2Addr = InetAddress.getByName(peerHost[1]);
                                        packet = new DatagramPacket(data, data.length, peer2Addr, 9473);
                                        discoveryCast.send(packet);
                                        peer2Linked = 1;
                                        walkicreate.joinedNote="2 :" + getString(R.string.devhvjn);
                                    }
                                    else if (peer3Linked==0 && !peerHost[0].equals(host) && !peerHost[1].equals(host)) {
                                        peerHost[2] = host;
                                        peer3Addr = InetAddress.getByName(peerHost[2]);
                                        packet = new DatagramPacket(data, data.length, peer3Addr, 9473);
                                        discoveryCast.send(packet);
                                        peer3Linked = 1;
                                        walkicreate.joinedNote="3 :" + getString(R.string.devhvjn);
                                    }
                                }
                            } catch (IOException | NullPointerException e) {
                            }
                        }
                    }catch (IOException e){
                        // Sets threadDone; the streaming block below still runs only if stage is
                        // already 1 at this point.
                        walkicreate.threadDone.set(1);
                    }
                    // Reached with stage 1 after the countdown; stage 2 from stopStreaming skips
                    // streaming.
                    if (stage.get()==1) {
                        try {
                            audIN = new DatagramSocket(8374);
                            audIN.setSoTimeout(400);
                            if (peer1Linked==1) { // check for peer list, quit if peer 1 does not exist
                                // Loops until stopStreaming interrupts it; while any flag is still
                                // raised it spins without producing a frame.
                                while (!Thread.currentThread().isInterrupted()) {
                                    if (ready.get()==0&&ready2.get()==0&&ready3.get()==0) {
                                        // While hold is pressed the microphone frame goes to the
                                        // peers; otherwise one received packet, up to 1024 bytes,
                                        // is played and the same buffer is forwarded to every
                                        // linked peer. A receive timeout still raises the flags.
                                        if (walkicreate.holdPressed.get()==1) audioRecorder.read(buffer, 0, 1024);
                                        else {
                                            try {
                                                inPacket = new DatagramPacket(buffer, buffer.length);
                                                audIN.receive(inPacket);
                                                audioPlayer.write(buffer, 0, inPacket.getLength());
                                            } catch (IOException | NullPointerException ex) { }
                                        }
                                        // Hands the frame to the senders; the peer2 and peer3
                                        // threads clear their flags even when their peer is not
                                        // linked, so absent peers never stall this loop.
                                        ready.set(1); ready2.set(1); ready3.set(1);
                                    }
                                }
                            }
                        } catch (IOException e){
                            walkicreate.threadDone.set(1);
                        }
                    }
                }catch (Exception e){
                    walkicreate.threadDone.set(1);} }
            });
        }
        if (peer1SendThread==null) {
            peer1SendThread = new Thread(new Runnable() { public void run() {
                try{
                    peer1Send=new DatagramSocket();
                    while (!Thread.currentThread().isInterrupted()) {
                        // Unlike the other senders, this one clears ready only when peer 1 is
                        // linked; the streaming loop itself only runs with peer 1 linked.
                        if (stage.get()==1&&peer1Linked==1) {
                            if (ready.get()==1) {
                                try {
                                    // Always sends the full 1024-byte buffer, whatever the length
                                    // of the frame last written into it.
                                    peer1Packet = new DatagramPacket(buffer, buffer.length, peer1Addr, 8473);
                                    peer1Send.send(peer1Packet);
                                } catch (IOException | NullPointerException e) {
                                }
                                ready.set(0);
                            }
                        }
                    }
                }catch (Exception e){walkicreate.threadDone.set(1);} } });
        }
        if (peer2SendThread==null){
            peer2SendThread=new Thread(new Runnable() { @Override
            public void run() {
                try{
                    peer2Send=new DatagramSocket();
                    while (!Thread.currentThread().isInterrupted()) {
                        if (stage.get()==1) {
                            if (peer2Linked==1&&ready2.get()==1) {
                                try {
                                    peer2Packet = new DatagramPacket(buffer, buffer.length, peer2Addr, 8473);
                                    peer2Send.send(peer2Packet);
                                } catch (IOException | NullPointerException e) {
                                }
                            }
                            // Cleared even when peer 2 is not linked, so the audio thread can
                            // continue with fewer peers.
                            ready2.set(0);
                        }
                    }
                }catch (Exception e){walkicreate.threadDone.set(1);} } });}

        if (peer3SendThread==null) {
            peer3SendThread = new Thread(new Runnable() { @Override
            public void run() {
                try{
                    peer3Send=new DatagramSocket();
                    while (!Thread.currentThread().isInterrupted()) {
                        if (stage.get()==1) {
                            if (peer3Linked==1&&ready3.get()==1) {
                                try {
                                    peer3Packet = new DatagramPacket(buffer, buffer.length, peer3Addr, 8473);
                                    peer3Send.send(peer3Packet);
                                } catch (IOException | NullPointerException e) {
                                }
                            }
                            // Same release as ready2, for the third slot.
                            ready3.set(0);
                        }
                    }
                }catch (Exception e){walkicreate.threadDone.set(1);} } }); }

        p2pManager=(WifiP2pManager) getSystemService(Service.WIFI_P2P_SERVICE);
        // Channel callbacks are delivered on the main looper.
        p2pChannel=p2pManager.initialize(this, Looper.getMainLooper(), null);

        // Posts tickRunnable each second onto handler instead of running it here, so the tick
        // state is only touched on the handler's thread.
        if (tickThread ==null) { tickThread =new Thread () { public void run()
        { try {
            while (!currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000); //run the tick once a second
                    handler.post(tickRunnable);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the while condition sees it and the thread
                    // ends.
                    currentThread().interrupt();
                } catch (Exception e){}
            }
        } catch(NullPointerException e) { walkicreate.threadDone.set(1); }
        }};}

        // Worker threads start only after group creation succeeds; pendingAction becomes 1 on
        // success and 2 on failure. Starting an already started thread throws
        // IllegalThreadStateException, which is reported through threadDone.
        p2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override public void onSuccess() {
                try { walkicreate.pendingAction =1; groupCreated.set(1); audOutThread.start(); peer1SendThread.start(); peer2SendThread.start(); peer3SendThread.start(); tickThread.start(); }
                catch (NullPointerException|IllegalThreadStateException e){ walkicreate.threadDone.set(1); }
            }   @Override public void onFailure(int i) { walkicreate.pendingAction=2; } });
    }

    /**
     * Setting stage to 2 first ends the search loop and keeps the streaming branch from starting;
     * only the audio thread is joined, so the recorder and player are released after it stops
     * using them.
     */
    public final void stopStreaming() { stage.set(2);

        if (peer1SendThread!=null){peer1SendThread.interrupt(); peer1SendThread=null;}
        if (peer2SendThread!=null){peer2SendThread.interrupt(); peer2SendThread=null;}
        if (peer3SendThread!=null){peer3SendThread.interrupt(); peer3SendThread=null;}

        // The join can last up to one 400 ms receive timeout, since the loop only checks the
        // interrupt between frames.
        if (audOutThread !=null) {audOutThread.interrupt(); try {audOutThread.join();} catch (InterruptedException e) {} audOutThread =null;}
        if (tickThread !=null) {tickThread.interrupt(); tickThread =null;}

        // Closing a socket also unblocks any receive still waiting on it.
        if (discoveryCast!=null) try {discoveryCast.close();} catch (Exception e){}
        if (discoverySocket!=null) try {discoverySocket.close();} catch (Exception e){}

        // If stop throws IllegalStateException, release is skipped and the field stays set.
        if (audioPlayer!=null) {try {audioPlayer.stop(); audioPlayer.release(); audioPlayer=null;} catch (IllegalStateException e){}}
        if (audioRecorder!=null){try {audioRecorder.stop(); audioRecorder.release(); audioRecorder=null;} catch (IllegalStateException e){}}

        if (audIN!=null) try {audIN.close();} catch (Exception e){}
        if (peer1Send!=null) try {peer1Send.close();} catch (Exception e){}
        if (peer2Send!=null) try {peer2Send.close();} catch (Exception e){}
        if (peer3Send!=null) try {peer3Send.close();} catch (Exception e){}

        // P2P teardown passes null listeners, so results are not observed; Wi-Fi is turned off
        // only when a peer had joined.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && peerDiscoveryActive==1) p2pManager.stopPeerDiscovery(p2pChannel, null);
        if (peer1Linked==1) p2pManager.cancelConnect(p2pChannel, null);
        if (groupCreated.get()==1) p2pManager.removeGroup(p2pChannel, null);
        if (peer1Linked==1 && wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) { stopStreaming(); super.onTaskRemoved(rootIntent); }
}
