/*
 * Stand-in for Google Play's billing service (the store), which is not here: a BillingClient that
 * the host example and the tests put in place of the real one. It sells the products of its
 * catalog, keeps the purchases owned, and leaves every purchase unpaid unless a test's own call to
 * setPayment says otherwise.
 */
package jp.co.zenledex.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.*;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A BillingClient answered in memory: it sells products added through addProduct, keeps purchases
 * until they are consumed, and ends each flow as the last setPayment call said. Unlike Google
 * Play, it shows no purchase screen. It signs each purchase with an RSA key made for this
 * instance, so the signatures do not verify against an app's Play licence key.
 */
public class PlayStore extends BillingClient {
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private final KeyPair signingKey;
    private int connectionState = ConnectionState.DISCONNECTED;
    private int payment = Purchase.PurchaseState.UNSPECIFIED_STATE;

    public PlayStore(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
        try {
            signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addProduct(String productId, String title, long priceAmountMicros, String currencyCode,
            String formattedPrice) throws ReflectiveOperationException, JSONException {
        JSONObject offer = new JSONObject().put("priceAmountMicros", priceAmountMicros)
                .put("priceCurrencyCode", currencyCode).put("formattedPrice", formattedPrice);
        JSONObject json = new JSONObject().put("productId", productId).put("type", ProductType.INAPP)
                .put("title", title).put("name", title).put("description", title)
                .put("oneTimePurchaseOfferDetails", offer);
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        catalog.put(productId, constructor.newInstance(json.toString()));
    }

    /**
     * How the next purchase flows end: Purchase.PurchaseState.PURCHASED or PENDING; any other
     * state (the default) leaves them unpaid, cancelled by the user.
     */
    public void setPayment(int purchaseState) {
        payment = purchaseState;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTED;
        // The setup result comes at once, within this call, whereas the real client reports it
        // later, after binding to the Play service.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    @Override
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        // A requested product's fields hold its id; ids missing from the catalog are left out of
        // the answer, as the store does.
        for (Object value : listedFieldValues(params)) {
            if (catalog.containsKey(value)) {
                found.add(catalog.get(value));
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = null;
        for (Object value : listedFieldValues(params)) {
            if (value instanceof ProductDetails) {
                product = (ProductDetails) value;
            }
        }
        if (product == null || !catalog.containsKey(product.getProductId())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        }
        final String productId = product.getProductId();
        final int purchaseState = payment;
        // The flow is on screen now; its end reaches the purchase listener afterwards.
        mainHandler.post(() -> {
            if (purchaseState != Purchase.PurchaseState.PURCHASED && purchaseState != Purchase.PurchaseState.PENDING) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                return;
            }
            Purchase purchase = sell(productId, purchaseState);
            owned.put(purchase.getPurchaseToken(), purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        });
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        if (owned.remove(token) == null) {
            listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned."), token);
        } else {
            listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token);
        }
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The product type in params is ignored here, so owned purchases of every type come back,
        // unlike the real client, which lists only the requested type.
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(owned.values()));
    }

    /**
     * A purchase of one product, signed by the store (SHA1withRSA over its JSON, as Play signs).
     */
    private Purchase sell(String productId, int purchaseState) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    // In the purchase JSON, 4 is pending and 0 purchased.
                    .put("purchaseState", purchaseState == Purchase.PurchaseState.PENDING ? 4 : 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .toString();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /**
     * The billing library's parameter classes expose their contents only under obfuscated names,
     * so the store reads their fields: those of each element of the parameters' lists.
     */
    private static List<Object> listedFieldValues(Object params) {
        List<Object> values = new ArrayList<>();
        for (Object list : fieldValues(params)) {
            if (list instanceof List) {
                for (Object element : (List<?>) list) {
                    values.addAll(fieldValues(element));
                }
            }
        }
        return values;
    }

    private static List<Object> fieldValues(Object object) {
        List<Object> values = new ArrayList<>();
        for (Field field : object.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                values.add(field.get(object));
            } catch (IllegalAccessException | RuntimeException e) {
                // A static or inaccessible field holds none of the request's contents.
            }
        }
        return values;
    }

    /**
     * These members throw in this stub, unlike the real client, which answers them with a
     * BillingResult or through their listeners.
     */
    @Override
    public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
}
