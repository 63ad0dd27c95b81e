/*
 * Requests a Play Integrity standard token and hands the result to native code.
 * integrityTokenRequest prepares a token provider for a cloud project number and asks it for a
 * token bound to a SHA-256 request hash. On success it stores the token and response in static
 * fields, then calls the native sendPlayIntegrity. getResponseToken reads the stored token and
 * onPlayIntegrityDialog uses the stored response, so both depend on an earlier successful request.
 */
package jp.co.zenledex.bisque.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.model.IntegrityDialogTypeCode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class PlayIntegrityManager {

    /**
     * Stays empty until a token request succeeds; each later success overwrites it.
     */
    private static String m_token = "";
    private static StandardIntegrityManager.StandardIntegrityToken m_response;

    public static void integrityTokenRequest(String projectNum) {
        final HandlerJava handler = HandlerJava.getInstance();
        final Activity activity = handler.getActivity();
        final Context context = activity.getApplicationContext();
        StandardIntegrityManager integrityManager = IntegrityManagerFactory.createStandard(context);


        // Long.parseLong throws NumberFormatException for a project number that isn't a decimal
        // integer, before any request starts.
        StandardIntegrityManager.PrepareIntegrityTokenRequest request = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(Long.parseLong(projectNum)).build();
        Task<StandardIntegrityManager.StandardIntegrityTokenProvider> prepareTask = integrityManager.prepareIntegrityToken(request);
        prepareTask.addOnSuccessListener(integrityTokenProvider -> {
            // linear task chain
            Log.d("PlayIntegrityManager", integrityTokenProvider.toString());
            Random rand = new Random();
            String nonce = requestHash(rand.toString());

            Task<StandardIntegrityManager.StandardIntegrityToken> tokenResponse = integrityTokenProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(nonce).build());
            // The token is stored before sendPlayIntegrity runs, so getResponseToken already
            // returns it during that call. A failure at either step is only logged, leaving the
            // earlier token and response in place.
            tokenResponse.addOnSuccessListener(response -> {
                        m_token = response.token();
                        m_response = response;
                        sendPlayIntegrity();
                    })
                    .addOnFailureListener(exception -> {
                        Log.d("TokenResponse", "false");
                    });
        }).addOnFailureListener(exception -> {
                    Log.d("PlayIntegrityManager", "false");
                });
    }

    /**
     * Returns the SHA-256 digest of the string's bytes in the platform default charset as 64
     * lowercase hex characters, two per byte. For example, a byte of 10 formats as "0a" and a byte
     * of -1 as "ff". Returns null only if the runtime has no SHA-256 implementation.
     */
    public static String requestHash(String requestHash) {
        try {
            // .make the byte array from the string
            byte[] ba = requestHash.getBytes();
            // .specify the algorithm implementation to use
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // .hash the array using the sha256 algorithm
            byte[] ba2 = sha256.digest(ba);
            // .make a new string builder
            StringBuilder sb = new StringBuilder();
            // .for each 'byte' in this array of 'bytes'
            for (byte b : ba2) {
                // .format each 'byte' as a 2 digit lowercase hex representation
                sb.append(String.format("%02x", b));
            }
            // .and then return as a string
            return sb.toString();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return null;
        }
    }

    public static String getResponseToken() {
        return m_token;
    }

    public static void onPlayIntegrityDialog(String key) {
        final HandlerJava handler = HandlerJava.getInstance();
        final Activity activity = handler.getActivity();

        // Only the keys "UNLICENSED" and "UNEVALUATED" show the licensing dialog; any other key
        // does nothing, and a null key throws NullPointerException.
        if (key.equals("UNLICENSED") || key.equals("UNEVALUATED")) {
            m_response.showDialog(activity, IntegrityDialogTypeCode.GET_LICENSED);
        }
    }

    public static native void sendPlayIntegrity();

}
