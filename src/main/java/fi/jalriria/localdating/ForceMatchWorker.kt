/*
 * Forces a match with one stored offer through the dating service as queued background work, then
 * saves the outcome locally. A caller passes an offer id to enqueue, which queues a one-off
 * request carrying that id as input. doWork reads the id back, loads the offer from itemStore and
 * calls forceOffer. On success it marks the offer liked, stores any returned items and queues
 * LoadMatchesWorker when a match came back. On HTTP 402 it resets the offer's response, stores the
 * error body's items and starts a resubscribe.
 */
package fi.jalriria.localdating

import android.content.Context

import androidx.work.Data
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

import androidx.work.WorkManager

import java.util.UUID

class ForceMatchWorker(context: Context, params: WorkerParameters) : Worker(context, params) {


    companion object {

        /**
         * Tags let other code find or cancel this work by name, and the network constraint holds
         * the job until a connection exists.
         */
        private fun buildRequest(offerId: String): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(ForceMatchWorker::class.java)
                .addTag("super-like-offer")
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    Data.Builder()
                        .putString("offer-id", offerId)
                        .build()
                ).build()

        /**
         * Returns the request id so callers can follow this particular job, including its
         * request_response_code output.
         */
        fun enqueue(offerId: String): UUID {
            Logger.logDebug(tag = "super-like-offer", msg = "enqueuing a super like work")

            val workManager = WorkManager.getInstance()
            val request = buildRequest(offerId)
            workManager.enqueue(request)
            return request.id
        }
    }

    override fun doWork(): Result {
        try {
            // A missing id or a missing stored offer throws here, and the catch turns that into a
            // retry.
            val offerId = inputData.getString("offer-id")!!
            Logger.logDebug(tag = "super-like-offer", msg = "forcing match with offer $offerId")
            val context = applicationContext as LocalDatingApplication
            val itemDao = (applicationContext as LocalDatingApplication).itemStore

            val offer = itemDao.getOfferById(offerId)!!
            val call = context.datingService.forceOffer(offerId)
            val response = call.execute()
            if (response.isSuccessful) {
                // ResponseBody.string() reads the body once; if Gson yields null for it, the offer
                // is not updated and no items are stored.
                response.body()?.let { body ->
                    LocalDatingApplication.gson.fromJson(body.string(), ActionMatchResponse::class.java)?.let { resp: ActionMatchResponse ->

                        offer.response = SwipeAction.LIKE.ordinal
                        itemDao.updateOffer(offer)
                        if (resp.match != null) {
                            LoadMatchesWorker.enqueue(context, listOf(resp.match), SortOrder.IN_ORDER, isManualGesture = false)
                        }
                        context.itemStore.insertItems(resp.items.map { it.toItem() })
                    }
                }
            } else {
                // 402: the purchase has to be made first
                if (response.code() == 402) {
                    offer.response = SwipeAction.NONE.ordinal
                    itemDao.updateOffer(offer)

                    response.errorBody()?.let { body ->
                        LocalDatingApplication.gson.fromJson<ItemErrorResponse>(
                            body.string(),
                            ItemErrorResponse::class.java
                        )?.let {
                            it.items?.let { items -> context.itemStore.insertItems(items.map { it.toItem() }) }
                        }
                    }
                    context.resubscribeWithFallback(context.messageSku)

                }
            }
            // Every answered call, successful or not, ends here. For example, a 402 produces the
            // output request_response_code = 402, which goes with the code to
            // resultForStatusWithOutput.
            val data = Data.Builder()
                .putInt("request_response_code", response.code())
                .build()
            return DatingService.resultForStatusWithOutput(
                response.code(),
                data
            )
        } catch (t: Throwable) {
            Logger.recordException(t)
            Logger.logError(tag = "super-like-offer", msg = "Error", throwable = t)
            return Result.retry()
        }
    }
}
