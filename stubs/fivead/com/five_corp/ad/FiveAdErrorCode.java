/*
 * Stand-in for the FiveAd (LINE Ads) SDK, which no registry serves: only what the
 * LineAdsNetworkCustom* adapters call. It is not an ad network.
 */
package com.five_corp.ad;

public enum FiveAdErrorCode {
    /** No ad to fill the slot: every live-mode load here. */
    NO_AD,
    SUPPRESSED,
    /** An ad shown a second time. */
    INVALID_STATE
}
