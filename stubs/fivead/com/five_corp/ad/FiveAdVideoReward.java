/*
 * Stand-in for the FiveAd (LINE Ads) SDK, which no registry serves: only what the
 * LineAdsNetworkCustom* adapters call. It is not an ad network.
 */
package com.five_corp.ad;

/**
 * A loaded rewarded video. showAd raises, on the main thread, the events of one video watched to
 * its end, the reward among them; an ad shows once, and a second showAd raises onViewError with
 * INVALID_STATE.
 */
public class FiveAdVideoReward {
    private FiveAdVideoRewardEventListener listener;
    private boolean shown = false;

    public void setEventListener(FiveAdVideoRewardEventListener listener) {
        this.listener = listener;
    }

    public void showAd() {
        final boolean again = shown;
        shown = true;
        AdLoader.post(() -> {
            if (listener == null) {
                return;
            }
            if (again) {
                listener.onViewError(this, FiveAdErrorCode.INVALID_STATE);
                return;
            }
            listener.onFullScreenOpen(this);
            listener.onImpression(this);
            listener.onPlay(this);
            listener.onReward(this);
            listener.onViewThrough(this);
            listener.onFullScreenClose(this);
        });
    }
}
