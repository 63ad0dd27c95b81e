/*
 * Bridges background tasks between the native cocos2dx side and Android. start launches
 * DRBackgroundTaskIntentService for a uuid. The service calls task on its worker thread, then
 * broadcasts a finish status that the DRBackgroundTaskReceiver registered here turns into a finish
 * call on the main thread. initialize must succeed for finish to be delivered, since it does the
 * registration. finalization unregisters the receiver and drops the singleton.
 */
package jp.co.zenledex.bisque.lib.gluecocos;

import android.app.Activity;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.zenledex.bisque.lib.BQJNIHelper;
import jp.co.zenledex.bisque.lib.HandlerJava;

public class DRBackgroundTaskHelper {

    private static DRBackgroundTaskHelper mInstance;
    // フラグ変数
    private boolean mInitialized = false;

    private IntentFilter mBackgroundTaskIntentFilter;
    private DRBackgroundTaskReceiver mBackgroundTaskReceiver;

    // 外部からの生成を禁止する為、コンストラクタをプライベートで宣言
    private DRBackgroundTaskHelper() {
    }

    public static DRBackgroundTaskHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DRBackgroundTaskHelper();
        }
        return mInstance;
    }

    /**
     * Returns false and registers nothing until the native helper is initialized, so callers can
     * try again later. After one success, further calls return true at once.
     */
    public static boolean initialize() {
        if (!BQJNIHelper.isInitialized()) {
            return false;
        }

        return getInstance().initInternal();
    }

    private boolean initInternal() {
        if (mInitialized) {
            return true;
        }

        // Initialize Receiver for BackgroundTask
        mBackgroundTaskIntentFilter = new IntentFilter(DRBackgroundTaskIntentService.BROADCAST_BGTASK);
        mBackgroundTaskReceiver = new DRBackgroundTaskReceiver();

        // Registering through LocalBroadcastManager with the current activity's context means only
        // broadcasts sent inside this process reach the receiver.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(
                mBackgroundTaskReceiver,
                mBackgroundTaskIntentFilter
        );

        mInitialized = true;

        return true;
    }

    public static void finalization() {
        if (mInstance != null)
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mInstance.mBackgroundTaskReceiver);
            // A later initialize creates a new instance with mInitialized false and registers a
            // new receiver.
            mInstance = null;
        }
    }

    public static boolean start(String uuid) {
        // IntentServiceを起動することによりバックグラウンド化
        return DRBackgroundTaskIntentService.startAction(getActivity(), uuid);
    }

    private static Activity getActivity() {
        return HandlerJava.getInstance().getActivity();
    }

    // 必ずバックグラウンドスレッドからこのfuncを呼び出さなければならない
    // Java @ BackgroundThread ->(DRBackgroundTaskHelper.task) cocos2dx(C++)
    public static void task(String uuid) {
        // Send run background task message(BackgroundThread) to cocos2dx(C++) thread
        nativeCallbackFuncForTask(uuid);
    }

    // Main Thread ->(DRBackgroundTaskHelper.finish) cocos2dx(C++)
    public static void finish(String uuid) {
        // Send finish background task message to cocos2dx(C++) thread
        nativeCallbackFuncForFinish(uuid);
    }

    private static native void nativeCallbackFuncForTask(String uuid);
    private static native void nativeCallbackFuncForFinish(String uuid);
}
