/*
 * Checks that the library start done in LibraryTestBase has set up each part: the JNI helper, the
 * UI and GL handlers with the host's activity and GL view, the resource map, the payment bridge,
 * the default notification channel, and the foreground tracking.
 */
package jp.co.zenledex.bisque.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import jp.co.zenledex.host.LibraryTestBase;

public class StartTest extends LibraryTestBase {
    @Test
    public void theStartSetsEveryPartGoing() {
        assertTrue(BQJNIHelper.isInitialized());
        assertEquals(activity, HandlerJava.getInstance().getActivity());
        assertTrue(HandlerJava.getInstance().enableRunOnUIThread());
        assertTrue(HandlerJava.getInstance().enableRunOnGLThread());
        assertEquals(activity.glView, HandlerJava.getInstance().getGLSurfaceView());
        assertNotNull(BQResourceMap.getInstance());
        assertTrue(BQPaymentBridge.getBridge().isAvailablePayment());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Notifications", nm.getNotificationChannel("default").getName());

        assertTrue(BQLifecycleHandler.isApplicationInForeground());
        // Pausing and then stopping the activity puts the app in the background.
        controller.pause().stop();
        assertFalse(BQLifecycleHandler.isApplicationInForeground());
        // Brings the activity back to resumed so that the teardown closes it from the usual state.
        controller.start().resume();
    }
}
