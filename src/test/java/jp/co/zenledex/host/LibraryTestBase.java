package jp.co.zenledex.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the library as the host example does (its activity, under the native engine's stand-in)
 * before each test, and takes the activity down after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
    protected ActivityController<HostActivity> controller;
    protected HostActivity activity;

    @Before
    public void startLibrary() {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        idle();
        NativeEngine.calls.clear();
    }

    @After
    public void stopHost() {
        controller.close();
        FirebaseApp.clearInstancesForTest();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first native callback that starts with prefix, waiting up to 30 s while the main looper
     * runs.
     */
    protected static String awaitCall(String prefix) {
        for (int i = 0; i < 3000; i++) {
            idle();
            synchronized (NativeEngine.calls) {
                for (String call : NativeEngine.calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("no native callback " + prefix + " in " + NativeEngine.calls);
        return null;
    }
}
