/*
 * Tests the glue helpers: a background task run through an IntentService, a folder watcher that
 * reports to native code, and toasts placed by an anchor code with a duration code.
 */
package jp.co.zenledex.bisque.lib.gluecocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import jp.co.zenledex.host.LibraryTestBase;
import jp.co.zenledex.host.NativeEngine;

public class GlueJobsTest extends LibraryTestBase {
    @Test
    public void aBackgroundTaskRunsOnAWorkerThreadThenFinishesOnceOnTheMainThread() {
        // Finalizes first so that initialize starts from a finalized state.
        DRBackgroundTaskHelper.finalization();
        assertTrue(DRBackgroundTaskHelper.initialize());
        assertTrue(DRBackgroundTaskHelper.start("task-1"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric only records a started service, so the test builds the service from that
        // intent and delivers the start command itself.
        Robolectric.buildService(DRBackgroundTaskIntentService.class, started).create().startCommand(0, 1);
        // The IntentService handles work on its own HandlerThread, named after the service, whose
        // looper also waits to be idled. Only that looper is run here.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("DRBackgroundTaskIntentService")) {
                shadowOf(looper).idle();
            }
        }
        String task = awaitCall("nativeCallbackFuncForTask");
        // The task callback arrives on the service's worker thread, named
        // IntentService[DRBackgroundTaskIntentService].
        assertEquals("nativeCallbackFuncForTask(task-1, IntentService[DRBackgroundTaskIntentService])", task);
        assertEquals("nativeCallbackFuncForFinish(task-1, " + Looper.getMainLooper().getThread().getName() + ")",
                awaitCall("nativeCallbackFuncForFinish"));
        // A further idle() gives any second finish a chance to be recorded before the check that
        // there is exactly one.
        idle();
        assertEquals(1, NativeEngine.calls.stream().filter(call -> call.startsWith("nativeCallbackFuncForFinish")).count());
    }

    @Test
    public void aWatchedFolderReportsCreatedAndDeletedEntriesUntilUnset() throws Exception {
        File folder = Files.createTempDirectory("watched").toFile();
        assertTrue(DRFileSystemNotifyHelper.setPath(folder.getPath()));
        // A second setPath for a path already watched returns false.
        assertFalse(DRFileSystemNotifyHelper.setPath(folder.getPath()));

        File entry = new File(folder, "save.dat");
        assertTrue(entry.createNewFile());
        // Creating and deleting an entry both report NOTIFY_UPDATE with the folder's path, not the
        // entry's.
        String expected = "nativeCallbackFuncForReceiveNotify(NOTIFY_UPDATE, " + folder.getPath() + ")";
        assertEquals(expected, awaitCall("nativeCallbackFuncForReceiveNotify"));
        NativeEngine.calls.clear();
        assertTrue(entry.delete());
        assertEquals(expected, awaitCall("nativeCallbackFuncForReceiveNotify"));

        DRFileSystemNotifyHelper.unsetPath(folder.getPath());
        NativeEngine.calls.clear();
        assertTrue(new File(folder, "other.dat").createNewFile());
        // The half-second wait gives a watcher that was still running time to report the new
        // entry. An empty list after it shows unsetPath stopped the reports.
        Thread.sleep(500);
        assertTrue(NativeEngine.calls.isEmpty());
    }

    @Test
    public void aToastShowsWithItsAnchorAndDurationAndUnknownCodesFallBack() {
        DRToastManager.showMessage("Saved", 1, Toast.LENGTH_LONG);
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Anchor code 1 places the toast at Gravity.CENTER.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // Anchor 9 and duration 9 are not known codes, so the toast falls back to Gravity.TOP and
        // Toast.LENGTH_SHORT.
        DRToastManager.showMessage("Loading", 9, 9);
        idle();
        assertEquals("Loading", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
