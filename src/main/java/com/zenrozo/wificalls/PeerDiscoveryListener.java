/*
 * Listener that vcallhomeforg gives for its peer discovery. A success sets discoveryEnabled to 1.
 * A failure leaves that flag at whatever value it already held.
 */
package com.zenrozo.wificalls;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Answer to the peer discovery that vcallhomeforg starts. Success marks discovery as running, so
 * stopping the service stops it again.
 */
public class PeerDiscoveryListener implements WifiP2pManager.ActionListener {
    private final vcallhomeforg service;

    public PeerDiscoveryListener(vcallhomeforg service) {
        this.service = service;
    }

    @Override
    public void onSuccess() {
        service.discoveryEnabled = 1;
    }

    /**
     * The reason code is dropped, and discoveryEnabled is not touched.
     */
    @Override
    public void onFailure(int reason) {
    }
}
