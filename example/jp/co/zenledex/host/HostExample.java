package jp.co.zenledex.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.zenledex.bisque.lib.BQJNIHelper;
import jp.co.zenledex.bisque.lib.BQPaymentBridge;
import jp.co.zenledex.bisque.lib.HandlerJava;

/**
 * The README's start command: builds the host activity under Robolectric, which starts the
 * library, prints what the start set going, then asks for the catalog as the native side would;
 * the native engine's stand-in prints each callback that arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void start() {
        Robolectric.buildActivity(HostActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("initialized: " + BQJNIHelper.isInitialized());
        System.out.println("UI handler: " + HandlerJava.getInstance().enableRunOnUIThread());
        System.out.println("GL thread: " + HandlerJava.getInstance().enableRunOnGLThread());
        System.out.println("payment available: " + BQPaymentBridge.getBridge().isAvailablePayment());

        BQPaymentBridge.getBridge().requestPaymentDetails(new String[] {"gem100", "gem1200"});
        shadowOf(Looper.getMainLooper()).idle();
    }
}
