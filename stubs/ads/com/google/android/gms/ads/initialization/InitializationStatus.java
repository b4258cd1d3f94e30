// Stand-in for the ad service's start-up status (play-services-ads is not served).
package com.google.android.gms.ads.initialization;

/**
 * This interface lacks getAdapterStatusMap, which the real interface declares.
 */
public interface InitializationStatus {
}
