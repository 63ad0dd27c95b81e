/*
 * Passes Google Play Billing results to native code. Each request goes out through a
 * BQBillingViewModel, and its answer comes back as LiveData that setup observes and sends on to
 * the matching external callback. setup must run first: until it has created the view model, every
 * request reports a failure straight to its callback. Product details are kept in
 * productIdentifiers in request order, and loaded purchases in purchases keyed by token; consume
 * results depend on that purchase map. Purchase and consume results are tagged with
 * currentRequestIdentifier, which holds only the identifier stored by the latest request.
 */
package jp.co.zenledex.bisque.lib

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.LinkedHashMap
import java.util.Locale
import jp.co.zenledex.bisque.lib.payment.BQBillingData
import jp.co.zenledex.bisque.lib.payment.BQBillingError
import jp.co.zenledex.bisque.lib.payment.BQBillingViewModel

/**
 * instance and getBridge return one shared object, but the constructor is public, so other
 * instances can still be created.
 */
class BQPaymentBridge {

  /**
   * Assigned at the start of setup, even on an emulator. requestPayment reads it only after the
   * view model null check, and the view model is set after this field, so that read never meets an
   * uninitialized lateinit.
   */
  private lateinit var activity: AppCompatActivity

  /**
   * True only when setup reached its end with all four observers registered; it stays false on an
   * emulator or when either activity cast fails.
   */
  private var setuped: Boolean = false
  private var billingViewModel: BQBillingViewModel? = null

  /**
   * Keys are the requested ids in request order. A null value means no details arrived for that
   * id, and it is then reported as invalid.
   */
  private val productIdentifiers: MutableMap<String, ProductDetails?> = LinkedHashMap()
  /**
   * Filled only by responsePurchases and cleared by requestPurchases. A consume result looks up
   * its token here, so a token missing from the latest loaded list reports failure -1.
   */
  private val purchases: MutableMap<String, Purchase> = LinkedHashMap()

  /**
   * Holds one value, so a second purchase or consume request made before the first result arrives
   * overwrites it, and both results carry the newer identifier.
   */
  private var currentRequestIdentifier = 0L

  companion object {

    private const val LOG_TAG = "BQPaymentBridge"

    @Volatile private var INSTANCE: BQPaymentBridge? = null

    val instance: BQPaymentBridge
      get() =  INSTANCE ?: synchronized(this) {
        // Double-checked locking: the volatile read skips the lock once set, and the second check
        // inside synchronized stops two threads from each creating an instance.
        INSTANCE ?: BQPaymentBridge().also { INSTANCE = it }
      }
    @JvmStatic fun getBridge(): BQPaymentBridge = instance

    // Response Data
    const val RESPONSE_CODE = "RESPONSE_CODE"
    const val RESPONSE_GET_PRODUCT_DETAILS_LIST = "DETAILS_LIST"
    const val RESPONSE_BUY_INTENT = "BUY_INTENT"
    const val RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
    const val RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE"
    const val RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST"
    const val RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"
    const val RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"
    const val INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN"

    // Billing Response Code
    const val BILLING_RESPONSE_RESULT_OK = 0
    const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
    const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3
    const val BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4
    const val BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5
    const val BILLING_RESPONSE_RESULT_ERROR = 6
    const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
    const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8
  }

  fun setup(application: Application, activity: AppCompatActivity) {
    this.activity = activity

    // ※Android Emulatorでは課金を無効化
    if (BQAppPlatformManager.isEmulator()) return

    val viewModelStoreOwner = activity as? ViewModelStoreOwner ?: return
    val lifecycleOwner = activity as? LifecycleOwner ?: return

    // The view model is scoped to the activity's store, so it lives across configuration changes
    // and is built with the application context.
    val viewModel =  ViewModelProvider(
      viewModelStoreOwner,
      ViewModelProvider.AndroidViewModelFactory(application)
    )[BQBillingViewModel::class.java]
    // The observers below are bound to the activity lifecycle, so LiveData delivers results on the
    // main thread only while the activity is started, and it removes them when the activity is
    // destroyed.
    this.billingViewModel = viewModel

    // ProductDetailsの取得結果
    viewModel.productsLiveData.observe(lifecycleOwner) {
      responsePaymentDetails(it)
    }
    // 購入ダイアログで購入した場合の結果
    viewModel.purchaseProductLiveData.observe(lifecycleOwner) {
      responsePayment(it)
    }
    // 課金完了リクエストの結果
    viewModel.purchaseFinishLiveData.observe(lifecycleOwner) {
      responseConsumePurchase(it)
    }
    // 保留中の商品を含むPurchaseリストの取得結果
    viewModel.purchasesLiveData.observe(lifecycleOwner) {
      responsePurchases(it)
    }

    setuped = true
  }

  /**
   * 課金が利用可能かチェック
   */
  fun isAvailablePayment(): Boolean {
    // Shows only that setup finished, not that a billing connection is ready.
    return setuped
  }

  /**
   * 商品詳細情報取得
   */
  fun requestPaymentDetails(productIds: Array<String>) {
    val viewModel = billingViewModel
    if (viewModel == null) {
      // The Failure branch of responsePaymentDetails sends ITEM_UNAVAILABLE, so the -999 code and
      // its message do not reach native code.
      responsePaymentDetails(BQBillingData.Failure(BQBillingError(-999, "billingClient is not available.")))
      return
    }
    // Cleared before the empty check, so an empty request also leaves no stale details behind.
    productIdentifiers.clear()

    // An empty id list reports the list as finished at once and sends no request: the store
    // rejects an empty product list.
    if (productIds.isEmpty()) {
      nativeCallbackFuncForDidFinishLoadingProductList()
      return
    }

    for (productId in productIds) {
      // Seeding every id with null means ids the store does not return are still reported, as
      // invalid.
      productIdentifiers[productId] = null
    }
    viewModel.requestProducts(productIds.toList())
  }

  /**
   * 商品詳細の取得結果
   */
  private fun responsePaymentDetails(productsData: BQBillingData) {
    when (productsData) {
      is BQBillingData.Products -> {
        // An empty answer to a non-empty request fails the whole list, and no per-product
        // callbacks are made.
        if (productsData.value.isEmpty()) {
          nativeCallbackFuncForDidFailLoadingProductList(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, RESPONSE_INAPP_ITEM_LIST)
          return
        }

        for (product in productsData.value) {
          productIdentifiers[product.productId] = product
        }

        // Iteration follows request order. For a request ["a","b"] where only b returns, a is
        // reported invalid with currency "UNK" and price 0, and then b is reported with its
        // details.
        productIdentifiers.forEach { (productId, productDetails) ->
          val productValid = (productDetails != null && productDetails.oneTimePurchaseOfferDetails != null)

          var price = 0.0f
          var priceString = ""
          if (productValid) {
            // Micros are divided by one million. For example, 1990000 becomes 1.99 and is
            // formatted as "1.99"; 1200000000 becomes 1200.0 and, with grouping off, is formatted
            // as "1200" instead of "1,200".
            price = (productDetails!!.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1E06).toFloat()
            val formatter: NumberFormat = DecimalFormat.getNumberInstance(Locale.JAPAN)
            formatter.isGroupingUsed = false
            priceString = formatter.format(price)
          }
          nativeCallbackFuncForLoadProduct(
            productId,
            productValid,
            productDetails?.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "UNK",
            price,
            priceString,
            productDetails?.oneTimePurchaseOfferDetails?.formattedPrice ?: "",
            productDetails?.title ?: "",
            productDetails?.description ?: ""
          )
        }
        // Sent once, after every id has had its own load callback.
        nativeCallbackFuncForDidFinishLoadingProductList()
      }
      is BQBillingData.Failure -> {
        nativeCallbackFuncForDidFailLoadingProductList(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, RESPONSE_INAPP_ITEM_LIST)
      }
      else -> {
        // Any other BQBillingData subtype counts as an error.
        nativeCallbackFuncForDidFailLoadingProductList(BILLING_RESPONSE_RESULT_ERROR, RESPONSE_INAPP_ITEM_LIST)
      }
    }
  }

  /**
   * 商品購入処理
   */
  private fun requestPayment(requestIdentifier: Long, productIdentifier: String, productQuantity: Int) {
    // Stored before the null check, so the -999 failure below also carries this identifier.
    currentRequestIdentifier = requestIdentifier

    val viewModel = billingViewModel
    if (viewModel == null) {
      responsePayment(BQBillingData.Failure(BQBillingError(-999, "billingClient is not available.")))
      return
    }
    // The result arrives later through purchaseProductLiveData and responsePayment.
    viewModel.requestPurchaseProduct(activity, productIdentifier)
  }

  /**
   * 商品購入の結果
   */
  private fun responsePayment(purchaseProductData: BQBillingData) {
    when (purchaseProductData) {
      is BQBillingData.PurchaseProduct -> {
        // One success callback per purchase in the result, each with the first product id of that
        // purchase and the same request identifier.
        for (purchase in purchaseProductData.value) {
          nativeCallbackFuncForDidFinishPurchaseProduct(
            currentRequestIdentifier,
            purchase.products.first(),
            purchase.originalJson,
            purchase.signature
          )
        }
      }
      is BQBillingData.Failure -> {
        // Error code -998 goes to the deferred callback and every other code to the fail callback;
        // both pass an empty product id.
        if (purchaseProductData.error.code == -998) {
          nativeCallbackFuncForDidDeferredPurchaseProduct(
            currentRequestIdentifier,
            "",
            purchaseProductData.error.code,
            purchaseProductData.error.description
          )
        } else {
          nativeCallbackFuncForDidFailPurchaseProduct(
            currentRequestIdentifier,
            "",
            purchaseProductData.error.code,
            purchaseProductData.error.description
          )
        }
      }
      else -> {
        nativeCallbackFuncForDidFailPurchaseProduct(
          currentRequestIdentifier,
          "",
          BILLING_RESPONSE_RESULT_ERROR,
          RESPONSE_INAPP_PURCHASE_DATA
        )
      }
    }
  }

  /**
   * 課金完了リクエスト
   */
  private fun consumePurchase(requestIdentifier: Long, token: String) {
    // Stored before the null check, so a -999 failure reports this identifier.
    currentRequestIdentifier = requestIdentifier

    val viewModel = billingViewModel
    if (viewModel == null) {
      responseConsumePurchase(BQBillingData.Failure(BQBillingError(-999, "billingClient is not available.")))
      return
    }
    viewModel.requestPurchaseFinish(token)
  }

  /**
   * 課金完了リクエスト結果
   */
  private fun responseConsumePurchase(purchaseFinishData: BQBillingData) {
    when (purchaseFinishData) {
      is BQBillingData.PurchaseFinish -> {
        // The result value is used as the purchase token key, so it only matches purchases loaded
        // by an earlier requestPurchases.
        val purchase = purchases.get(purchaseFinishData.value)
        if (purchase != null) {
          nativeCallbackFuncForDidFinishConsumePurchase(
            currentRequestIdentifier,
            purchaseFinishData.value,
            purchase.originalJson,
            purchase.signature
          )
        } else {
          nativeCallbackFuncForDidFailConsumePurchase(
            currentRequestIdentifier,
            -1,
            "purchase is null."
          )
        }
      }
      is BQBillingData.Failure -> {
        nativeCallbackFuncForDidFailConsumePurchase(
          currentRequestIdentifier,
          purchaseFinishData.error.code,
          purchaseFinishData.error.description
        )
      }
      else -> {
        nativeCallbackFuncForDidFailConsumePurchase(
          currentRequestIdentifier,
          -1,
          "Can't consume. No token."
        )
      }
    }
  }

  /**
   * 保留中の商品を含むPurchaseリストの不完全取引を取得
   */
  private fun requestPurchases() {
    // Cleared even when the view model is missing, so a failed reload also drops older purchases.
    purchases.clear()

    val viewModel = billingViewModel
    if (viewModel == null) {
      responsePurchases(BQBillingData.Failure(BQBillingError(-999, "billingClient is not available.")))
      return
    }
    viewModel.requestPurchases()
  }

  private fun responsePurchases(purchasesData: BQBillingData) {
    when (purchasesData) {
      is BQBillingData.Purchases -> {
        for (purchase in purchasesData.value) {
          // A later purchase with the same token replaces the earlier entry.
          purchases[purchase.purchaseToken] = purchase
          nativeCallbackFuncForLoadPurchase(
            purchase.products.first(),
            purchase.purchaseToken,
            purchase.signature
          )
        }
        // Sent after every purchase has been both stored and reported, including when the list is
        // empty.
        nativeCallbackFuncForDidFinishLoadingPurchaseList()
      }
      is BQBillingData.Failure -> {
        nativeCallbackFuncForDidFailLoadingPurchaseList(
          purchasesData.error.code,
          purchasesData.error.description
        )
      }
      else -> {
        nativeCallbackFuncForDidFailLoadingPurchaseList(-1, "Can not call getPurchases()")
      }
    }
  }

  /**
   * native callbacks
   */
  external fun nativeCallbackFuncForLoadProduct(
    productIdentifier: String,
    isValid: Boolean,
    currencyCode: String,
    price: Float,
    priceString: String,
    displayPrice: String,
    title: String,
    description: String)
  /**
   * These external functions are implemented in a native library and are called on the thread that
   * delivers LiveData results.
   */
  external fun nativeCallbackFuncForDidFinishLoadingProductList()
  external fun nativeCallbackFuncForDidFailLoadingProductList(errorCode: Int, errorMessage: String)

  /**
   * Purchase callbacks echo the stored request identifier so native code can match each result to
   * its request.
   */
  external fun nativeCallbackFuncForDidFinishPurchaseProduct(requestIdentifier: Long, productIdentifier: String, purchaseData: String, signature: String)
  external fun nativeCallbackFuncForDidDeferredPurchaseProduct(requestIdentifier: Long, productIdentifier: String, errorCode: Int, errorMessage: String)
  external fun nativeCallbackFuncForDidFailPurchaseProduct(requestIdentifier: Long, productIdentifier: String, errorCode: Int, errorMessage: String)

  external fun nativeCallbackFuncForDidFinishConsumePurchase(requestIdentifier: Long, productIdentifier: String, purchaseData: String, signature: String)
  external fun nativeCallbackFuncForDidFailConsumePurchase(requestIdentifier: Long, errorCode: Int, errorMessage:String)

  /**
   * purchaseData receives the purchase token here, not the original JSON that the purchase and
   * consume callbacks pass.
   */
  external fun nativeCallbackFuncForLoadPurchase(productIdentifier: String, purchaseData: String, signature: String)
  external fun nativeCallbackFuncForDidFinishLoadingPurchaseList()
  external fun nativeCallbackFuncForDidFailLoadingPurchaseList(errorCode: Int, errorMessage: String)

}
