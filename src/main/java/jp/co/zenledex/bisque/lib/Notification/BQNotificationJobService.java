/*
 * Schedules a delayed local notification as a JobScheduler job and posts it when the job runs.
 * schedule packs the notification fields into the job's PersistableBundle extras under fixed keys.
 * onStartJob hands the job to a new thread whose AlarmRunnable reads the same keys back in
 * registRemoteNotification, builds the notification and calls jobFinished. The key strings written
 * in schedule must stay identical to the ones read back. Nothing is posted while the application
 * is in the foreground.
 */
package jp.co.zenledex.bisque.lib.Notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import jp.co.zenledex.bisque.lib.BQJNIHelper;
import jp.co.zenledex.bisque.lib.BQLifecycleHandler;
import jp.co.zenledex.bisque.lib.HandlerJava;

public class BQNotificationJobService extends JobService {
    private static final String TAG = "BQNotificationJobService";

    // Timer execution range. [msec]
    private static final long OVERRIDE_DEADLINE = 30000;

    /**
     * Color, key and channel are written only when non-null, so the reader gets null for them
     * otherwise. Type, title and message are written as given and checked on the reading side. The
     * job id is the hash of the type string, so scheduling again with the same type replaces the
     * pending job.
     */
    public static void schedule(final Context context, final BQNotificationManagerHelper.RegistParams params,
            final long delay_msec, final long interval_msec) {
        final PersistableBundle extras = new PersistableBundle();
        extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_TYPE", params.type);
        extras.putInt("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ICON_ID", params.iconId);
        if (null != params.iconColor) {
            extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_COLOR", params.iconColor);
        }
        if (null != params.key) {
            extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_KEY", params.key);
        }
        extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_TITLE", params.title);
        extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_MESSAGE", params.message);
        extras.putInt("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ID", params.notifyId);
        extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ACTIVITY_NAME", params.activityName);
        if (null != params.channelId){
            extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_CHANNEL_ID", params.channelId);
        }

        // A non-positive delay means the job may run as soon as the system allows; for example, a
        // delay_msec of -200 becomes 0.
        final long delay = delay_msec > 0 ? delay_msec : 0;
        // The deadline is a window counted after the delay. With delay_msec 5000 and interval_msec
        // 0, the minimum latency is 5000 and the override deadline is 35000, so the job must run
        // within 30 s of becoming eligible.
        final long deadline = interval_msec > 0 ? interval_msec : OVERRIDE_DEADLINE;

        final ComponentName componentName = new ComponentName(context, BQNotificationJobService.class);

        final JobInfo jobInfo = new JobInfo.Builder(params.type.hashCode(), componentName)
            .setExtras(extras)
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay + deadline)
                .build();

        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Removes the scheduled job whose id is key.hashCode(), and JobScheduler does nothing for an
     * unknown id. key must not be null, since its hash is taken.
     */
    public static void cancel(final Context context, final String key) {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(key.hashCode());
    }


    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob is called on the main thread, so the notification work runs on a new thread.
        // Returning true tells JobScheduler the job keeps running until AlarmRunnable calls
        // jobFinished.
        final Thread t = new Thread(new AlarmRunnable(params));
        t.start();
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
       // Called when system stops this Job.
        jobFinished(params, false);
        // Returning false asks JobScheduler not to reschedule the stopped job.
        return false;
    }

    /**
     * Carries the JobParameters into the worker thread so the job can be finished after the
     * notification is posted or skipped.
     */
    private class AlarmRunnable implements Runnable {
        private static final String TAG = "BQNotificationJobService.AlarmRunnable";
        private JobParameters mParams;

        public AlarmRunnable(JobParameters params) {
            this.mParams = params;
        }

        @Override
        public void run() {
            registRemoteNotification(mParams);
            // Reached after every return of registRemoteNotification, including the skip and
            // invalid-data paths; false means the job is not rescheduled.
            jobFinished(mParams, false);
        }
    }

    private void registRemoteNotification(JobParameters params) {
        // The foreground check comes first, so a job that fires while the app is open is used up
        // without a notification and is not retried.
        if (BQLifecycleHandler.isApplicationInForeground()) {
            Log.v(TAG, "registRemoteNotification() Since this application is in forground, it skips.");
            return;
        }

        final PersistableBundle extras = params.getExtras();

        // local-notification から拡張されたデータを取り出す
        final String type = extras.getString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_TYPE");
        // -1 is the value for a missing int, and the validation below rejects it.
        final int iconId = extras.getInt("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ICON_ID", -1);
        final String color = extras.getString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_COLOR");
        final String key = extras.getString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_KEY");
        final String title = extras.getString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_TITLE");
        final String message = extras.getString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_MESSAGE");
        final int notifyId = extras.getInt("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ID", -1);
        final String activityName = extras.getString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ACTIVITY_NAME");
        String channelId = extras.getString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_CHANNEL_ID");

        // 不正なデータの場合は処理しない
        if (null == type
                || -1 == iconId
                || null == title
                || null == message
                || -1 == notifyId) {
            // Type, title, message, icon id and notification id are required; color, key, channel
            // and activity name may be absent.
            Log.w(TAG, "registRemoteNotification() Invalid Extras.");
            return;
        }

        // Turning null into an empty string lets the channel fallback below test isEmpty without a
        // null check.
        if (null == channelId){
            channelId = "";
        }

        Class activityClazz = null;

        // When the native side is initialized, the running activity's class is used and the stored
        // activity name is ignored. Otherwise the name saved at scheduling time is resolved by
        // reflection.
        if (BQJNIHelper.isInitialized()) {
            activityClazz = HandlerJava.getInstance().getActivity().getClass();
        } else if (activityName != null) {
            try {
                activityClazz = Class.forName(activityName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // A stored name that does not resolve to a class is treated as a fatal state
                // rather than a skip, and this throws on the worker thread.
                throw new IllegalStateException(String.format("Failed get startup activity class. class name=%s",
                        activityName));
            }
        }

        // 不正なデータの場合は処理しない
        if (null == activityClazz) {
            Log.w(TAG, "registRemoteNotification() Could not get Activity.");
            return;
        }
        //If you do not designate any channel ID, designate the resource ID.
        if(channelId.isEmpty() && BQJNIHelper.isInitialized())
        {
            // The resource channel id is fetched through the helper only when the native side is
            // initialized; otherwise the empty channel id goes to the builder.
            final BQNotificationManagerHelper bqNM = BQNotificationManagerHelper.getInstance();
            channelId = bqNM.getResChannelId();
        }

        // Notificationを作成します
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for strings it cannot parse.
        if (null != color && !color.isEmpty()) {
            builder.setColor(Color.parseColor(color));
        }
        // Types with the local-notification-key prefix use request code -1, and all others use 0.
        // Together with the intent type, this decides which PendingIntent is reused.
        final int clickRequestCode = type.startsWith("application/vnd.jp.co.zenledex.bisque.lib.Notification.local-notification-key-") ? -1 : 0;
        // PendingIntent matching compares the intent type but not the extras. So two notifications
        // with the same type and request code share one PendingIntent, and FLAG_UPDATE_CURRENT
        // overwrites its extras with the latest key, message and id.
        builder.setContentIntent(PendingIntent.getActivity(
                this,
                clickRequestCode,
                new Intent(this, activityClazz)
                        .setType(type)                                                                  // タップされた通知の情報を保持するためにタイプを設定している
                        .putExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_KEY", key)          // 遠隔通知に必要なものを追加...
                        .putExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_MESSAGE", message)
                        .putExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ID", notifyId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        final NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // manager.notifyはキーが異なればIDを増やさずとも毎回新規で扱う
        if (null == key) {
            // Without a key, the notification is identified by notifyId alone, so a later one with
            // the same id replaces it. With a key, the pair of key and notifyId is the identity.
            manager.notify(notifyId, builder.build());
        } else {
            manager.notify(key, notifyId, builder.build());
        }
    }
}
