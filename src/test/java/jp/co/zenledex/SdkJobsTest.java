package jp.co.zenledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.zenledex.firebase.FirebaseCrashlyticsPlugin;
import jp.co.zenledex.gateplugins.AppsFlyerPlugin;
import jp.co.zenledex.host.LevelPlayService;
import jp.co.zenledex.host.LibraryTestBase;
import jp.co.zenledex.host.NativeEngine;
import jp.co.zenledex.ironsource.IronSourceManager;
import jp.co.zenledex.securestorage.SecureStorage;
import jp.co.zenledex.spice.settings.SettingsStoreModel;

public class SdkJobsTest extends LibraryTestBase {
    @Test
    public void crashlyticsTakesItsCollectionSwitchLogKeysAndUser() {
        FirebaseCrashlyticsPlugin.setCrashlyticsCollectionEnabled(false);
        assertFalse(FirebaseCrashlyticsPlugin.isCrashlyticsCollectionEnabled());
        FirebaseCrashlyticsPlugin.setCrashlyticsCollectionEnabled(true);
        assertTrue(FirebaseCrashlyticsPlugin.isCrashlyticsCollectionEnabled());
        FirebaseCrashlyticsPlugin.log("stage 3 cleared");
        FirebaseCrashlyticsPlugin.setCustomKeyValueString("stage", "3");
        FirebaseCrashlyticsPlugin.setCustomKeyValueInteger("gems", 120);
        FirebaseCrashlyticsPlugin.setCustomKeyValueBoolean("tutorial", true);
        FirebaseCrashlyticsPlugin.setUserId("player-1");
        assertFalse(FirebaseCrashlyticsPlugin.didCrashDuringPreviousExecution());
    }

    @Test
    public void secureStorageKeepsNameAndValueEncryptedAndReadsThemBack() {
        assertTrue(SecureStorage.writeStringEncrypted("save", "session", "s3cret-value", activity));
        assertEquals("s3cret-value", SecureStorage.readStringEncrypted("save", "session", activity));
        String stored = activity.getSharedPreferences("save", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("session"));
        assertFalse(stored.contains("s3cret-value"));

        assertTrue(SecureStorage.deleteStringEncrypted("save", "session", activity));
        assertNull(SecureStorage.readStringEncrypted("save", "session", activity));
        assertFalse(SecureStorage.deleteStringEncrypted("save", "session", activity));
    }

    @Test
    public void settingsAreStoredAndUnsetOnesReadAsFalseOrEmpty() {
        SettingsStoreModel.enableState("bgm", activity);
        SettingsStoreModel.setString("language", "ja", activity);
        assertTrue(SettingsStoreModel.getState("bgm", activity));
        assertEquals("ja", SettingsStoreModel.getString("language", activity));
        SettingsStoreModel.disableState("bgm", activity);
        assertFalse(SettingsStoreModel.getState("bgm", activity));
        assertFalse(SettingsStoreModel.getState("se", activity));
        assertEquals("", SettingsStoreModel.getString("voice", activity));
    }

    @Test
    public void appsFlyerTracksAndGivesAStableId() {
        AppsFlyerPlugin.init(activity, "dev-key", false);
        AppsFlyerPlugin plugin = AppsFlyerPlugin.getInstance();
        plugin.startTracking();
        plugin.setCurrencyCode("JPY");
        plugin.trackEvent("af_purchase", new String[] {"af_revenue", "120", "dropped"});
        String id = plugin.getAppsFlyerUID();
        assertFalse(id.isEmpty());
        assertEquals(id, plugin.getAppsFlyerUID());
    }

    @Test
    public void rewardedVideoLoadsShowsRewardsAndClosesAndTheTestSuiteOpensOnceEnabled() throws Exception {
        // The manager keeps the activity of the first start in this JVM; a game has only one.
        Field instance = IronSourceManager.class.getDeclaredField("g_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        IronSourceManager.create(activity);

        IronSourceManager.initialize("player-1");
        assertEquals("onInitialized()", awaitCall("onInitialized"));
        IronSourceManager.showRewardedVideo();
        idle();
        assertEquals(Arrays.asList("onInitialized()"), NativeEngine.calls);
        IronSourceManager.loadAd();
        assertEquals("onRewardedVideoHasChangedAvailability(true)", awaitCall("onRewardedVideoHasChangedAvailability"));
        IronSourceManager.showRewardedVideo();
        idle();
        assertEquals(Arrays.asList("onInitialized()", "onRewardedVideoHasChangedAvailability(true)",
                "onRewardedVideoDidOpen()", "onDidReceiveReward()", "onRewardedVideoDidClose()"), NativeEngine.calls);

        int opened = LevelPlayService.testSuitesOpened;
        IronSourceManager.launchTestSuite();
        assertEquals(opened, LevelPlayService.testSuitesOpened);
        IronSourceManager.setEnableTestSuite();
        IronSourceManager.launchTestSuite();
        assertEquals(opened + 1, LevelPlayService.testSuitesOpened);
    }
}
