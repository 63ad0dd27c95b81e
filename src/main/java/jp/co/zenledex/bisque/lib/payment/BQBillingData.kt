package jp.co.zenledex.bisque.lib.payment

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * What the repository posts on its LiveData: one result per request kind, or a failure.
 */
sealed class BQBillingData {
  data class Products(val value: List<ProductDetails>) : BQBillingData()
  data class PurchaseProduct(val value: List<Purchase>) : BQBillingData()
  data class Purchases(val value: List<Purchase>) : BQBillingData()
  /** The consumed purchase's token. */
  data class PurchaseFinish(val value: String) : BQBillingData()
  data class Failure(val error: BQBillingError) : BQBillingData()
}

/**
 * code is a BillingResponseCode, or one of the repository's own negative codes.
 */
data class BQBillingError(val code: Int, val description: String)
