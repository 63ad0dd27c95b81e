package jp.co.zenledex.bisque.lib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the application's started activities. register replaces the previous handler, and its
 * count starts at zero.
 */
public class BQLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static BQLifecycleHandler m_instance = null;
    private int m_startedCount = 0;

    public static void register(Application application) {
        m_instance = new BQLifecycleHandler();
        application.registerActivityLifecycleCallbacks(m_instance);
    }

    /**
     * True while at least one activity is visible (between onStart and onStop).
     */
    public static boolean isApplicationInForeground() {
        return m_instance != null && m_instance.m_startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        m_startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        m_startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
