/*
 * Registers a subscription purchase token with the backend as network-constrained background work,
 * throttled so the same token is not queued again within 30 seconds. buildRequest stamps the
 * token's time in preferences and returns null while throttled, in which case enqueue schedules
 * nothing. doWork calls registerSubscriptionToken; on success it stores every returned item,
 * publishes a successful PurchaseResult and, on 201, queues LoadOffersWorker. Any unsuccessful
 * reply reloads billing and starts subscribeWithFallback again for the same request code.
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

class RegisterSubscriptionTokenWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        fun enqueue(application: MainApplication, skuId: String, purchaseToken: String, requestCode: Int) {
            AppLog.logDebug("register-subscription", "enqueuing a register subscription token work")
            val workManager = WorkManager.getInstance()
            buildRequest(application, skuId, purchaseToken, requestCode)?.let { workManager.enqueue(it) }
        }

        fun buildRequest(application: MainApplication, skuId: String, purchaseToken: String, requestCode: Int = -1): OneTimeWorkRequest? {
            val preferences = application.preferences
            // The purchase token itself is the preferences key, and a token never seen reads 0, so
            // it always passes. Example: stamped at 1,000,000 ms and checked at 1,020,000 gives
            // 20,000, which is below 30,000, so null is returned.
            if (System.currentTimeMillis() - preferences.getLong(purchaseToken, 0) < 30000) {
                AppLog.logDebug("register-subscription", "Have recently checked")
                return null
            }

            // The stamp is written when the request is built, before it is enqueued or run, so
            // even a failed run blocks a new request for the same token for 30 seconds.
            preferences.edit().putLong(purchaseToken, System.currentTimeMillis()).apply()

            return OneTimeWorkRequest
                .Builder(RegisterSubscriptionTokenWorker::class.java)
                .addTag("register-subscription")
                .addTag("loading_work_tag")
                .setInputData(Data.Builder()
                    .putString("sku_id", skuId)
                    .putString("subscription_token", purchaseToken)
                    .putInt("request_code", requestCode)
                    .build()
                )
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                )
                .build()
        }
    }

    override fun doWork(): Result {

        return try {
            AppLog.logDebug("register-subscription", "registering subscription token")

            val application = applicationContext as MainApplication
            val skuId = inputData.getString("sku_id")!!
            // The key here is subscription_token, matching what buildRequest writes, not the
            // purchase_token key used by the redeem worker.
            val purchaseToken = inputData.getString("subscription_token")

            val service = application.datingService
            val response = service.registerSubscriptionToken(skuId, purchaseToken!!).execute()

            val requestCode = inputData.getInt("request_code", -1)
            if (response.isSuccessful) {
                if (application.oneTimePremiumSkus.contains(skuId)) {
                    applicationContext.logEvent("redeemed_subscription")
                }

                val event = CustomEventBuilder("SubscriptionComplete")
                
                event.put("productSku", skuId)
                SDK.track(event)

                // The body is a list, and each element is converted and inserted in one call,
                // unlike the single item in the redeem worker.
                application.itemStore.insertItems(response.body()!!.map { it.toItem() })
                application.purchaseEvents.publish(PurchaseResult(requestCode, true))

                // Only a 201 reply triggers the offers reload and the upgrade log; a plain 200
                // skips both.
                if (response.code() == 201) {
                    LoadOffersWorker.enqueue()
                    AppLog.logDebug("register-subscription", "was upgraded to subscriber! W00p")
                }
            } else {

                // Registration was rejected: reload billing and subscribe again
                with(application) {
                    reloadBilling()
                    subscribeWithFallback(
                        preferredSubscription = premiumSku,
                        requestCode = requestCode,
                        skuId,
                        registerInvalid = false
                    )
                }
            }

            DatingService.resultForStatus(response.code())

        } catch (e: Throwable) {
            AppLog.recordException(e)
            AppLog.logError("login", "Error", e)
            Result.retry()
        }
    }
}
