package jp.co.zenledex.bisque.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import jp.co.zenledex.host.LibraryTestBase;
import jp.co.zenledex.host.NativeEngine;

public class PlayIntegrityTest extends LibraryTestBase {
    @Test
    public void withoutThePlayStoreTheTokenRequestFailsAndNativeHearsNothing() throws Exception {
        PlayIntegrityManager.integrityTokenRequest("123456789012");
        for (int i = 0; i < 3000 && ShadowLog.getLogsForTag("PlayIntegrityManager").isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("false", ShadowLog.getLogsForTag("PlayIntegrityManager").get(0).msg);
        assertTrue(NativeEngine.calls.isEmpty());
        assertEquals("", PlayIntegrityManager.getResponseToken());
    }

    @Test
    public void requestHashIsTheSha256OfTheTextInLowercaseHex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                PlayIntegrityManager.requestHash("abc"));
    }

    @Test(expected = NumberFormatException.class)
    public void aProjectNumberThatIsNotANumberIsRefusedBeforeAnyRequest() {
        PlayIntegrityManager.integrityTokenRequest("project");
    }
}
