/*
 * Holds one DRToast and a Handler. Toast requests arrive as plain integers, are turned into enum
 * choices, and are shown on the handler's thread.
 */
package jp.co.zenledex.bisque.lib.gluecocos;

import android.app.Activity;
import android.os.Handler;

public class DRToastManager {

    private static DRToastManager m_instance = null;

    private Handler m_handler = null;
    private DRToast m_toast = null;

    public static void initialize(Activity context, Handler handler)
    {
        // Each call replaces the previous instance, including its handler and activity.
        m_instance = new DRToastManager();
        m_instance.m_handler = handler;
        m_instance.m_toast = new DRToast(context);
    }

    public static void showMessage(
            final String messageValue,
            final int anchorPos, final int showTime)
    {
        // Requests made before initialize are dropped without notice.
        if (m_instance== null) {
            return;
        }

        final DRToast.ANCHOR_POS anchorValue = DRToast.ANCHOR_POS.toEnum(anchorPos);
        final DRToast.SHOW_TIME showTimeValue = DRToast.SHOW_TIME.toEnum(showTime);

        m_instance.m_handler.post(new Runnable() {
            @Override
            public void run() {
                // m_instance is read when the runnable runs, so if initialize is called again in
                // between, the newer toast is used.
                m_instance.m_toast.showMessage(messageValue, anchorValue, showTimeValue);
            }
        });
    }
}
