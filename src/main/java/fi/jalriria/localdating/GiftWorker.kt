/*
 * Sends a gift to either an offer or a match as queued background work and records the result
 * locally. Callers build the input with createOfferInput or createMatchInput and pass it to
 * enqueue. doWork reads whichever id is set, calls giftOffer or giftMatch, and then looks up the
 * offer or match in itemStore for its name. On success it writes an own chat message for a match,
 * shows a toast and stores returned items. On HTTP 402 it stores the error body's items and starts
 * the gift purchase.
 */
package fi.jalriria.localdating

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.work.Data
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

import app.ui.Message

import java.util.Date
import java.util.UUID

import androidx.work.WorkManager

class GiftWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    companion object {

        private fun buildRequest(data: Data): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(GiftWorker::class.java)
                .addTag("gift-worker")
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(data).build()

        /**
         * Only one of the two ids is expected; if both were set, doWork would make the offer gift
         * call rather than the match one.
         */
        fun createOfferInput(offerId: String) = Data.Builder()
            .putString("offer-id", offerId)
            .build()

        fun createMatchInput(matchId: String) = Data.Builder()
            .putString("match-id", matchId)
            .build()

        fun enqueue(inputData: Data): UUID {
            Logger.logDebug(tag = "gift-worker", msg = "enqueuing a super like work")

            val workManager = WorkManager.getInstance()
            val request = buildRequest(inputData)
            workManager.enqueue(request)
            return request.id
        }
    }

    /**
     * Toasts need the main looper, so doWork posts this through a Handler instead of calling it
     * from the worker thread.
     */
    private fun showGiftToast(context: GiftWorker, name: String) {
        Toast.makeText(context.applicationContext, "Gift has been sent to $name", Toast.LENGTH_SHORT).show()
    }

    override fun doWork(): Result {
        try {
            val offerId = inputData.getString("offer-id")
            val matchId = inputData.getString("match-id")
            Logger.logDebug(tag = "gift-worker", msg = "gifting offer $offerId")
            val context = applicationContext as LocalDatingApplication
            val itemDao = (applicationContext as LocalDatingApplication).itemStore

            // With neither id the response is null, which falls through to the non-402 branch and
            // returns Result.failure().
            val response = (if (offerId != null) {
                context.datingService.giftOffer(offerId)
            } else if (matchId != null) {
                context.datingService.giftMatch(matchId)
            } else {
                // neither an offer nor a match id was given
                null
            })?.execute()

            // Local records are read only after the call; for the toast, the offer's name is
            // preferred over the match's.
            val offer = if (offerId != null) itemDao.getOfferById(offerId) else null
            val match = if (matchId != null) itemDao.getMatchById(matchId) else null

            val name = offer?.name ?: match?.name ?: ""
            if (response != null && response.isSuccessful) {
                // The note is stored in SENDING state and only when the match exists locally,
                // because it needs match.id as its foreign match id.
                if (matchId != null && match != null) {
                    itemDao.insertMessage(
                        Message(
                            remoteId = null,
                            message = "You have sent a gift to ${match.name}.",
                            createdAt = Date(),
                            foreignMatchId = match.id,
                            isOwnMessage = true,
                            photoUri = null,
                            messageState = MessageStatus.SENDING.ordinal
                        )
                    )
                }
                // The toast and the item insert both depend on Gson parsing the body, yet the work
                // returns success even when the body is absent or unparsable.
                response.body()?.let { body ->
                    LocalDatingApplication.gson.fromJson(body.string(), ItemsResponse::class.java)?.let { resp: ItemsResponse ->
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post({ showGiftToast(this@GiftWorker, name) })
                        resp.items?.let { items ->
                            context.itemStore.insertItems(items.map { it.toItem() })
                        }
                    }
                }
                return Result.success()
            } else {
                // 402: the purchase has to be made first
                if (response?.code() == 402) {
                    response.errorBody()?.let { body ->
                        LocalDatingApplication.gson.fromJson(
                            body.string(),
                            ItemErrorResponse::class.java
                        )?.let {
                            it.items?.let { items -> context.itemStore.insertItems(items.map { it.toItem() }) }
                        }
                    }
                    context.refresh()
                    context.purchase(context.giftSku)
                } else {
                    // Any other HTTP code goes, with its value as output, to
                    // resultForStatusWithOutput; for example, 500 gives request_response_code =
                    // 500.
                    return if (response != null) {
                        val data = Data.Builder()
                            .putInt("request_response_code", response.code())
                            .build()
                        DatingService.resultForStatusWithOutput(response.code(), data)
                    } else Result.failure()
                }
            }
        } catch (t: Throwable) {
            Logger.recordException(t)
            Logger.logError(tag = "gift-worker", msg = "Error", throwable = t)
        }
        // Reached after 402 and after any exception, so both report failure and neither is retried.
        return Result.failure()
    }
}
