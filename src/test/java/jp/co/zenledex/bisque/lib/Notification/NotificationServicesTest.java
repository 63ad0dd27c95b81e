package jp.co.zenledex.bisque.lib.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PersistableBundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Constructor;

import jp.co.zenledex.host.HostActivity;
import jp.co.zenledex.host.LibraryTestBase;

public class NotificationServicesTest extends LibraryTestBase {
    private static final String EXTRA = "jp.co.zenledex.bisque.lib.Notification.LOCAL_NOTIFICATION_";
    private static final String TYPE = "application/vnd.jp.co.zenledex.bisque.lib.Notification.";

    private JobScheduler jobScheduler() {
        return (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static BQNotificationManagerHelper.RegistParams params(String type, String color, String key, String title) {
        return BQNotificationManagerHelper.createRegistParams(TYPE + type, android.R.drawable.star_on, color, key,
                title, "Stamina is full", 7, HostActivity.class.getName(), null);
    }

    /** Runs the pending job as JobScheduler does (JobParameters has only hidden constructors). */
    private void runJob(int jobId) throws Exception {
        JobInfo job = shadowOf(jobScheduler()).getPendingJob(jobId);
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> candidate : JobParameters.class.getDeclaredConstructors()) {
            if (candidate.getParameterCount() > constructor.getParameterCount()) {
                constructor = candidate;
            }
        }
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            args[i] = type == int.class ? (Object) jobId : type == boolean.class ? (Object) false
                    : type == PersistableBundle.class ? job.getExtras() : null;
        }
        constructor.setAccessible(true);
        BQNotificationJobService service = Robolectric.buildService(BQNotificationJobService.class).create().get();
        assertTrue(service.onStartJob((JobParameters) constructor.newInstance(args)));
        while (!shadowOf(service).getIsJobFinished()) {
            Thread.sleep(10);
        }
    }

    /** Fires the next alarm, once, into the service as its worker thread would. */
    private void runAlarm() {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        alarmManager.cancel(alarm.operation);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(BQNotificationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void aPushMessageIsPostedInTheBackgroundAndForwardedToNative() throws Exception {
        controller.pause().stop();
        Robolectric.buildService(BQFcmListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Stamina is full").build());
        assertEquals("nativeCallbackFuncForReceiveRemoteNotification(Stamina is full)",
                awaitCall("nativeCallbackFuncForReceiveRemoteNotification"));

        runJob((TYPE + "remote-notification-key").hashCode());
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Bisque", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(HostActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Stamina is full", tap.getStringExtra(EXTRA + "MESSAGE"));
    }

    @Test
    public void theJobServiceShowsAKeyedNotificationAfterItsDelayAndCancels() throws Exception {
        BQNotificationManagerHelper.RegistParams params = params("local-notification-key-stamina", "#FF8800", "stamina", "Bisque");
        params.channelId = "game";
        BQNotificationJobService.schedule(activity, params, 5000, 0);
        JobInfo job = shadowOf(jobScheduler()).getPendingJob(params.type.hashCode());
        assertEquals(5000, job.getMinLatencyMillis());
        assertEquals(35000, job.getMaxExecutionDelayMillis());

        controller.pause().stop();
        runJob(params.type.hashCode());
        Notification posted = shadowOf(notifications()).getNotification("stamina", 7);
        assertEquals(Color.parseColor("#FF8800"), posted.color);
        assertEquals("game", posted.getChannelId());
        assertEquals(-1, shadowOf(posted.contentIntent).getRequestCode());
        assertEquals("stamina", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra(EXTRA + "KEY"));

        BQNotificationJobService.cancel(activity, params.type);
        assertNull(shadowOf(jobScheduler()).getPendingJob(params.type.hashCode()));
    }

    @Test
    public void theIntentServiceShowsANotificationWhenItsAlarmFiresAndCancels() {
        BQNotificationIntentService.schedule(activity, params("event", null, null, "Bisque"), 123456789L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(123456789L, alarms.peekNextScheduledAlarm().triggerAtTime);

        controller.pause().stop();
        runAlarm();
        Notification posted = shadowOf(notifications()).getNotification(7);
        assertEquals("Stamina is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, shadowOf(posted.contentIntent).getRequestCode());
        assertEquals(Notification.COLOR_DEFAULT, posted.color);

        BQNotificationIntentService.schedule(activity, params("event", null, null, "Bisque"), 0);
        BQNotificationIntentService.cancel(activity, TYPE + "event");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void neitherServicePostsWhileTheAppIsVisibleOrWithoutATitle() throws Exception {
        BQNotificationJobService.schedule(activity, params("visible", null, null, "Bisque"), 0, 0);
        runJob((TYPE + "visible").hashCode());
        BQNotificationIntentService.schedule(activity, params("visible", null, null, "Bisque"), 0);
        runAlarm();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        controller.pause().stop();
        BQNotificationJobService.schedule(activity, params("untitled", null, null, null), 0, 0);
        runJob((TYPE + "untitled").hashCode());
        BQNotificationIntentService.schedule(activity, params("untitled", null, null, null), 0);
        runAlarm();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
