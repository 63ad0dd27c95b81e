/*
 * Stand-in for the FiveAd (LINE Ads) SDK, which no registry serves: only what the
 * LineAdsNetworkCustom* adapters call. It is not an ad network.
 */
package com.five_corp.ad;

public class FiveAdConfig {
    public final String appId;
    /** Test mode serves test ads to every slot; live mode has no inventory here. */
    public boolean isTest = false;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
