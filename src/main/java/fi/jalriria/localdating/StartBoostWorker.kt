/*
 * Starts a paid boost on the server as background work and reports the HTTP status through the
 * work output. enqueue cancels any earlier boost job and enqueues a new one under the same unique
 * name with REPLACE, so at most one is pending. The job runs only when a network is connected. On
 * success, the returned balance updates the user's boost and its items are saved to the item
 * store. A 402 starts a resubscription with the boost SKU. The final result for each status comes
 * from DatingService.resultForStatusWithOutput.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.logEvent

class StartBoostWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        try {

            val app = applicationContext as MainApplication
            val apiService = app.datingService

            val callBoost = apiService.startBoost()
            val response = callBoost.execute()
            if (response.isSuccessful) {
                logEvent(applicationContext, "boosted")

                val boostBalanceResponse = response.body()
                // A successful response with no body still counts as boosted but changes no local
                // state.
                if (boostBalanceResponse != null) {
                    app.userDetails.updateBoost(boostBalanceResponse.boost)

                    val items = boostBalanceResponse.items.map { it.toItem() }
                    app.itemStore.insertItems(items)
                }
            } else if (response.code() == 402) {
                app.resubscribeWithFallback(app.boostSku)
            }

            // The status code is stored under "request_response_code" so an observer of the work
            // can read it. Thrown errors retry without this output.
            val responseCodeData = Data.Builder()
                .putInt("request_response_code", response.code())
                .build()

            return DatingService.resultForStatusWithOutput(response.code(), responseCodeData)
        } catch (e: Throwable) {
            AppLog.recordException(e)
            AppLog.logError(TAG, "Error", e)
            return Result.retry()
        }
    }

    companion object {
        private const val TAG = "startBoost"

        fun enqueue() {
            AppLog.logDebug(TAG, "enqueuing a startBoost work")
            val workManager = WorkManager.getInstance()
            // Cancelling by the unique name clears an earlier boost job before the REPLACE enqueue
            // below.
            workManager.cancelUniqueWork(TAG)

            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(StartBoostWorker::class.java)
                .addTag(TAG)
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                .setConstraints(constraints)
                .build()
            workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
