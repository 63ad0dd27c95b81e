/*
 * Toggles the keep-screen-on flag of the shared activity's window on the UI thread. Passing true
 * clears the flag so the device may sleep; passing false adds it so the screen stays on.
 */
package jp.co.zenledex.bisque.lib;

import android.app.Activity;
import android.view.WindowManager;

public class BQSleepSetting {
    public static void setDeviceSleep(final boolean set) {
        final Activity activity = HandlerJava.getInstance().getActivity();
        HandlerJava.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (set) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }
}
