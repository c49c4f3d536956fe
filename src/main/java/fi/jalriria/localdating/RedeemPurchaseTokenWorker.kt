/*
 * Redeems a store purchase token with the backend as background work that waits for a network
 * connection. enqueue packs the SKU, token and request code into the work input, and doWork reads
 * them back and calls redeemPurchaseToken synchronously. On success it stores the returned item,
 * clears the pending SKU and publishes a successful PurchaseResult for that request code. A 400 or
 * 410 reply clears the pending SKU and reports through onRedeemFailed, the Result comes from
 * DatingService.resultForStatus, and any thrown error makes the work retry.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.logrocket.core.SDK
import com.logrocket.core.CustomEventBuilder
import billing.PurchaseResult
import app.ui.logEvent
import androidx.work.Constraints
import androidx.work.WorkManager

class RedeemPurchaseTokenWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        /**
         * The default request code of -1 matches the fallback doWork uses when reading it;
         * loading_work_tag is also added by the other workers here, so they can be observed as one
         * group.
         */
        fun buildRequest(skuId: String, purchaseToken: String, requestCode: Int = -1) = OneTimeWorkRequest
            .Builder(RedeemPurchaseTokenWorker::class.java)
            .addTag("redeem-purchase-token")
            .addTag("loading_work_tag")
            .setInputData(Data.Builder()
                .putString("sku_id", skuId)
                .putString("purchase_token", purchaseToken)
                .putInt("request_code", requestCode)
                .build()
            )
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            )
            .build()

        fun enqueue(skuId: String, purchaseToken: String, requestCode: Int) {
            AppLog.logDebug("redeem-purchase-token", "enqueuing a redeem purchase token work")
            val workManager = WorkManager.getInstance()
            workManager.enqueue(
                buildRequest(skuId, purchaseToken, requestCode)
            )
        }
    }

    override fun doWork(): Result {

        return try {
            AppLog.logDebug("redeem-purchase-token", "redeeming purchase token")

            val application = applicationContext as MainApplication
            // The !! makes a missing input throw, which the catch turns into a retry rather than a
            // failure.
            val skuId = inputData.getString("sku_id")!!

            val service = application.datingService
            val purchaseToken = inputData.getString("purchase_token")!!
            val response = service.redeemPurchaseToken(skuId, purchaseToken).execute()
            val requestCode = inputData.getInt("request_code", -1)

            if (response.isSuccessful) {
                // Only SKUs in oneTimePremiumSkus log the two analytics events; other SKUs are
                // redeemed without them.
                if (application.oneTimePremiumSkus.contains(skuId)) {
                    applicationContext.logEvent("redeemed_subscription")
                    applicationContext.logEvent("redeemed_one_time_subscription")
                }

                application.itemStore.insertItems(listOf(response.body()!!.toItem()))
                application.clearPendingSku(skuId)

                application.purchaseEvents.publish(PurchaseResult(requestCode, true))
                
                val event = CustomEventBuilder("PurchaseComplete")
                
                event.put("productSku", skuId)
                SDK.track(event)
            } else if (response.code() == 410 || response.code() == 400) {
                application.clearPendingSku(skuId)
                application.onRedeemFailed(skuId, requestCode)
            }

            DatingService.resultForStatus(response.code())

        } catch (e: Throwable) {
            AppLog.recordException(e)
            AppLog.logError("login", "Error", e)
            // A thrown error, including a null body on a successful reply, publishes no
            // PurchaseResult for this run.
            Result.retry()
        }
    }
}
