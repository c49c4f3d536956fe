/*
 * Sends a super like for one stored offer in the background and applies the server's answer
 * locally. SuperLikeScheduler.enqueue queues a network-constrained one-time request carrying the
 * offer id. doWork reads that id, calls datingService.superLikeOffer synchronously, and on success
 * stores returned items and queues match loading. A 402 answer undoes the offer's response, stores
 * any items from the error body and calls resubscribeWithFallback with the super likes SKU.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.UUID
import androidx.work.Constraints
import androidx.work.WorkManager

class SuperLikeOfferWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    companion object SuperLikeScheduler {
        /**
         * Returns the request id so callers can follow this piece of work; earlier super like work
         * is not cancelled.
         */
        fun enqueue(offerId: String): UUID {
            AppLog.logDebug("super-like-offer", "enqueuing a super like work")
            val instance = WorkManager.getInstance()
            val request = buildWorkRequest(offerId)
            instance.enqueue(request)
            return request.id
        }

        private fun buildWorkRequest(offerId: String): OneTimeWorkRequest {
            val builder = OneTimeWorkRequest.Builder(SuperLikeOfferWorker::class.java)
            builder.addTag("super-like-offer")
            builder.addTag("loading_work_tag")
            builder.addTag("purchase_required")
            builder.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            builder.setInputData(Data.Builder().putString("offer-id", offerId).build())
            return builder.build()
        }
    }

    override fun doWork(): ListenableWorker.Result {
        try {
            // A missing offer-id throws inside the try, so it ends in retry rather than failure.
            val offerId = inputData.getString("offer-id")!!
            AppLog.logDebug("super-like-offer", "super liking offer $offerId")
            val mainApplication = applicationContext as MainApplication
            val itemStore = mainApplication.itemStore
            // An offer no longer in the store fails the work for good, before any network call.
            val offer = itemStore.getOfferById(offerId) ?: return ListenableWorker.Result.failure()
            val httpResponse = mainApplication.datingService.superLikeOffer(offerId).execute()
            if (httpResponse.isSuccessful) {
                mainApplication.incrementDailySwipes()
                httpResponse.body()?.let { body ->
                    val apiResponse = MainApplication.gson.fromJson(body.string(), ActionMatchResponse::class.java)
                    apiResponse?.run {
                        match?.let { matchResponse ->
                            val matchResponses = listOf(matchResponse)
                            // A single match is wrapped in a one-element list for
                            // LoadMatchesWorker.
                            LoadMatchesWorker.enqueue(mainApplication, matchResponses, SortOrder.IN_ORDER, false)
                        }
                        itemStore.insertItems(items.map { it.toItem() })
                    }
                }
            } else if (httpResponse.code() == 402) {
                // The super like was not accepted, so the offer's saved response goes back to
                // SwipeAction.NONE.
                offer.response = SwipeAction.NONE.ordinal
                itemStore.updateOffer(offer)
                httpResponse.errorBody()?.let { body ->
                    val errorResponse = MainApplication.gson.fromJson(body.string(), ItemErrorResponse::class.java)
                    errorResponse?.apply {
                        items?.let { items ->
                            itemStore.insertItems(items.map { itemResponse ->
                                itemResponse.toItem()
                            })
                        }
                    }
                }
                mainApplication.resubscribeWithFallback(mainApplication.superLikesSku)
            }
            val data = Data.Builder().putInt("request_response_code", httpResponse.code()).build()
            // Every response reaching here, including 402 and other failures, has its status code
            // mapped to the result through DatingService, with the code attached as output data.
            return DatingService.resultForStatusWithOutput(httpResponse.code(), data)
        } catch (throwable: Throwable) {
            AppLog.recordException(throwable)
            AppLog.logError("super-like-offer", "Error", throwable)
        }
        // Any thrown error, from parsing, a missing id or the network call, is logged and the work
        // retried.
        return ListenableWorker.Result.retry()
    }
}
