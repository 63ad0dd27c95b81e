/*
 * On any broadcast it receives, ends the app's own process, but only once BQJNIHelper reports it
 * is initialized; before that the broadcast is ignored.
 */
package jp.co.zenledex.bisque.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BQJNIHelper.isInitialized()) {
            return;
        }
        Process.killProcess(Process.myPid());
    }
}
