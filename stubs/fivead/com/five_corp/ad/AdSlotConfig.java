/*
 * Stand-in for the FiveAd (LINE Ads) SDK, which no registry serves: only what the
 * LineAdsNetworkCustom* adapters call. It is not an ad network.
 */
package com.five_corp.ad;

public class AdSlotConfig {
    public final String slotId;

    public AdSlotConfig(String slotId) {
        this.slotId = slotId;
    }
}
