/*
 * Handles Firebase Cloud Messaging messages by reading a text and a channel id from the data
 * payload. For data-only messages it shows a notification through the scheduling services. When
 * the library is initialized it also forwards the text to BQNotificationManagerHelper on the UI
 * thread. A message without the "message" data key takes neither path.
 */
package jp.co.zenledex.bisque.lib.Notification;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.zenledex.bisque.lib.BQAppPlatformManager;
import jp.co.zenledex.bisque.lib.BQJNIHelper;
import jp.co.zenledex.bisque.lib.HandlerJava;

public class BQFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "BQFcmListenerService";

    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_CHANNEL_ID = "android_channel_id";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();

        String message = null;
        String channel_id = null;
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            message = data.get(EXTRA_MESSAGE);
            channel_id = data.get(EXTRA_CHANNEL_ID);
        }

        // A message that carries a notification payload is not posted here; only data-only
        // messages become a local notification. Both kinds still reach receiveRemoteNotification
        // below.
        if (remoteMessage.getNotification() == null && message != null) {
            postNotification(getApplicationContext(), message, channel_id);
        }
        if (message != null) {
            receiveRemoteNotification(message);
        }
    }

    private void postNotification(Context appContext, String message, String channelId) {
        Resources resources = appContext.getResources();
        String packageName = appContext.getPackageName();

        // The icon and app name are looked up by resource name, and getIdentifier returns 0 when a
        // name isn't found.
        int iconId = resources.getIdentifier("notification_icon", "mipmap", packageName);
        int nameId = resources.getIdentifier("app_name", "string", packageName);

        BQNotificationManagerHelper.RegistParams params = BQNotificationManagerHelper.createRegistParams(
                "application/vnd.jp.co.zenledex.bisque.lib.Notification.remote-notification-key",
                iconId,
                null,
                null,
                appContext.getString(nameId),
                message,
                nameId,
                getResources().getString(R.string.notification_startup_activity),
                channelId
        );
        // Before Android O the IntentService path is used with the current time, so its alarm
        // fires at once. On O and later the job service is scheduled with zero values.
        if (isLessThanAndroidO()) {
            BQNotificationIntentService.schedule(appContext, params, System.currentTimeMillis());
        } else {
            BQNotificationJobService.schedule(appContext, params, 0, 0);
        }
    }

    private void receiveRemoteNotification(String message) {
        // Before initialization the message is not forwarded anywhere.
        if (BQJNIHelper.isInitialized()) {
            // Runs on the UI thread. MessageRunnable only carries the text into this overriding
            // run.
            HandlerJava.getInstance().runOnUIThread(new MessageRunnable(message) {
                @Override
                public void run() {
                    BQNotificationManagerHelper.getInstance()
                            .receiveRemoteNotification(mMessage);
                }
            });
        }
    }

    private boolean isLessThanAndroidO(){
        return BQAppPlatformManager.getOsVersionCode() < Build.VERSION_CODES.O;
    }

    private class MessageRunnable implements Runnable {
        public String mMessage;
        public MessageRunnable(String message){
            mMessage = message;
        }
        public void run() {}
    };
}
