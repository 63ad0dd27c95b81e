package jp.co.zenledex.bisque.lib.payment

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails

/**
 * Looks the product up and opens the store's purchase flow for it. Only a failure to get that far
 * is posted here; the purchase itself comes back through the repository's onPurchasesUpdated.
 */
suspend fun launchBillingFlowBlock(productId: String, repository: BQBillingRepository, activity: Activity) {
  val product = QueryProductDetailsParams.Product.newBuilder()
    .setProductId(productId)
    .setProductType(BillingClient.ProductType.INAPP)
    .build()
  val queryParams = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
  val productDetailsResult = repository.billingClient.queryProductDetails(queryParams)
  val productDetails = productDetailsResult.productDetailsList?.firstOrNull { it.productId == productId }
  if (productDetails == null) {
    val billingError = BQBillingError(-999, "Product $productId is not found.")
    repository.purchaseProductLiveData.postValue(BQBillingData.Failure(billingError))
    return
  }

  val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
    .setProductDetails(productDetails)
    .build()
  val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productDetailsParams)).build()
  val billingResult = repository.billingClient.launchBillingFlow(activity, flowParams)
  if (billingResult.responseCode != BillingResponseCode.OK) {
    val billingError = BQBillingError(billingResult.responseCode, billingResult.debugMessage)
    repository.purchaseProductLiveData.postValue(BQBillingData.Failure(billingError))
  }
}
