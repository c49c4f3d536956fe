/*
 * Fetches subscription state and item balances from the dating service and writes them into local
 * storage. buildRequest only creates a network-constrained request, so the caller must enqueue it.
 * doWork stores the returned items and the subscription expiry, then maps the HTTP code to a
 * result, and it retries on any exception.
 */
package fi.jalriria.localdating

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

class LoadItemsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest
                .Builder(LoadItemsWorker::class.java)
                .addTag("items")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }
    }

    override fun doWork(): Result {
        try {
            Logger.logDebug(tag = "items", msg = "loading likers")
            val context = applicationContext as LocalDatingApplication
            val itemDao = context.itemStore

            val call = context.datingService.subscription()
            val response = call.execute()
            if (response.isSuccessful) {
                // A successful call with no body throws here and is retried through the catch.
                val resp = response.body()!!
                Logger.logDebug(tag = "items", msg = "items ${resp.items}")
                itemDao.insertItems(resp.items.map { it.toItem() })

                // A response without a subscription stores null as the expiry.
                context.userDetails.setSubscriptionExpiresAt(resp.subscription?.expiresAt)
            }
            return DatingService.resultForStatus(response.code())
        } catch (t: Throwable) {
            Logger.recordException(t)
            Logger.logError(tag = "login", msg = "Error", throwable = t)
            return Result.retry()
        }
    }
}
