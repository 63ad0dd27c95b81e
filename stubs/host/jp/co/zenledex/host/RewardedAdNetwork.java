/*
 * Stand-in for the ad network behind LevelPlay's rewarded ad, which is not here: a Robolectric shadow,
 * named in robolectric.properties, of the SDK-internal class that LevelPlayRewardedAd hands every call
 * to. It is bound to that class's obfuscated name in LevelPlay SDK 9.0.0, com.ironsource.qb, which
 * another SDK version need not keep; its constructor is shadowed too, since the instrumented one
 * crashes the test JVM. Each ad object keeps its listener; a load answers onAdLoaded on the main
 * thread and the ad is then ready. Showing a ready ad answers onAdDisplayed, onAdRewarded and
 * onAdClosed, in that order, on the main thread, and uses the ad up until the next load. Ad infos
 * are null.
 */
package jp.co.zenledex.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ironsource.qb")
public class RewardedAdNetwork {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile LevelPlayRewardedAdListener listener;
    private volatile boolean ready = false;

    @Implementation
    protected void __constructor__(String adUnitId, @ClassName("com.ironsource.cb$b") Object cbB,
            @ClassName("com.ironsource.n0") Object n0, @ClassName("com.ironsource.i6") Object i6,
            @ClassName("com.ironsource.L7") Object l7, @ClassName("com.ironsource.t4") Object t4,
            @ClassName("com.ironsource.z7") Object z7) {
    }

    /** setListener */
    @Implementation
    protected void a(LevelPlayRewardedAdListener listener) {
        this.listener = listener;
    }

    /** loadAd */
    @Implementation
    protected void c() {
        mainThread.post(() -> {
            ready = true;
            listener.onAdLoaded(null);
        });
    }

    /** isAdReady */
    @Implementation
    protected boolean b() {
        return ready;
    }

    /** showAd */
    @Implementation
    protected void a(Activity activity, String placementName) {
        ready = false;
        mainThread.post(() -> {
            listener.onAdDisplayed(null);
            listener.onAdRewarded(new LevelPlayReward("reward", 1), null);
            listener.onAdClosed(null);
        });
    }
}
