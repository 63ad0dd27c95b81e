/*
 * Receives the finish broadcast from DRBackgroundTaskIntentService and forwards its uuid to
 * DRBackgroundTaskHelper.finish on the main thread.
 */
package jp.co.zenledex.bisque.lib.gluecocos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DRBackgroundTaskReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DRBackgroundTaskIntentService.BROADCAST_BGTASK)) {
            final String uuid = intent.getStringExtra(DRBackgroundTaskIntentService.EXTENDED_UUID);
            final String status = intent.getStringExtra(DRBackgroundTaskIntentService.EXTENDED_STATUS);
            // A missing status, or any status other than STATUS_FINISH, is ignored. The uuid is
            // passed on even when it is null.
            if (status == null) {
                return;
            }
            if(status.equals(DRBackgroundTaskIntentService.STATUS_FINISH)) {
                // 無事に終わったステータス

                // finish background task message(Main Thread) to cocos2dx thread
                DRBackgroundTaskHelper.finish(uuid);
            }
        }
    }
}
