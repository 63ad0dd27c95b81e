/*
 * Tests the Play Integrity path: a token request for a cloud project number whose token reaches
 * native code through sendPlayIntegrity, the request hash, and which license verdicts open the
 * dialog.
 */
package jp.co.zenledex.bisque.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.zenledex.host.LibraryTestBase;
import jp.co.zenledex.host.PlayIntegrityService;

public class PlayIntegrityTest extends LibraryTestBase {
    @Test
    public void theTokenReachesNativeAndTheDialogOpensOnlyForUnlicensedOrUnevaluated() throws Exception {
        PlayIntegrityManager.integrityTokenRequest("480115213127");
        String call = awaitCall("sendPlayIntegrity");
        String token = PlayIntegrityManager.getResponseToken();
        assertEquals("sendPlayIntegrity(" + token + ")", call);
        // The token is Base64 JSON. It carries the project number parsed from the string argument
        // and a requestHash of 64 lowercase hex digits.
        JSONObject payload = new JSONObject(new String(Base64.decode(token, Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals(480115213127L, payload.getLong("cloudProjectNumber"));
        assertTrue(payload.getString("requestHash").matches("[0-9a-f]{64}"));

        PlayIntegrityService.dialogs.clear();
        PlayIntegrityManager.onPlayIntegrityDialog("UNLICENSED");
        PlayIntegrityManager.onPlayIntegrityDialog("UNEVALUATED");
        PlayIntegrityManager.onPlayIntegrityDialog("LICENSED");
        // Only UNLICENSED and UNEVALUATED open a dialog, each recorded as 1, and LICENSED adds
        // nothing.
        assertEquals(Arrays.asList(1, 1), PlayIntegrityService.dialogs);
    }

    @Test
    public void requestHashIsTheSha256OfTheTextInLowercaseHex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                PlayIntegrityManager.requestHash("abc"));
    }

    @Test(expected = NumberFormatException.class)
    public void aProjectNumberThatIsNotANumberIsRefusedBeforeAnyRequest() {
        // The string is parsed as a number before any request, so "project" throws
        // NumberFormatException.
        PlayIntegrityManager.integrityTokenRequest("project");
    }
}
