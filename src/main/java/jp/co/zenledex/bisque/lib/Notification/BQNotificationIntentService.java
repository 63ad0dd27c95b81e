/*
 * Shows notifications on systems older than Android O through AlarmManager and an IntentService.
 * schedule packs the notification fields into intent extras and sets an RTC alarm. When the alarm
 * fires, onHandleIntent reads the fields back, picks the activity to open and a channel id, and
 * posts the notification unless the app is in the foreground. cancel removes a pending alarm by
 * rebuilding a matching intent.
 */
package jp.co.zenledex.bisque.lib.Notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import jp.co.zenledex.bisque.lib.BQJNIHelper;
import jp.co.zenledex.bisque.lib.BQLifecycleHandler;
import jp.co.zenledex.bisque.lib.HandlerJava;

public class BQNotificationIntentService extends IntentService {
    private static final String TAG = "BQNotificationIntentService";

    public BQNotificationIntentService(String name) {
        super(name);
    }

    /**
     * The system creates services through a public no-argument constructor, which names the worker
     * thread with TAG.
     */
    public BQNotificationIntentService() {
        super(TAG);
    }

    // OSがAndroid O未満の場合のみ使用される

    // 各パラメータをExtrasにセットして指定された時刻のIntentを作成する
    // 第3引数は通知を送る時刻を表す　UTCの1970年1月1日0時からの経過時間をミリ秒単位で指定する
    public static void schedule(Context context, BQNotificationManagerHelper.RegistParams params, long triggerAtMillis) {
        Bundle extras = new Bundle();
        extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_TYPE", params.type);
        extras.putInt("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ICON_ID", params.iconId);
        if (params.iconColor != null) {
            extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_COLOR", params.iconColor);
        }
        if (params.key != null) {
            extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_KEY", params.key);
        }
        extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_TITLE", params.title);
        extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_MESSAGE", params.message);
        extras.putInt("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ID", params.notifyId);
        extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ACTIVITY_NAME", params.activityName);
        if (params.channelId != null) {
            extras.putString("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_CHANNEL_ID", params.channelId);
        }
        // Android matches PendingIntents by component, type and other filter fields but not by
        // extras, and every schedule uses request code -1. So scheduling again with the same type
        // replaces the earlier alarm and its extras rather than adding a second one.
        Intent intent = new Intent(context, BQNotificationIntentService.class)
                .setType(params.type)
                .putExtras(extras);
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                -1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Android 4.4以降の場合は第3引数の時刻より若干遅れて送信される
        am.set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
    }

    // 当該タイプのpendingintentを取り出してcancelする
    public static void cancel(Context context, String type) {
        // The intent must have the same class and type as the one built in schedule so the lookup
        // finds that PendingIntent; extras play no part in the match.
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                -1,
                new Intent(context, BQNotificationIntentService.class)
                        .setType(type),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (BQLifecycleHandler.isApplicationInForeground()) {
            // アプリ起動中の場合は通知しない
            return;
        }

        String type = intent.getType();
        // Missing integer extras read as -1, which the check below treats as absent.
        int iconId = intent.getIntExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ICON_ID", -1);
        String iconColor = intent.getStringExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_COLOR");
        String key = intent.getStringExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_KEY");
        String title = intent.getStringExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_TITLE");
        String message = intent.getStringExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_MESSAGE");
        int notifyId = intent.getIntExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ID", -1);
        String activityName = intent.getStringExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ACTIVITY_NAME");
        String channelId = intent.getStringExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_CHANNEL_ID");

        if (type == null || iconId == -1 || title == null || message == null || notifyId == -1) {
            // 引数が不足している場合は何もしない
            return;
        }
        // The empty string marks a missing channel so the helper's channel id can be filled in
        // below when the library is initialized. Otherwise the builder gets an empty channel id.
        if (channelId == null) {
            // 未指定の場合空文字としておく
            channelId = "";
        }

        Class<?> cls = null;
        if (BQJNIHelper.isInitialized()) {
            // ライブラリ初期化済みの場合は動的に取得する
            // ライブラリ未初期化の場合のみ下記でActivityを取得する
            cls = HandlerJava.getInstance().getActivity().getClass();
        } else {
            // When the library is uninitialized and no activity name was stored, cls stays null
            // and the notification is skipped. An unknown class name throws IllegalStateException
            // instead.
            if (activityName != null) {
                try {
                    cls = Class.forName(activityName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    throw new IllegalStateException(String.format("Failed get startup activity class. class name=%s", activityName));
                }
            }
        }
        if (cls == null) {
            return;
        }

        if (channelId.isEmpty() && BQJNIHelper.isInitialized()) {
            // 未指定の場合はヘルパーからChannel IDを取得する
            channelId = BQNotificationManagerHelper.getInstance().getResChannelId();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        // カラー設定がnull,emptyのときはsetColorを呼び出さない
        if (iconColor != null) {
            if (!iconColor.isEmpty()) {
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException for text it can't parse.
                builder.setColor(Color.parseColor(iconColor));
            }
        }

        // ローカル通知のタイプの場合はリクエストコードに-1を使用する
        int requestCode = 0;
        // Remote notifications from BQFcmListenerService use the remote-notification-key type, so
        // they get 0. Content intents with the same activity class, type and request code share
        // one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its key, message and id extras
        // with the latest ones.
        if (type.startsWith("application/vnd.jp.co.zenledex.bisque.lib.Notification.local-notification-key-")) {
            requestCode = -1;
        }
        builder.setContentIntent(PendingIntent.getActivity(
                this,
                requestCode,
                new Intent(this, cls)
                        .setType(type)
                        .putExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_KEY", key)
                        .putExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_MESSAGE", message)
                        .putExtra("jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_ID", notifyId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system identifies a notification by tag and id together, so a later notify with the
        // same pair replaces the one shown instead of adding another.
        if (key == null) {
            // key値がnullの場合はnotifyId単独で通知を行います
            nm.notify(notifyId, builder.build());
        } else {
            // key値が設定されている場合、tagとしてkeyを含めて通知を行います
            nm.notify(key, notifyId, builder.build());
        }
    }
}
