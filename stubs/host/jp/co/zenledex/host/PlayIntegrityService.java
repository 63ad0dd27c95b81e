/*
 * Stand-in for Play Integrity's service (the Play Store app and the servers behind it), a licensing
 * service that is not here: a Robolectric shadow of IntegrityManagerFactory, named in
 * robolectric.properties, whose standard manager always refuses the licence. Each token is computed
 * from its request: Base64 of a JSON object with the app's package name, the cloud project number,
 * the request hash and an app licensing verdict of UNLICENSED. A dialog is only printed and kept in
 * dialogs, where a test can read it, and is answered as cancelled.
 */
package jp.co.zenledex.host;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken;
import com.google.android.play.core.integrity.model.IntegrityDialogResponseCode;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(IntegrityManagerFactory.class)
public class PlayIntegrityService {
    /** The type code of each dialog shown, in order. */
    public static final List<Integer> dialogs = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static StandardIntegrityManager createStandard(Context context) {
        String packageName = context.getPackageName();
        return prepareRequest -> Tasks.forResult(tokenRequest -> {
            String payload;
            try {
                payload = new JSONObject().put("packageName", packageName)
                        .put("cloudProjectNumber", prepareRequest.b())
                        .put("requestHash", tokenRequest.requestHash())
                        .put("appLicensingVerdict", "UNLICENSED").toString();
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
            String token = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            return Tasks.forResult(new StandardIntegrityToken() {
                @Override
                public String token() {
                    return token;
                }

                @Override
                public Task<Integer> showDialog(Activity activity, int typeCode) {
                    System.out.println("Play Integrity dialog " + typeCode);
                    dialogs.add(typeCode);
                    return Tasks.forResult(IntegrityDialogResponseCode.DIALOG_CANCELLED);
                }
            });
        });
    }
}
