/*
 * Opens outside screens from the shared activity. execUrlScheme posts an ACTION_VIEW intent for a
 * URL to the UI thread. execOpenApplicationDetailsSettings opens this app's page in system
 * settings directly on the calling thread.
 */
package jp.co.zenledex.bisque.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class BQUrlScheme {
    public static void execUrlScheme(final String url) {
        final HandlerJava h = HandlerJava.getInstance();
        final Activity activity = h.getActivity();
        h.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                // Any failure to start the activity, such as no app handling the URI, is caught
                // and dropped, so the caller gets no signal either way.
                try{
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(i);
                } catch (Exception e) {

                }
            }
        });
    }

    public static void execOpenApplicationDetailsSettings() {
        final HandlerJava h = HandlerJava.getInstance();
        final Activity activity = h.getActivity();
        String packageName = activity.getPackageName();
        Uri uri = Uri.fromParts("package", packageName, null);
        try{
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(uri);
            activity.startActivity(i);
        } catch (Exception e) {

        }

    }
}
