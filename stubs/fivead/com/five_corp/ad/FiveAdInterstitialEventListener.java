/*
 * Stand-in for the FiveAd (LINE Ads) SDK, which no registry serves: only what the
 * LineAdsNetworkCustom* adapters call. It is not an ad network.
 */
package com.five_corp.ad;

public interface FiveAdInterstitialEventListener {
    void onViewError(FiveAdInterstitial view, FiveAdErrorCode error);
    void onClick(FiveAdInterstitial view);
    void onFullScreenOpen(FiveAdInterstitial view);
    void onFullScreenClose(FiveAdInterstitial view);
    void onPlay(FiveAdInterstitial view);
    void onPause(FiveAdInterstitial view);
    void onViewThrough(FiveAdInterstitial view);
    void onImpression(FiveAdInterstitial view);
}
