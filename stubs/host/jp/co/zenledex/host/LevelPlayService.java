/*
 * Stand-in for LevelPlay's ad service, whose servers are not here: a Robolectric shadow of
 * LevelPlay, named in robolectric.properties, for init, setMetaData and launchTestSuite only. init
 * accepts the request and answers success on the main thread; setMetaData keeps each value; the test
 * suite opens (it is only printed, and counted in testSuitesOpened) once init has succeeded and
 * "is_test_suite" is "enable", and is otherwise refused with a log line. Everything else stays the
 * real SDK's; the rewarded ad's network is RewardedAdNetwork.
 */
package jp.co.zenledex.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LevelPlay.class)
public class LevelPlayService {
    public static volatile int testSuitesOpened = 0;
    private static final Map<String, String> metaData = new ConcurrentHashMap<>();
    private static volatile boolean initialized = false;

    @Implementation
    protected static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitSuccess(new LevelPlayConfiguration(false));
        });
    }

    @Implementation
    protected static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    @Implementation
    protected static void launchTestSuite(Context context) {
        if (!initialized) {
            Log.w("LevelPlay", "TestSuite cannot be launched, SDK not initialized");
        } else if (!"enable".equals(metaData.get("is_test_suite"))) {
            Log.w("LevelPlay", "TestSuite cannot be launched, it is not enabled");
        } else {
            System.out.println("LevelPlay test suite opened");
            testSuitesOpened++;
        }
    }
}
