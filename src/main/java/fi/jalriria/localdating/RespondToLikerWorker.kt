/*
 * Sends the user's stored reply to a liker to the server as background work. enqueue schedules a
 * one-time job that carries the liker id and runs only while a network is connected. doWork reads
 * the liker row, turns its stored response ordinal into a lowercase SwipeAction name and posts it.
 * On success, any returned match is loaded and the liker row is deleted. A 500 or any thrown error
 * makes the job retry. Any other status resets the stored response to NONE and fails the job.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class RespondToLikerWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        try {
            val likerId = inputData.getString("liker-id")!!
            AppLog.logDebug(TAG, "responding to liker $likerId")
            val app = applicationContext as MainApplication
            val dao = (applicationContext as MainApplication).itemStore

            val liker = dao.getLikerById(likerId)!!
            val response = liker.response

            val apiService = app.datingService

            // The stored response is an enum ordinal, so SwipeAction.LIKE, for example, is sent as
            // "like".
            val action = SwipeAction.values()[response]

            val matchResponseCall =
                apiService.respondToLiker(likerId, action.name.lowercase())
            val httpResponse = matchResponseCall.execute()
            return if (httpResponse.isSuccessful) {
                val matchResponse = httpResponse.body()
                if (matchResponse != null) {
                    LoadMatchesWorker.loadMatches(app, listOf(matchResponse), SortOrder.IN_ORDER, false)
                }
                dao.deleteLiker(liker)
                Result.success()
            } else if (httpResponse.code() == 500) {
                Result.retry()
            } else {
                liker.response = SwipeAction.NONE.ordinal
                dao.updateLiker(liker)

                // After the reset, a 402 also triggers the application's payment-required
                // handling.
                if (httpResponse.code() == 402) {
                    app.handlePaymentRequired()
                }

                Result.failure()
            }
        } catch (e: Throwable) {
            AppLog.recordException(e)
            AppLog.logError(TAG, "Error", e)
            return Result.retry()
        }
    }

    companion object {
        private const val TAG = "respond-to-liker"

        fun enqueue(likerId: String) {
            AppLog.logDebug(TAG, "enqueuing a respond to liker work")
            // The no-argument getInstance needs WorkManager to be initialised already when enqueue
            // is called.
            val workManager = WorkManager.getInstance()
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(RespondToLikerWorker::class.java)
                .addTag(TAG)
                .addTag("loading_work_tag")
                .setConstraints(constraints)
                .setInputData(Data.Builder().putString("liker-id", likerId).build())
                .build()
            workManager.enqueue(request)
        }
    }
}
