/*
 * Wraps the Play Billing client in one shared instance that reports every outcome through four
 * LiveData streams, one per kind of request. startDataSourceConnections must run before any other
 * call that touches the client, because it is the only place billingClient is assigned and the
 * lateinit property throws until then. Failed setups and dropped connections schedule reconnects
 * on the main looper, with a delay that doubles up to fifteen minutes and resets on success.
 * Purchase flow results go to purchaseProductLiveData, consume results to purchaseFinishLiveData,
 * product queries to productsLiveData and owned purchases to purchasesLiveData. Failures are
 * posted as BQBillingData.Failure, carrying either the billing response code or -999 or -998 for
 * conditions detected here.
 */
package jp.co.zenledex.bisque.lib.payment

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Built only through getInstance, so one connection and one set of LiveData streams are shared by
 * all callers.
 */
class BQBillingRepository private constructor(
    private val application: Application,
    private val coroutineScope: CoroutineScope
) : PurchasesUpdatedListener,
    BillingClientStateListener {

    lateinit var billingClient: BillingClient

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Delay before the next reconnect attempt. Successive failures give 1s, 2s, 4s and so on up to
     * 512s, then 1024s is capped to 900s.
     */
    private var reconnectMilliseconds = 1000L

    /**
     * Each stream is created on first access, and all writes use postValue, so results posted from
     * billing or coroutine threads reach observers on the main thread.
     */
    val productsLiveData: MutableLiveData<BQBillingData> by lazy { MutableLiveData<BQBillingData>() }
    val purchaseProductLiveData: MutableLiveData<BQBillingData> by lazy { MutableLiveData<BQBillingData>() }
    val purchaseFinishLiveData: MutableLiveData<BQBillingData> by lazy { MutableLiveData<BQBillingData>() }
    val purchasesLiveData: MutableLiveData<BQBillingData> by lazy { MutableLiveData<BQBillingData>() }

    companion object {
        private const val LOG_TAG = "BQBillingRepository"

        @Volatile
        private var INSTANCE: BQBillingRepository? = null

        /**
         * Double-checked locking on the volatile INSTANCE. Once an instance exists, the
         * application and scope passed to later calls are ignored.
         */
        fun getInstance(application: Application, coroutineScope: CoroutineScope): BQBillingRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BQBillingRepository(application, coroutineScope).also { INSTANCE = it }
            }
        }
    }

    private val isInitialized get() = this::billingClient.isInitialized

    private val isReady get() = this.isInitialized && billingClient.isReady

    /**
     * True only when the client has been built and reports itself connected.
     */
    val isAvailable get() = this.isInitialized && this.isReady

    /**
     * Builds a new client on every call and registers this object as the listener, so purchase
     * updates arrive in onPurchasesUpdated. Pending purchases are enabled for one-time products.
     */
    fun startDataSourceConnections() {
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // A freshly built client is not yet connected, so this starts the connection. The result
        // comes back in onBillingSetupFinished.
        if (!billingClient.isReady) billingClient.startConnection(this)
    }

    fun endDataSourceConnections() {
        if (billingClient.isReady) billingClient.endConnection()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {

            BillingResponseCode.OK -> {
                // 復帰後、再接続までの時間をリセットします。
                reconnectMilliseconds = 1000L
            }

            else -> {
                // Any setup failure, not only a disconnect, enters the backoff loop.
                retryBillingServiceConnectionWithExponentialBackoff()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    /**
     * 指数バックオフで再接続を試みます（最大15分間隔）。
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        // The retry runs on the main looper and reads billingClient when it fires, so it uses
        // whichever client is assigned at that time.
        handler.postDelayed(
            {
                billingClient.startConnection(this)
            },
            reconnectMilliseconds
        )
        // The delay is doubled only after posting, so this attempt waits the old value and only
        // the next attempt gets the longer delay.
        reconnectMilliseconds = min(reconnectMilliseconds * 2, 15L * 60L * 1000L)
    }

    /**
     * Receives the outcome of a launched purchase flow. Every branch posts exactly one value to
     * purchaseProductLiveData.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {

            BillingResponseCode.OK -> {
                // An OK result without a list is reported with the local code -999.
                if (purchases == null) {
                    val billingError = BQBillingError(-999, "purchases is null.")
                    purchaseProductLiveData.postValue(BQBillingData.Failure(billingError))
                    return
                }

                // If any purchase in the list is not yet PURCHASED, the whole list is rejected
                // with -998 and nothing is forwarded.
                if (isPending(purchases)) {
                    val billingError = BQBillingError(-998, "purchases is pending.")
                    purchaseProductLiveData.postValue(BQBillingData.Failure(billingError))
                    return
                }

                // 成功時、購入処理に進みます。
                purchaseProductLiveData.postValue(BQBillingData.PurchaseProduct(purchases))
            }

            // This case and the three after it all post the library's response code and debug
            // message unchanged, so observers tell them apart by the code.
            BillingResponseCode.USER_CANCELED -> {
                val billingError = BQBillingError(billingResult.responseCode, billingResult.debugMessage)
                purchaseProductLiveData.postValue(BQBillingData.Failure(billingError))
            }

            BillingResponseCode.DEVELOPER_ERROR -> {
                val billingError = BQBillingError(billingResult.responseCode, billingResult.debugMessage)
                purchaseProductLiveData.postValue(BQBillingData.Failure(billingError))
            }

            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val billingError = BQBillingError(billingResult.responseCode, billingResult.debugMessage)
                purchaseProductLiveData.postValue(BQBillingData.Failure(billingError))
            }

            else -> {
                val billingError = BQBillingError(billingResult.responseCode, billingResult.debugMessage)
                purchaseProductLiveData.postValue(BQBillingData.Failure(billingError))
            }
        }
    }

    /**
     * Returns true as soon as one purchase is in any state other than PURCHASED. For example,
     * [PURCHASED, PENDING] gives true, and an empty list gives false.
     */
    private fun isPending(purchases: List<Purchase>): Boolean {
        purchases.forEach {
            if (it.purchaseState != Purchase.PurchaseState.PURCHASED) return true
        }
        return false
    }

    /**
     * Every id is queried as an in-app (INAPP) product.
     */
    fun queryProductDetailsAsync(productIdList: List<String>) {
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        productIdList.forEach { productId ->
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            when (billingResult.responseCode) {

                BillingResponseCode.OK -> {
                    // An OK result that matched no products is turned into a failure with -999,
                    // the same code used for other local conditions.
                    if (productDetailsList.isNotEmpty()) {
                        productsLiveData.postValue(BQBillingData.Products(productDetailsList))
                    } else {
                        // 商品はありません
                        val billingError = BQBillingError(-999, "productDetailsList is empty.")
                        productsLiveData.postValue(BQBillingData.Failure(billingError))
                    }
                }

                else -> {
                    val billingError = BQBillingError(billingResult.responseCode, billingResult.debugMessage)
                    productsLiveData.postValue(BQBillingData.Failure(billingError))
                }
            }

        }
    }

    /**
     * Returns the launched Job. The actual flow is handed to launchBillingFlowBlock with this
     * repository and the activity.
     */
    fun launchBillingFlow(activity: Activity, productId: String) = coroutineScope.launch {
        launchBillingFlowBlock(productId, repository = this@BQBillingRepository, activity = activity)
    }

    /**
     * Consumes the owned in-app purchase whose token matches, but only if that purchase is fully
     * PURCHASED.
     */
    fun handleConsumablePurchasesAsync(purchaseToken: String) = coroutineScope.launch {
        var targetPurchase: Purchase? = null

        val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        val queryPurchases = billingClient.queryPurchasesAsync(queryPurchasesParams)
        if (queryPurchases.billingResult.responseCode == BillingResponseCode.OK) {
            // If more than one purchase matches, the last one in the list is kept.
            queryPurchases.purchasesList.forEach { purchase ->
                if (purchase.purchaseToken == purchaseToken && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    targetPurchase = purchase
                }
            }
        }

        // Reached when the query failed, when no purchase has the token, or when the matching
        // purchase is still pending.
        if (targetPurchase == null) {
            val billingError = BQBillingError(-999, "Purchase $purchaseToken is not found.")
            purchaseFinishLiveData.postValue(BQBillingData.Failure(billingError))

        } else {
            // The !! is needed because targetPurchase is a var captured by the lambda above, so
            // the compiler cannot smart-cast it.
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(targetPurchase!!.purchaseToken).build()
            val consumeResponseListener = ConsumeResponseListener { billingResult, outToken ->
                when (billingResult.responseCode) {

                    BillingResponseCode.OK -> {
                        purchaseFinishLiveData.postValue(BQBillingData.PurchaseFinish(outToken))
                    }

                    else -> {
                        val billingError = BQBillingError(billingResult.responseCode, billingResult.debugMessage)
                        purchaseFinishLiveData.postValue(BQBillingData.Failure(billingError))
                    }
                }
            }

            // The result arrives in the listener above, which posts the consumed token or the
            // error.
            billingClient.consumeAsync(consumeParams, consumeResponseListener)
        }
    }

    /**
     * Posts only purchases that are fully PURCHASED. A failed query also posts an empty list,
     * which looks the same as having no purchases.
     */
    fun queryPurchasesAsync() = coroutineScope.launch {
        val list = mutableListOf<Purchase>()

        val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        val queryPurchases = billingClient.queryPurchasesAsync(queryPurchasesParams)
        if (queryPurchases.billingResult.responseCode == BillingResponseCode.OK) {
            queryPurchases.purchasesList.forEach { purchase ->
                when (purchase.purchaseState) {

                    Purchase.PurchaseState.PURCHASED -> {
                        list.add(purchase)
                    }

                    // Purchases in an unspecified or pending state are left out of the posted
                    // list.
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        // 何もしない
                    }

                    Purchase.PurchaseState.PENDING -> {
                        // 何もしない
                    }
                }
            }
        }

        purchasesLiveData.postValue(BQBillingData.Purchases(list))
    }

}
