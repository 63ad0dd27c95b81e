/*
 * Stand-in for the FiveAd (LINE Ads) SDK, which no registry serves: only what the
 * LineAdsNetworkCustom* adapters call. It is not an ad network.
 */
package com.five_corp.ad;

public interface FiveAdVideoRewardEventListener {
    void onViewError(FiveAdVideoReward view, FiveAdErrorCode error);
    void onClick(FiveAdVideoReward view);
    void onReward(FiveAdVideoReward view);
    void onFullScreenOpen(FiveAdVideoReward view);
    void onFullScreenClose(FiveAdVideoReward view);
    void onPlay(FiveAdVideoReward view);
    void onPause(FiveAdVideoReward view);
    void onViewThrough(FiveAdVideoReward view);
    void onImpression(FiveAdVideoReward view);
}
