/*
 * Fetches the offers newer than the latest stored one and stores them. It runs either as a
 * scheduled job that needs a network, or directly through loadOffers, which blocks on the call and
 * so must run off the main thread. Tutorial guide cards are inserted ahead of each successful
 * batch.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Loads the offers newer than the newest stored one into the database.
 */
class LoadOffersWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        fun buildRequest(): OneTimeWorkRequest = OneTimeWorkRequest
            .Builder(LoadOffersWorker::class.java)
            .addTag("offers")
            .addTag("loading_work_tag")
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        /**
         * This is not unique work, so each call queues one more load.
         */
        fun enqueue() {
            Logger.logDebug("offers", "enqueuing a load offers work")
            WorkManager.getInstance().enqueue(buildRequest())
        }

        /** The result follows the HTTP status; offers are stored only on success. */
        fun loadOffers(application: MainApplication): Result {
            // With no stored offer, after is null and no lower date bound is sent.
            val after = application.itemStore.getLatestOffer()?.createdAt?.let { MainApplication.DATE_FORMAT.format(it) }
            val response = application.datingService.offers(after).execute()
            if (response.isSuccessful) {
                // Guide cards are added only after a successful response. insertGuideOffers skips
                // steps already seen or already stored, so repeated loads add no duplicates.
                application.insertGuideOffers()
                // A successful response must carry a body; if it does not, the !! throws, and
                // doWork turns that into a retry.
                application.itemStore.insertOffers(response.body()!!.map { it.toOffer() })
            }
            return DatingService.resultForStatus(response.code())
        }
    }

    override fun doWork(): Result = try {
        loadOffers(applicationContext as MainApplication)
    } catch (t: Throwable) {
        Logger.recordException(t)
        Logger.logError("offers", "Error", t)
        // Exceptions are recorded and logged, then the work is retried.
        Result.retry()
    }
}
