package jp.co.zenledex.bisque.lib.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import jp.co.zenledex.bisque.lib.BQAppPlatformManager;

/**
 * Process-wide singleton: getInstance returns null until initialize. It owns the default
 * notification channel and hands remote notification text to native code.
 */
public class BQNotificationManagerHelper {
    private static BQNotificationManagerHelper m_instance;
    private Context m_context = null;

    /**
     * What BQNotificationJobService and BQNotificationIntentService need to post one notification.
     */
    public static class RegistParams {
        public String type;
        public int iconId;
        public String iconColor;
        public String key;
        public String title;
        public String message;
        public int notifyId;
        public String activityName;
        public String channelId;
    }

    /**
     * Creates the default channel from the string resources on API 26 and later; creating it again
     * only updates its name.
     */
    public static void initialize(Context context) {
        m_instance = new BQNotificationManagerHelper();
        m_instance.m_context = context.getApplicationContext();

        if (BQAppPlatformManager.getOsVersionCode() >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    m_instance.getResChannelId(),
                    context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }
    }

    public static BQNotificationManagerHelper getInstance() {
        return m_instance;
    }

    public static RegistParams createRegistParams(String type, int iconId, String iconColor, String key,
            String title, String message, int notifyId, String activityName, String channelId) {
        RegistParams params = new RegistParams();
        params.type = type;
        params.iconId = iconId;
        params.iconColor = iconColor;
        params.key = key;
        params.title = title;
        params.message = message;
        params.notifyId = notifyId;
        params.activityName = activityName;
        params.channelId = channelId;
        return params;
    }

    public void receiveRemoteNotification(String message) {
        nativeCallbackFuncForReceiveRemoteNotification(message);
    }

    /**
     * The default channel's id, used when a notification names none.
     */
    public String getResChannelId() {
        return m_context.getString(R.string.notification_channel_id);
    }

    private static native void nativeCallbackFuncForReceiveRemoteNotification(String message);
}
