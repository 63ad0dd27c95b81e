package com.ironsource.adapters.custom.lineadsnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.zenledex.host.LibraryTestBase;

public class LineAdsNetworkCustomTest extends LibraryTestBase {
    private final List<String> events = new ArrayList<>();

    /** A LevelPlay listener that records each call as "name[args]". */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        }));
    }

    /** The settings under which LevelPlay creates this network's adapter, one per provider name. */
    private static NetworkSettings settings(String providerName) throws Exception {
        NetworkSettings settings = new NetworkSettings(providerName);
        settings.setApplicationSettings(new JSONObject()
                .put("customNetwork", "LineAdsNetwork")
                .put("customNetworkPackage", "com.ironsource.adapters.custom.lineadsnetwork")
                .put("customNetworkAdapterName", "LineAdsNetworkCustomAdapter"));
        return settings;
    }

    private static AdData adData(String... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new AdData(null, values, values);
    }

    private LineAdsNetworkCustomAdapter initialized(String providerName, String isTest) throws Exception {
        LineAdsNetworkCustomAdapter adapter = new LineAdsNetworkCustomInterstitial(settings(providerName)).getNetworkAdapter();
        adapter.init(adData("app_id", "app-1", "is_test", isTest), activity, listener(NetworkInitializationListener.class));
        return adapter;
    }

    @Test
    public void theAdapterInitializesThenLoadsAndShowsBothAdKinds() throws Exception {
        initialized("LineAdsTestMode", "TRUE");
        assertEquals(Arrays.asList("onInitSuccess"), events);
        events.clear();

        LineAdsNetworkCustomInterstitial interstitial = new LineAdsNetworkCustomInterstitial(settings("LineAdsTestMode"));
        interstitial.loadAd(adData("slot_id", "slot-1"), activity, listener(InterstitialAdListener.class));
        idle();
        assertTrue(interstitial.isAdAvailable(null));
        interstitial.showAd(null, activity, listener(InterstitialAdListener.class));
        idle();
        assertFalse(interstitial.isAdAvailable(null));
        assertEquals(Arrays.asList("onAdLoadSuccess", "onAdVisible", "onAdOpened", "onAdStarted", "onAdEnded", "onAdClosed"), events);
        events.clear();

        LineAdsNetworkCustomRewardedVideo video = new LineAdsNetworkCustomRewardedVideo(settings("LineAdsTestMode"));
        video.loadAd(adData("slot_id", "slot-2"), activity, listener(RewardedVideoAdListener.class));
        idle();
        video.showAd(null, activity, listener(RewardedVideoAdListener.class));
        idle();
        assertEquals(Arrays.asList("onAdLoadSuccess", "onAdVisible", "onAdOpened", "onAdStarted", "onAdRewarded",
                "onAdEnded", "onAdClosed"), events);
    }

    @Test
    public void missingOrWrongParametersFailWith1002AndAShowBeforeALoadFails() throws Exception {
        LineAdsNetworkCustomInterstitial interstitial = new LineAdsNetworkCustomInterstitial(settings("LineAdsUnset"));
        NetworkInitializationListener initListener = listener(NetworkInitializationListener.class);
        interstitial.getNetworkAdapter().init(adData("app_id", "", "is_test", "true"), activity, initListener);
        interstitial.getNetworkAdapter().init(adData("app_id", "app-1", "is_test", "yes"), activity, initListener);
        interstitial.loadAd(adData("slot_id", ""), activity, listener(InterstitialAdListener.class));
        interstitial.loadAd(adData("slot_id", "slot-1"), activity, listener(InterstitialAdListener.class));
        interstitial.showAd(null, activity, listener(InterstitialAdListener.class));
        assertEquals(Arrays.asList(
                "onInitFailed[1002, parameter app_id is mandatory parameter.]",
                "onInitFailed[1002, parameter is_test should be either 'true' or 'false'.]",
                "onAdLoadFailed[ADAPTER_ERROR_TYPE_INTERNAL, 1002, parameter slot_id is mandatory parameter.]",
                "onAdLoadFailed[ADAPTER_ERROR_TYPE_INTERNAL, 1002, FiveSDK AdLoader unavailable.]",
                "onAdShowFailed[1000, FiveAdInterstitial object unexpectedly null]"), events);
    }

    @Test
    public void noAdIsNoFillAndEachLoadedAdIsReportedAsStartedOnce() throws Exception {
        initialized("LineAdsLiveMode", "false");
        LineAdsNetworkCustomRewardedVideo live = new LineAdsNetworkCustomRewardedVideo(settings("LineAdsLiveMode"));
        live.loadAd(adData("slot_id", "slot-1"), activity, listener(RewardedVideoAdListener.class));
        idle();
        assertEquals(Arrays.asList("onInitSuccess", "onAdLoadFailed[ADAPTER_ERROR_TYPE_NO_FILL, 1000, NO_AD]"), events);

        initialized("LineAdsReplay", "true");
        LineAdsNetworkCustomRewardedVideo video = new LineAdsNetworkCustomRewardedVideo(settings("LineAdsReplay"));
        for (int i = 0; i < 2; i++) {
            video.loadAd(adData("slot_id", "slot-1"), activity, listener(RewardedVideoAdListener.class));
            idle();
            video.showAd(null, activity, listener(RewardedVideoAdListener.class));
            idle();
        }
        assertEquals(2, events.stream().filter("onAdStarted"::equals).count());
        assertEquals(2, events.stream().filter("onAdRewarded"::equals).count());
    }
}
