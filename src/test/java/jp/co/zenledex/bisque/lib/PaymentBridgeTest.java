/*
 * Tests the payment bridge end to end against the host's store, with the library already started
 * by LibraryTestBase. Each test starts a request, either through the public requestPaymentDetails
 * or by reflection on the private methods, and then waits in awaitCall for the native callback
 * that NativeEngine records. Most tests set the store's payment state through activity.store
 * before a purchase, and the purchase-list test relies on an earlier paid purchase. Each
 * expectation compares the recorded callback text, so the argument order and formatting of each
 * callback matter.
 */
package jp.co.zenledex.bisque.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Arrays;

import jp.co.zenledex.host.LibraryTestBase;
import jp.co.zenledex.host.NativeEngine;

public class PaymentBridgeTest extends LibraryTestBase {
    /** Native code reaches the private request methods through JNI; reflection stands for it. */
    private static void callPrivate(BQPaymentBridge bridge, String name, Object... args) throws Exception {
        // Every declared method with this name is invoked with the same arguments. Method.invoke
        // unboxes them, so a Long reaches a long parameter and an Integer reaches an int one.
        for (Method method : BQPaymentBridge.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // The request methods are private, so invoke would throw IllegalAccessException
                // without this.
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
    }

    private static void call(String name, Object... args) throws Exception {
        callPrivate(BQPaymentBridge.getBridge(), name, args);
    }

    private String buyPaid(long requestId) throws Exception {
        activity.store.setPayment(Purchase.PurchaseState.PURCHASED);
        call("requestPayment", requestId, "gem100", 1);
        // The prefix carries the request id so that a finish callback left over from an earlier
        // purchase in the same test is not matched.
        String bought = awaitCall("nativeCallbackFuncForDidFinishPurchaseProduct(" + requestId);
        // The text is split into at most three parts, so the third part is the purchase JSON
        // followed by ", signature)". For "…(2, gem100, {…}, sig)" that gives "{…}, sig)", and the
        // substring cut after the last '}' keeps only the JSON.
        String json = bought.split(", ", 3)[2];
        return new JSONObject(json.substring(0, json.lastIndexOf('}') + 1)).getString("purchaseToken");
    }

    @Test
    public void productDetailsArriveWithPricesAndUnknownIdsInvalid() {
        BQPaymentBridge.getBridge().requestPaymentDetails(new String[] {"gem100", "nothing", "gem1200"});
        awaitCall("nativeCallbackFuncForDidFinishLoadingProductList");
        // Unknown ids still get a LoadProduct callback with isValid false, UNK and empty strings.
        // The callbacks follow the order of the request, and the finish callback comes last.
        assertEquals(Arrays.asList(
                "nativeCallbackFuncForLoadProduct(gem100, true, JPY, 120.0, 120, ¥120, 100 Gems, 100 Gems)",
                "nativeCallbackFuncForLoadProduct(nothing, false, UNK, 0.0, , , , )",
                "nativeCallbackFuncForLoadProduct(gem1200, true, JPY, 1200.0, 1200, ¥1,200, 1200 Gems, 1200 Gems)",
                "nativeCallbackFuncForDidFinishLoadingProductList()"), NativeEngine.calls);
    }

    @Test
    public void anEmptyProductRequestFinishesAtOnceAndAsksTheStoreNothing() {
        BQPaymentBridge.getBridge().requestPaymentDetails(new String[0]);
        idle();
        assertEquals(Arrays.asList("nativeCallbackFuncForDidFinishLoadingProductList()"), NativeEngine.calls);
    }

    @Test
    public void anUnpaidPurchaseFailsAndAPaidOneFinishes() throws Exception {
        // The store's payment state is not set before this request, and the bridge reports failure
        // code 1 with an empty product identifier.
        call("requestPayment", 1L, "gem100", 1);
        assertEquals("nativeCallbackFuncForDidFailPurchaseProduct(1, , 1, User canceled.)",
                awaitCall("nativeCallbackFuncForDidFailPurchaseProduct"));

        buyPaid(2L);
        // The calls are not cleared after request 1, which only failed, so the first finish
        // callback recorded belongs to request 2.
        assertTrue(awaitCall("nativeCallbackFuncForDidFinishPurchaseProduct").startsWith(
                "nativeCallbackFuncForDidFinishPurchaseProduct(2, gem100, {"));
    }

    @Test
    public void aPendingOrUnknownPurchaseIsNotFinished() throws Exception {
        activity.store.setPayment(Purchase.PurchaseState.PENDING);
        call("requestPayment", 3L, "gem100", 1);
        assertEquals("nativeCallbackFuncForDidDeferredPurchaseProduct(3, , -998, purchases is pending.)",
                awaitCall("nativeCallbackFuncForDidDeferredPurchaseProduct"));

        // The store is still in the pending state here, but the unknown product id fails with -999
        // instead of being deferred.
        call("requestPayment", 4L, "gem9999", 1);
        assertEquals("nativeCallbackFuncForDidFailPurchaseProduct(4, , -999, Product gem9999 is not found.)",
                awaitCall("nativeCallbackFuncForDidFailPurchaseProduct"));
    }

    @Test
    public void ownedPurchasesLoadAndAreConsumed() throws Exception {
        String token = buyPaid(5L);
        activity.store.setPayment(Purchase.PurchaseState.PENDING);
        call("requestPayment", 6L, "gem100", 1);
        awaitCall("nativeCallbackFuncForDidDeferredPurchaseProduct(6");
        NativeEngine.calls.clear();

        // Only the paid purchase is listed; the pending one is left out.
        call("requestPurchases");
        awaitCall("nativeCallbackFuncForDidFinishLoadingPurchaseList");
        // The two calls are one LoadPurchase for request 5 and the finish callback, so the pending
        // purchase from request 6 is not listed.
        assertEquals(2, NativeEngine.calls.size());
        assertTrue(NativeEngine.calls.get(0).startsWith("nativeCallbackFuncForLoadPurchase(gem100, " + token + ", "));

        call("consumePurchase", 7L, token);
        assertTrue(awaitCall("nativeCallbackFuncForDidFinishConsumePurchase").startsWith(
                "nativeCallbackFuncForDidFinishConsumePurchase(7, " + token + ", {"));
        NativeEngine.calls.clear();
        // After the consume, the same request yields only the finish callback.
        call("requestPurchases");
        awaitCall("nativeCallbackFuncForDidFinishLoadingPurchaseList");
        assertEquals(Arrays.asList("nativeCallbackFuncForDidFinishLoadingPurchaseList()"), NativeEngine.calls);
    }

    @Test
    public void consumingAPurchaseNotLoadedOrNotOwnedFails() throws Exception {
        String token = buyPaid(8L);
        // The token is valid, but the purchase list was never loaded in this test, which gives -1
        // and "purchase is null" instead of "not found".
        call("consumePurchase", 9L, token);
        assertEquals("nativeCallbackFuncForDidFailConsumePurchase(9, -1, purchase is null.)",
                awaitCall("nativeCallbackFuncForDidFailConsumePurchase"));

        NativeEngine.calls.clear();
        call("consumePurchase", 10L, "no-such-token");
        assertEquals("nativeCallbackFuncForDidFailConsumePurchase(10, -999, Purchase no-such-token is not found.)",
                awaitCall("nativeCallbackFuncForDidFailConsumePurchase"));
    }

    @Test
    public void everyRequestBeforeSetupFailsWithoutTheStore() throws Exception {
        // A bridge built directly is never set up, so each request fails without reaching the
        // store.
        BQPaymentBridge bridge = new BQPaymentBridge();
        bridge.requestPaymentDetails(new String[] {"gem100"});
        callPrivate(bridge, "requestPayment", 11L, "gem100", 1);
        callPrivate(bridge, "consumePurchase", 12L, "token");
        callPrivate(bridge, "requestPurchases");
        // No idle() runs before this assertion, so all four failures are expected to be recorded
        // during the calls themselves.
        assertEquals(Arrays.asList(
                "nativeCallbackFuncForDidFailLoadingProductList(4, INAPP_PURCHASE_ITEM_LIST)",
                "nativeCallbackFuncForDidFailPurchaseProduct(11, , -999, billingClient is not available.)",
                "nativeCallbackFuncForDidFailConsumePurchase(12, -999, billingClient is not available.)",
                "nativeCallbackFuncForDidFailLoadingPurchaseList(-999, billingClient is not available.)"),
                NativeEngine.calls);
    }
}
