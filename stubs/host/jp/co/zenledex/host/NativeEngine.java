/*
 * Stand-in for the game's native (C++) engine, which receives every native (Java) and external
 * (Kotlin) callback of the library: Robolectric shadows, named in robolectric.properties, that
 * print each callback with its arguments (the background task's also with the thread it arrives on)
 * and keep it in calls, where a test can read it.
 */
package jp.co.zenledex.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.zenledex.bisque.lib.BQPaymentBridge;
import jp.co.zenledex.bisque.lib.Notification.BQNotificationManagerHelper;
import jp.co.zenledex.bisque.lib.PlayIntegrityManager;
import jp.co.zenledex.bisque.lib.gluecocos.DRBackgroundTaskHelper;
import jp.co.zenledex.bisque.lib.gluecocos.DRFileSystemNotifyHelper;
import jp.co.zenledex.ironsource.IronSourceManager;

/**
 * Each shadow method here replaces the library method of the same name, so under Robolectric the
 * library's own body never runs and nothing reaches native code. receive names each entry after
 * stack frame 2, which is the shadow method that called it (frame 0 is getStackTrace and frame 1
 * is receive), so it must be called directly from a shadow method. calls keeps growing until a
 * test clears it; LibraryTestBase clears it after start-up, before each test.
 */
public class NativeEngine {
    /** Each callback as "nativeCallbackFuncForX(arg, ...)", in arrival order, from any thread. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Records the calling shadow method, named as the native callback it receives.
     */
    static void receive(Object... args) {
        String name = Thread.currentThread().getStackTrace()[2].getMethodName();
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String text = call.append(')').toString();
        System.out.println("native " + text);
        calls.add(text);
    }

    @Implements(BQPaymentBridge.class)
    public static class PaymentBridge {
        @Implementation
        protected void nativeCallbackFuncForLoadProduct(String productIdentifier, boolean isValid, String currencyCode,
                float price, String priceString, String displayPrice, String title, String description) {
            receive(productIdentifier, isValid, currencyCode, price, priceString, displayPrice, title, description);
        }

        @Implementation
        protected void nativeCallbackFuncForDidFinishLoadingProductList() {
            receive();
        }

        @Implementation
        protected void nativeCallbackFuncForDidFailLoadingProductList(int errorCode, String errorMessage) {
            receive(errorCode, errorMessage);
        }

        @Implementation
        protected void nativeCallbackFuncForDidFinishPurchaseProduct(long requestIdentifier, String productIdentifier,
                String purchaseData, String signature) {
            receive(requestIdentifier, productIdentifier, purchaseData, signature);
        }

        @Implementation
        protected void nativeCallbackFuncForDidDeferredPurchaseProduct(long requestIdentifier, String productIdentifier,
                int errorCode, String errorMessage) {
            receive(requestIdentifier, productIdentifier, errorCode, errorMessage);
        }

        @Implementation
        protected void nativeCallbackFuncForDidFailPurchaseProduct(long requestIdentifier, String productIdentifier,
                int errorCode, String errorMessage) {
            receive(requestIdentifier, productIdentifier, errorCode, errorMessage);
        }

        @Implementation
        protected void nativeCallbackFuncForDidFinishConsumePurchase(long requestIdentifier, String productIdentifier,
                String purchaseData, String signature) {
            receive(requestIdentifier, productIdentifier, purchaseData, signature);
        }

        @Implementation
        protected void nativeCallbackFuncForDidFailConsumePurchase(long requestIdentifier, int errorCode, String errorMessage) {
            receive(requestIdentifier, errorCode, errorMessage);
        }

        @Implementation
        protected void nativeCallbackFuncForLoadPurchase(String productIdentifier, String purchaseData, String signature) {
            receive(productIdentifier, purchaseData, signature);
        }

        @Implementation
        protected void nativeCallbackFuncForDidFinishLoadingPurchaseList() {
            receive();
        }

        @Implementation
        protected void nativeCallbackFuncForDidFailLoadingPurchaseList(int errorCode, String errorMessage) {
            receive(errorCode, errorMessage);
        }
    }

    @Implements(BQNotificationManagerHelper.class)
    public static class NotificationManagerHelper {
        @Implementation
        protected static void nativeCallbackFuncForReceiveRemoteNotification(String message) {
            receive(message);
        }
    }

    @Implements(PlayIntegrityManager.class)
    public static class Integrity {
        @Implementation
        protected static void sendPlayIntegrity() {
            receive(PlayIntegrityManager.getResponseToken());
        }
    }

    @Implements(DRBackgroundTaskHelper.class)
    public static class BackgroundTask {
        @Implementation
        protected static void nativeCallbackFuncForTask(String uuid) {
            receive(uuid, Thread.currentThread().getName());
        }

        @Implementation
        protected static void nativeCallbackFuncForFinish(String uuid) {
            receive(uuid, Thread.currentThread().getName());
        }
    }

    @Implements(DRFileSystemNotifyHelper.class)
    public static class FileSystemNotify {
        @Implementation
        protected static void nativeCallbackFuncForReceiveNotify(String type, String path) {
            receive(type, path);
        }
    }

    @Implements(IronSourceManager.class)
    public static class IronSource {
        @Implementation
        protected static void onInitialized() {
            receive();
        }

        @Implementation
        protected static void onDidReceiveReward() {
            receive();
        }

        @Implementation
        protected static void onRewardedVideoHasChangedAvailability(boolean available) {
            receive(available);
        }

        @Implementation
        protected static void onRewardedVideoDidClose() {
            receive();
        }

        @Implementation
        protected static void onRewardedVideoDidOpen() {
            receive();
        }

        @Implementation
        protected static void onRewardedVideoDidFailToShow(long err) {
            receive(err);
        }
    }
}
