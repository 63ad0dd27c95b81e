/*
 * Runs a background task for a uuid off the main thread and reports completion. startAction queues
 * an intent carrying the uuid. onHandleIntent runs on the IntentService worker thread, calls
 * DRBackgroundTaskHelper.task, then sends a local broadcast with the uuid and STATUS_FINISH, which
 * DRBackgroundTaskReceiver picks up.
 */
package jp.co.zenledex.bisque.lib.gluecocos;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * <p>
 * This app have three Thread.
 * 1.Main Thread
 * 2.Background Thread
 * 3.cocos2dx Thread
 */
public class DRBackgroundTaskIntentService extends IntentService {
    public static final String ACTION_BGTASK = "jp.co.zenledex.bisque.lib.gluecocos.drbackgroundtask.action.BGTASK";
    public static final String BROADCAST_BGTASK = "jp.co.zenledex.bisque.lib.gluecocos.drbackgroundtask.broadcast.BGTASK";
    public static final String EXTENDED_UUID = "jp.co.zenledex.bisque.lib.gluecocos.drbackgroundtask.extra.UUID";
    public static final String EXTENDED_STATUS = "jp.co.zenledex.bisque.lib.gluecocos.drbackgroundtask.extra.STATUS";
    public static final String STATUS_FINISH = "jp.co.zenledex.bisque.lib.gluecocos.drbackgroundtask.status.FINISH";

    /**
     * 公開Method。このserviceを起動します。
     */
    public static boolean startAction(Context context, String uuid) {
        Intent intent = new Intent(context, DRBackgroundTaskIntentService.class);
        intent.setAction(ACTION_BGTASK);
        intent.putExtra(EXTENDED_UUID, uuid);
        context.startService(intent);
        // Returns true in every case, because the start is only requested here and its outcome is
        // not checked.
        return true;
    }

    public DRBackgroundTaskIntentService() {
        super("DRBackgroundTaskIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles queued intents one at a time in arrival order and stops itself
        // once the queue is empty, so tasks for several uuids run one after another.
        if (intent != null) {
            final String action = intent.getAction();
            final String uuid = intent.getStringExtra(EXTENDED_UUID);

            // Intents with any other action are dropped without a broadcast.
            if (ACTION_BGTASK.equals(action)) {
                handleActionBGTask(uuid);
            }
        }
    }

    private void handleActionBGTask(String uuid) {
        // Send run background task message(BackgroundThread) to cocos2dx(C++) thread
        DRBackgroundTaskHelper.task(uuid);

        // 処理返しの処理を送信
        Intent broadcastIntent = new Intent(BROADCAST_BGTASK);
        // The broadcast is sent only after task returns, so finish for a uuid always follows that
        // uuid's task call.
        broadcastIntent.putExtra(EXTENDED_UUID, uuid);
        broadcastIntent.putExtra(EXTENDED_STATUS, STATUS_FINISH);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
