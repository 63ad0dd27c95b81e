/*
 * Gives the UI a lifecycle-bound front for in-app billing by forwarding each request to a shared
 * BQBillingRepository. Repository connections open when the ViewModel is built and close in
 * onCleared. Results come back through the repository's LiveData objects, which this class exposes
 * as its own fields.
 */
package jp.co.zenledex.bisque.lib.payment

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BQBillingViewModel(application: Application): AndroidViewModel(application) {

  companion object {
    private val LOG_TAG = BQBillingViewModel::class.java.simpleName
  }

  /**
   * Main-thread scope with its own Job, handed to the repository when the instance is fetched.
   */
  private val viewModelScope = CoroutineScope(Job() + Dispatchers.Main)
  private val repository: BQBillingRepository =
    BQBillingRepository.getInstance(application, viewModelScope)

  /**
   * Connections open at construction, so callers need not call startDataSourceConnections first.
   */
  init {
    repository.startDataSourceConnections()
  }

  /**
   * These four fields are the repository's own objects, so observers here see whatever the
   * repository posts.
   */
  val productsLiveData: MutableLiveData<BQBillingData> = repository.productsLiveData
  val purchaseProductLiveData: MutableLiveData<BQBillingData> = repository.purchaseProductLiveData
  val purchaseFinishLiveData: MutableLiveData<BQBillingData> = repository.purchaseFinishLiveData
  val purchasesLiveData: MutableLiveData<BQBillingData> = repository.purchasesLiveData

  override fun onCleared() {
    super.onCleared()
    repository.endDataSourceConnections()
  }

  fun startDataSourceConnections() {
    // GlobalScope launches are not cancelled when the ViewModel is cleared.
    GlobalScope.launch(Dispatchers.Main) {
      repository.startDataSourceConnections()
    }
  }

  fun requestProducts(productIds : List<String>) {
    GlobalScope.launch(Dispatchers.Main) {
      repository.queryProductDetailsAsync(productIds)
    }
  }

  fun requestPurchaseProduct(activity: Activity, productId : String) {
    GlobalScope.launch(Dispatchers.Main) {
      //商品の購入フローを開始する
      repository.launchBillingFlow(activity, productId)
    }
  }

  fun requestPurchaseFinish(purchaseToken : String) {
    GlobalScope.launch(Dispatchers.Main) {
      repository.handleConsumablePurchasesAsync(purchaseToken)
    }
  }

  fun requestPurchases() {
    GlobalScope.launch(Dispatchers.Main) {
      repository.queryPurchasesAsync()
    }
  }
}
