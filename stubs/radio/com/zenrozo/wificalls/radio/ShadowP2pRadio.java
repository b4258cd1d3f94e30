// Stand-in for the Wi-Fi Direct radio, a device this machine lacks: a Robolectric shadow of
// WifiP2pManager on top of Robolectric's own (which plays createGroup, connect,
// requestConnectionInfo and removeGroup), registered for every run in robolectric.properties.
// Discovery, stopping it and cancelling a connect answer their listeners; requestPeers hands over
// the peers a run has put in range; a successful connect is broadcast as connected, with the group
// owner at 127.0.0.1 so that runs stay on this machine.
package com.zenrozo.wificalls.radio;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.util.ArrayList;

@Implements(WifiP2pManager.class)
public class ShadowP2pRadio extends ShadowWifiP2pManager {
    private static final ArrayList<WifiP2pDevice> inRange = new ArrayList<>();
    /** True from a successful discoverPeers until stopPeerDiscovery. */
    public static boolean discovering;

    public static void putInRange(String name, String address, boolean groupOwner) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.groupCapability = groupOwner ? 1 : 0;
        inRange.add(device);
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        inRange.clear();
        discovering = false;
    }

    /** Answers on the channel's looper, failing with setNextActionFailure's reason once. */
    private void answer(WifiP2pManager.ActionListener listener) {
        ReflectionHelpers.callInstanceMethod(ShadowWifiP2pManager.class, this, "postActionListener",
                ClassParameter.from(WifiP2pManager.ActionListener.class, listener));
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        // No WIFI_P2P_PEERS_CHANGED_ACTION broadcast follows, unlike a real discovery, so peers
        // arrive only when the app calls requestPeers.
        answer(new WifiP2pManager.ActionListener() {
            @Override public void onSuccess() {
                discovering = true;
                if (listener != null) listener.onSuccess();
            }
            @Override public void onFailure(int reason) {
                if (listener != null) listener.onFailure(reason);
            }
        });
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discovering = false;
        answer(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // The listener is called at once on the calling thread, not later on the channel's looper
        // as the platform does. It gets a copy, so later putInRange calls do not change a list
        // already handed over.
        listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(inRange)));
    }

    @Override
    @Implementation
    protected void connect(final WifiP2pManager.Channel channel, WifiP2pConfig config, final WifiP2pManager.ActionListener listener) {
        super.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override public void onSuccess() {
                listener.onSuccess();
                WifiP2pInfo info = new WifiP2pInfo();
                info.groupFormed = true;
                info.groupOwnerAddress = InetAddress.getLoopbackAddress();
                setConnectionInfo(channel, info);
                NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
            }
            @Override public void onFailure(int reason) {
                listener.onFailure(reason);
            }
        });
    }
}
