/*
 * Stand-in for the FiveAd (LINE Ads) SDK, which no registry serves: only what the
 * LineAdsNetworkCustom* adapters call. It is not an ad network.
 */
package com.five_corp.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads ads for one app. Callbacks arrive on the main thread. In test mode every load fills its
 * slot; in live mode there is no inventory, so every load answers NO_AD.
 */
public class AdLoader {
    public interface LoadInterstitialAdCallback {
        void onLoad(FiveAdInterstitial ad);
        void onError(FiveAdErrorCode error);
    }

    public interface LoadRewardAdCallback {
        void onLoad(FiveAdVideoReward ad);
        void onError(FiveAdErrorCode error);
    }

    private final FiveAdConfig config;

    private AdLoader(FiveAdConfig config) {
        this.config = config;
    }

    /**
     * Returns null for a config without an app id.
     */
    public static AdLoader forConfig(Context context, FiveAdConfig config) {
        if (config.appId == null || config.appId.isEmpty()) {
            return null;
        }
        return new AdLoader(config);
    }

    public static String getSemanticVersion() {
        return "0.0.0-standin";
    }

    public void loadInterstitialAd(AdSlotConfig slot, LoadInterstitialAdCallback callback) {
        post(() -> {
            if (config.isTest) {
                callback.onLoad(new FiveAdInterstitial());
            } else {
                callback.onError(FiveAdErrorCode.NO_AD);
            }
        });
    }

    public void loadRewardAd(AdSlotConfig slot, LoadRewardAdCallback callback) {
        post(() -> {
            if (config.isTest) {
                callback.onLoad(new FiveAdVideoReward());
            } else {
                callback.onError(FiveAdErrorCode.NO_AD);
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
