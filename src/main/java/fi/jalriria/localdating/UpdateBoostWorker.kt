/*
 * Refreshes the user's boost state from the server in the background: BoostScheduler.enqueue
 * replaces any queued boost refresh with a new network-constrained request, and doWork fetches the
 * boost and writes it into userDetails.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.Constraints
import androidx.work.WorkManager

class UpdateBoostWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    companion object BoostScheduler {
        private val TAG = "startBoost"

        fun enqueue() {
            AppLog.logDebug(TAG, "enqueuing a $TAG work")
            val instance = WorkManager.getInstance()
            // Cancelling by tag first drops earlier queued refreshes before the new one is added.
            instance.cancelAllWorkByTag(TAG)
            instance.enqueue(buildWorkRequest())
        }

        fun buildWorkRequest(): OneTimeWorkRequest {
            val builder = OneTimeWorkRequest.Builder(UpdateBoostWorker::class.java)
            builder.addTag(TAG)
            builder.addTag("loading_work_tag")
            builder.addTag("purchase_required")
            builder.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            return builder.build()
        }
    }

    override fun doWork() : ListenableWorker.Result {
        try {
            val application = applicationContext as MainApplication
            val response = application.datingService.getBoost().execute()
            if (response.isSuccessful) {
                val newBoost = response.body()
                val userDetails = application.userDetails
                // A successful response with an empty body clears the stored boost; unsuccessful
                // responses leave it unchanged.
                if (newBoost != null) {
                    userDetails.updateBoost(newBoost)
                } else {
                    userDetails.resetBoost()
                }
            }
            return DatingService.resultForStatus(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordException(throwable)
            AppLog.logError(TAG, "Error", throwable)
        }
        // Reached only when an exception was thrown; the work is retried.
        return ListenableWorker.Result.retry()
    }
}
