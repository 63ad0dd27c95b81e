/*
 * Watches file system paths and tells the native side when an entry is created or deleted. Each
 * watched path gets its own FileObserver, kept in a static map keyed by path; setPath adds to the
 * map, and unsetPath and finalization remove from it. initialize creates that map, so it must
 * succeed before setPath or unsetPath. finalization stops every observer and drops the singleton.
 */
package jp.co.zenledex.bisque.lib.gluecocos;

import android.os.FileObserver;

import java.util.HashMap;

import jp.co.zenledex.bisque.lib.BQJNIHelper;

public class DRFileSystemNotifyHelper {
    private static DRFileSystemNotifyHelper mInstance; // シングルトン実装。private版。
    /**
     * Static, so it outlives an instance; an initialize after finalization replaces it with a new
     * empty map.
     */
    private static HashMap<String, DRFileSystemNotify> mInstMap;

    // フラグ変数
    private boolean mInitialized = false;

    // 外部からの生成を禁止する為、コンストラクタをプライベートで宣言
    private DRFileSystemNotifyHelper() {
    }

    public static DRFileSystemNotifyHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DRFileSystemNotifyHelper();
        }
        return mInstance;
    }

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

        mInstMap = new HashMap<String, DRFileSystemNotify>();

        mInitialized = true;

        return true;
    }

    public static void finalization() {
        if (mInstance != null)
        {
            for (DRFileSystemNotify inst : mInstMap.values()) {
                inst.stopWatching();
            }
            mInstMap.clear();
            mInstance = null;
        }
    }

    public static boolean setPath(String path) {
        // A path already being watched is not watched again: setPath returns false and the
        // existing observer stays.
        if (mInstMap.containsKey(path))
        {
            return false;
        }
        return getInstance().setPathInternal(path);
    }

    private boolean setPathInternal(String path) {
        DRFileSystemNotify inst = new DRFileSystemNotify(path);
        // Watching starts before the observer is stored. The map keeps a reference to the observer
        // so it can be stopped later.
        inst.startWatching();
        mInstMap.put(path, inst);
        return true;
    }

    public static void unsetPath(String path) {
        // A path that is not in the map is ignored.
        DRFileSystemNotify inst = mInstMap.remove(path);
        if (inst != null)
        {
            inst.stopWatching();
        }
    }

    private static native void nativeCallbackFuncForReceiveNotify(String type, String path);

    private static class DRFileSystemNotify extends FileObserver {
        private static final String NOTIFY_UPDATE = "NOTIFY_UPDATE";
        private String monitoredPath;

        public DRFileSystemNotify(String path) {
            super(path);
            monitoredPath = path;
        }

        public DRFileSystemNotify(String path, int mask) {
            super(path, mask);
            monitoredPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Runs on FileObserver's own thread. Flag bits outside ALL_EVENTS (a directory entry
            // carries one) are masked off. The watched path is reported, not the changed entry.
            event &= FileObserver.ALL_EVENTS;
            // Only plain create and delete are reported; modify, move and all other events are
            // ignored. For example, CREATE with the directory bit set reduces to CREATE after
            // masking and is reported.
            if ((event == FileObserver.CREATE) || (event == FileObserver.DELETE)) {
                // TODO: 変化した通知にpathも通知する
                nativeCallbackFuncForReceiveNotify(NOTIFY_UPDATE, monitoredPath);
            }
        }
    }
}
