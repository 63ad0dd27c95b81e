/*
 * Reports whether the device's package manager declares one fixed system feature, and logs the
 * result under the "GooglePlayGame" tag.
 */
package jp.co.zenledex.bisque.lib;

import android.content.pm.PackageManager;
import android.util.Log;

public class GooglePlayGames {

    //for GooglePlayGame
    public static boolean checkPackageManagerGooglePlayGames(){
        PackageManager pm = HandlerJava.getInstance().getActivity().getPackageManager();
        boolean isPlayGame = pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
        Log.d("GooglePlayGame", ":" + isPlayGame);
        return isPlayGame;
    }
}
