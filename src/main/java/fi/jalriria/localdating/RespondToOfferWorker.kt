/*
 * Sends the user's swipe on an offer to the server as background work. enqueue schedules a
 * one-time job that carries the offer id and needs a connected network. doWork maps the offer's
 * stored response ordinal to a lowercase SwipeAction name and posts it. Success keeps the offer
 * row, counts likes toward the daily swipes, logs a "swiped" event and loads any returned match. A
 * 500 or a thrown error makes the job retry. Other failures log "swipe_failed" and end the job.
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
import app.ui.logEvent

class RespondToOfferWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        try {
            val offerId = inputData.getString("offer-id")!!
            AppLog.logDebug(TAG, "responding to offer $offerId")
            val app = applicationContext as MainApplication
            val dao = (applicationContext as MainApplication).itemStore

            val offer = dao.getOfferById(offerId)!!
            val response = offer.response
            val swipeAction = SwipeAction.values()[response]

            val apiService = app.datingService

            val action = swipeAction.name.lowercase()

            val matchResponseCall = apiService.respondToOffer(offerId, action)
            val httpResponse = matchResponseCall.execute()
            // The offer row is not deleted here and keeps its response as stored.
            if (httpResponse.isSuccessful) {
                // Only likes count toward the daily swipe total; other actions are sent without
                // changing it.
                if (swipeAction == SwipeAction.LIKE)
                    app.incrementDailySwipes()
                applicationContext?.let { logEvent(it, "swiped") }
                val matchResponse = httpResponse.body()
                if (matchResponse != null) {
                    LoadMatchesWorker.loadMatches(app, listOf(matchResponse), SortOrder.IN_ORDER, false)
                }
                return Result.success()
            } else {
                applicationContext?.let { logEvent(it, "swipe_failed") }
                // The "swipe_failed" event is logged before this check, so retried 500s log it on
                // each attempt.
                if (httpResponse.code() == 500) {
                    return Result.retry()
                }
                // On 402 and 404 the stored response is left as it is. Any other non-500 failure
                // resets it to NONE. Both paths fail without retry.
                if (httpResponse.code() == 402 ||
                    httpResponse.code() == 404
                ) {
                    // skip
                } else {
                    offer.response = SwipeAction.NONE.ordinal
                    dao.updateOffer(offer)
                }
                return Result.failure()
            }
        } catch (e: Throwable) {
            AppLog.logError(TAG, "Error", e)
            return Result.retry()
        }
    }

    companion object {
        private const val TAG = "respond-to-offer"

        fun enqueue(offerId: String) {
            AppLog.logDebug(TAG, "enqueuing a register work")
            val workManager = WorkManager.getInstance()
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(RespondToOfferWorker::class.java)
                .addTag(TAG)
                .addTag("loading_work_tag")
                .setConstraints(constraints)
                .setInputData(Data.Builder().putString("offer-id", offerId).build())
                .build()
            workManager.enqueue(request)
        }
    }
}
