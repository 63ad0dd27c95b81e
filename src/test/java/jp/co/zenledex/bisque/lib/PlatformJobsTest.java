/*
 * Tests the library's small platform jobs against the activity that LibraryTestBase starts:
 * opening a URL or this app's settings page, keeping the screen on, detecting Google Play Games,
 * ending the process when the locale changes, the typed resource map, and running work on the UI
 * and GL threads. Robolectric's main looper only runs when idle() is called. Some checks therefore
 * idle before they assert, and the tests on posted work use the gap between posting and idling to
 * show that the work is posted and not run at once.
 */
package jp.co.zenledex.bisque.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.zenledex.host.LibraryTestBase;

public class PlatformJobsTest extends LibraryTestBase {
    @Test
    public void urlSchemeOpensTheUrlInAnotherApp() {
        BQUrlScheme.execUrlScheme("https://example.com/news");
        // The intent is started only once the main looper runs.
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
    }

    @Test
    public void settingsPageOfThisAppOpens() {
        // No idle is needed here, because this intent is recorded during the call itself.
        BQUrlScheme.execOpenApplicationDetailsSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void deviceSleepKeepsTheScreenOnOrLetsItSleep() {
        // Passing false keeps the screen on, and true lets the device sleep. Each change reaches
        // the window only after the main looper runs.
        BQSleepSetting.setDeviceSleep(false);
        idle();
        assertTrue(keepsScreenOn());
        BQSleepSetting.setDeviceSleep(true);
        idle();
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        // Tests only the keep-screen-on bit of the window's flags, so other flags do not affect
        // the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void googlePlayGamesIsToldByItsSystemFeature() {
        // Robolectric reports no system feature until one is set, so detection is false first and
        // true after the HPE_EXPERIENCE feature is added.
        assertFalse(GooglePlayGames.checkPackageManagerGooglePlayGames());
        shadowOf(activity.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertTrue(GooglePlayGames.checkPackageManagerGooglePlayGames());
    }

    @Test
    public void localeChangeEndsTheStartedProcess() {
        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        // ShadowProcess records the kill of this process's pid without ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void resourceMapKeepsEachKeyUnderItsFirstType() {
        BQResourceMap map = BQResourceMap.getInstance();
        map.setValueAsString(BQResourceMap.KeyEnum.app_name, "Bisque");
        // The first set for each key fixes that key's type: app_name holds a String, app_name_id
        // an int and notification_sender_id a float.
        map.setValueAsInt(BQResourceMap.KeyEnum.app_name_id, 7);
        map.setValueAsFloat(BQResourceMap.KeyEnum.notification_sender_id, 1.5f);
        assertEquals("Bisque", map.getValueAsString(BQResourceMap.KeyEnum.app_name));
        assertEquals(7, map.getValueAsInt(BQResourceMap.KeyEnum.app_name_id));
        assertEquals(1.5f, map.getValueAsFloat(BQResourceMap.KeyEnum.notification_sender_id), 0f);

        // A set under another type is ignored; one under the same type overwrites.
        map.setValueAsInt(BQResourceMap.KeyEnum.app_name, 3);
        map.setValueAsFloat(BQResourceMap.KeyEnum.app_name_id, 2f);
        map.setValueAsString(BQResourceMap.KeyEnum.notification_sender_id, "x");
        map.setValueAsString(BQResourceMap.KeyEnum.app_name, "Bisque 2");
        // The int set of 3 under app_name was ignored, so reading app_name as an int gives the
        // default 0, not 3.
        assertEquals(0, map.getValueAsInt(BQResourceMap.KeyEnum.app_name));
        assertEquals(0f, map.getValueAsFloat(BQResourceMap.KeyEnum.app_name_id), 0f);
        assertNull(map.getValueAsString(BQResourceMap.KeyEnum.notification_sender_id));
        assertEquals("Bisque 2", map.getValueAsString(BQResourceMap.KeyEnum.app_name));
        assertEquals(7, map.getValueAsInt(BQResourceMap.KeyEnum.app_name_id));
    }

    @Test
    public void workRunsOnTheUiThreadAndIsWaitedForAndOnTheGlThreadInOrder() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        HandlerJava.getInstance().runOnUIThread(() -> ran.set(true));
        // Work is posted even when runOnUIThread is called from the main thread, so it has not run
        // before idle().
        assertFalse(ran.get());
        idle();
        assertTrue(ran.get());

        AtomicBoolean waited = new AtomicBoolean();
        Thread worker = new Thread(() -> waited.set(HandlerJava.getInstance().invokeAndWaitOnUIThread(() -> {}, 10000)));
        worker.start();
        // The worker blocks until its work runs on the main thread, but that looper only runs when
        // this thread idles it. The loop therefore alternates idle() and a 10 ms join until the
        // worker ends.
        while (worker.isAlive()) {
            idle();
            worker.join(10);
        }
        assertTrue(waited.get());

        List<String> glRuns = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch bothRan = new CountDownLatch(2);
        for (String name : new String[] {"first", "second"}) {
            HandlerJava.getInstance().runOnGLThread(() -> {
                glRuns.add(name + " on " + Thread.currentThread().getName());
                bothRan.countDown();
            });
        }
        // The GL work runs on GLView's own "GLThread" and not on the main looper, so the test
        // waits on the latch instead of idling. The list then shows the two tasks in the order
        // they were posted.
        assertTrue(bothRan.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first on GLThread", "second on GLThread"), glRuns);
    }

    @Test
    public void waitingOnTheUiThreadItselfTimesOutAndRunsTheWorkLater() {
        AtomicBoolean ran = new AtomicBoolean();
        // Called on the UI thread itself, the posted work cannot run while the call waits, so it
        // times out after 50 and returns false. The work is still queued and runs at the next
        // idle().
        assertFalse(HandlerJava.getInstance().invokeAndWaitOnUIThread(() -> ran.set(true), 50));
        assertFalse(ran.get());
        idle();
        assertTrue(ran.get());
    }
}
