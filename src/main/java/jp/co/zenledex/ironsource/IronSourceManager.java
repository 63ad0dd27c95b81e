/*
 * Drives LevelPlay rewarded video ads for one activity and forwards each SDK event to native code
 * through the static native methods at the end. create must run first, because initialize,
 * validation, launchTestSuite and showRewardedVideo all reach the activity through getInstance,
 * and the synchronized blocks lock on that same instance. A successful initialize builds the
 * rewarded ad object; loadAd then requests an ad, the load callbacks report availability, and
 * showRewardedVideo plays it only once it reports ready.
 */
package jp.co.zenledex.ironsource;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.lang.ref.WeakReference;

public class IronSourceManager {
    private WeakReference<Activity> m_activity = null;
    private static IronSourceManager g_instance = null;
    private static final String APP_KEY = "YOUR_LEVELPLAY_APP_KEY";

    private static final String AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
    private static final String PLACEMENT_NAME = "Android_MAIN";
    /**
     * Stays null until initialization succeeds; it is assigned and read only inside blocks
     * synchronized on the singleton.
     */
    private static LevelPlayRewardedAd m_rewardedAdObj = null;

    /**
     * Keeps the first activity; later calls are ignored, so the instance cannot be rebound to a
     * new activity.
     */
    public static void create(Activity activity) {
        if (g_instance == null) {
            final IronSourceManager instance = new IronSourceManager();
            instance.m_activity = new WeakReference<Activity>(activity);
            g_instance = instance;
        }
    }

    public static IronSourceManager getInstance() {
        return g_instance;
    }

    private Activity getActivity() {
        if (m_activity != null) {
            return m_activity.get();
        } else {
            return null;
        }
    }

    /**
     * The user ID travels in the init request. A failed init is reported to native code as no ad
     * available, while success creates the ad object and then signals initialization, both under
     * the singleton lock so loadAd cannot run between the two steps.
     */
    static public void initialize(String userId) {
        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(APP_KEY).withUserId(userId).build();
        LevelPlayInitListener initListener = new LevelPlayInitListener() {
            @Override
            public void onInitFailed(LevelPlayInitError error) {
                IronSourceManager.onRewardedVideoHasChangedAvailability(false);
            }

            @Override
            public void onInitSuccess(LevelPlayConfiguration configuration) {
                synchronized (IronSourceManager.getInstance()) {
                    createRewardedAdObj();
                    IronSourceManager.onInitialized();
                }
            }
        };
        LevelPlay.init(IronSourceManager.getInstance().getActivity(), initRequest, initListener);
    }

    static public void validation() {
        LevelPlay.validateIntegration(IronSourceManager.getInstance().getActivity());
    }

    static public void setEnableTestSuite() {
        LevelPlay.setMetaData("is_test_suite", "enable");
    }

    static public void launchTestSuite() {
        LevelPlay.launchTestSuite(IronSourceManager.getInstance().getActivity());
    }

    /**
     * Does nothing when no ad object exists or no ad has loaded, so callers learn that an ad was
     * shown only through the open and close callbacks.
     */
    static public void showRewardedVideo() {
        synchronized (IronSourceManager.getInstance()) {
            if (m_rewardedAdObj != null && m_rewardedAdObj.isAdReady()) {
                m_rewardedAdObj.showAd(IronSourceManager.getInstance().getActivity());
            }
        }
    }

    /**
     * Each listener callback maps to one native method; clicks are not forwarded, and a display
     * failure passes on the SDK's error code.
     */
    private static void createRewardedAdObj() {
        m_rewardedAdObj = new LevelPlayRewardedAd(AD_UNIT_ID);
        m_rewardedAdObj.setListener(new LevelPlayRewardedAdListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
                IronSourceManager.onRewardedVideoHasChangedAvailability(true);
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError error) {
                IronSourceManager.onRewardedVideoHasChangedAvailability(false);
            }

            @Override
            public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                IronSourceManager.onRewardedVideoDidOpen();
            }

            @Override
            public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
                IronSourceManager.onDidReceiveReward();
            }

            @Override
            public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
                IronSourceManager.onRewardedVideoDidFailToShow(error.getErrorCode());
            }

            @Override
            public void onAdClicked(LevelPlayAdInfo adInfo) {
            }

            @Override
            public void onAdClosed(LevelPlayAdInfo adInfo) {
                IronSourceManager.onRewardedVideoDidClose();
            }
        });
    }

    /**
     * Skips the request when initialization has not yet created the ad object; the outcome arrives
     * later through onAdLoaded or onAdLoadFailed.
     */
    public static void loadAd() {
        synchronized (IronSourceManager.getInstance()) {
            if (m_rewardedAdObj != null) {
                m_rewardedAdObj.loadAd();
            }
        }
    }

    /**
     * Implemented outside Java and bound at runtime, so the native library must be loaded before
     * any LevelPlay callback fires.
     */
    public static native void onInitialized();
    public static native void onDidReceiveReward();
    public static native void onRewardedVideoHasChangedAvailability(boolean available);
    public static native void onRewardedVideoDidClose();
    public static native void onRewardedVideoDidOpen();
    public static native void onRewardedVideoDidFailToShow(long err);
}
