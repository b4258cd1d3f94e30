/*
 * Listener that walkicrtforg gives for its peer discovery. A success sets peerDiscoveryActive to
 * 1. A failure changes nothing, so the flag keeps whatever value it already had.
 */
package app.callbacks.p2p;

import android.net.wifi.p2p.WifiP2pManager;

import com.zenrozo.wificalls.walkicrtforg;

/**
 * Answer to the peer discovery that walkicrtforg starts. Success marks discovery as running, so
 * stopping the service stops it again.
 */
public class DiscoverPeersListener implements WifiP2pManager.ActionListener {
    private final walkicrtforg service;

    public DiscoverPeersListener(walkicrtforg service) {
        this.service = service;
    }

    @Override
    public void onSuccess() {
        service.peerDiscoveryActive = 1;
    }

    /**
     * The reason code is ignored, and peerDiscoveryActive stays as it was.
     */
    @Override
    public void onFailure(int reason) {
    }
}
