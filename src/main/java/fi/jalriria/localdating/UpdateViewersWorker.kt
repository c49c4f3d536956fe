/*
 * Fetches the current viewer count from the dating service in a background WorkManager job and
 * stores it through UserDetails. The status code of the response decides the job's result, and any
 * thrown error is recorded and leads to a retry. enqueueWork cancels any pending job with this
 * unique name before enqueueing a fresh one, so only one such job is waiting at a time.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.Worker

class UpdateViewersWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result =

        try {
            Logger.logDebug("updateViewers", "doing UpdateViewersWorker work")

            val context = applicationContext as LocalDatingApplication

            val response = context.datingService.getViewers().execute()

            // isSuccessful accepts any 2xx code; a null body is skipped and leaves the stored
            // count unchanged.
            if (response.isSuccessful) {
                Logger.logDebug("updateViewers", "UpdateViewersWorker request success")
                response.body()?.let { responseBody ->
                    Logger.logDebug("updateViewers", "has response ${responseBody.viewers}")
                    // The value is written through SharedPreferences, so callbacks registered with
                    // UserDetails.listen fire for this change.
                    context.userDetails.setViewers(responseBody.viewers)
                }
            }

            // The outcome comes from the status code alone, even when the body was null and
            // nothing was stored.
            DatingService.resultForStatus(response.code())

        } catch (error: Throwable) {
            Logger.recordException(error)
            Logger.logError("updateViewers", "Error", error)
            Result.retry()
        }

    companion object {

        private const val WORK_NAME = "updateViewers"

        fun enqueueWork() {
            Logger.logDebug(WORK_NAME, "enqueuing a $WORK_NAME work")
            val workManager = WorkManager.getInstance()
            workManager.cancelUniqueWork(WORK_NAME)
            workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, buildWorkRequest())
        }

        /**
         * The request carries the same tags and network constraint as the location update request.
         */
        fun buildWorkRequest() =
            OneTimeWorkRequest.Builder(UpdateViewersWorker::class.java)
                .addTag(WORK_NAME)
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
    }
}
