package jp.co.zenledex.bisque.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.zenledex.bisque.lib.Notification.BQNotificationManagerHelper;
import jp.co.zenledex.bisque.lib.gluecocos.DRBackgroundTaskHelper;
import jp.co.zenledex.bisque.lib.gluecocos.DRFileSystemNotifyHelper;
import jp.co.zenledex.bisque.lib.gluecocos.DRToastManager;
import jp.co.zenledex.ironsource.IronSourceManager;

/**
 * The library's start. The host activity calls initialize once its native library is loaded;
 * everything else is then called by native code.
 */
public class BQJNIHelper {
    private static boolean m_initialized = false;

    /**
     * surfaceview is the engine's GL view, or null when there is none (runOnGLThread is then
     * unavailable). Billing is set up only for an AppCompatActivity.
     */
    public static void initialize(Activity activity, GLSurfaceView surfaceview) {
        Handler handler = new Handler(Looper.getMainLooper());
        HandlerJava.initialize(activity, handler, surfaceview);
        BQResourceMap.initialize();
        DRToastManager.initialize(activity, handler);
        BQLifecycleHandler.register(activity.getApplication());
        BQNotificationManagerHelper.initialize(activity);
        if (activity instanceof AppCompatActivity) {
            BQPaymentBridge.getBridge().setup(activity.getApplication(), (AppCompatActivity) activity);
        }
        IronSourceManager.create(activity);

        // The helpers below refuse to start until the library is marked initialized.
        m_initialized = true;
        DRBackgroundTaskHelper.initialize();
        DRFileSystemNotifyHelper.initialize();
    }

    /**
     * True once initialize has run: the native library is loaded and its Java side is set up.
     */
    public static boolean isInitialized() {
        return m_initialized;
    }
}
