/*
 * Background job that calls the mail verification endpoint and stores the outcome in userDetails
 * as "mail_verified": true on HTTP OK, false on any other status. The WorkManager result comes
 * from DatingService.resultForStatus for the status code. Any throwable, including a network
 * failure, is recorded and turned into a retry. enqueue cancels jobs carrying this tag before
 * adding a new one that waits for a connected network.
 */
package fi.jalriria.localdating

import android.content.Context

import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class VerifyMailWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): ListenableWorker.Result {
        return try {
            AppLog.logDebug("verifyMail", "doing VerifyMailWorker work")
            val app: MainApplication = applicationContext as MainApplication
            // execute() blocks, which a Worker allows because doWork runs on a background thread.
            val response = app.datingService.verifyMail().execute()

            if (response.code() == DatingService.HTTP_STATUS_OK) {
                AppLog.logDebug("verifyMail", "VerifyMailWorker request success")
                app.userDetails.putBoolean("mail_verified", true)
            } else {
                AppLog.logDebug(
                    "verifyMail",
                    "VerifyMailWorker request code ${response.code()}"
                )
                app.userDetails.putBoolean("mail_verified", false)
            }
            DatingService.resultForStatus(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordException(throwable)
            AppLog.logError("verifyMail", "Error", throwable)
            ListenableWorker.Result.retry()
        }
    }

    companion object {
        fun enqueue() {
            AppLog.logDebug("verifyMail", "enqueuing a verifyMail work")
            val workManager = WorkManager.getInstance()
            // Cancelling by tag first means a new call replaces any earlier job carrying this tag.
            workManager.cancelAllWorkByTag("verifyMail")

            workManager.enqueue(buildRequest())
        }

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest.Builder(VerifyMailWorker::class.java)
                .addTag("verifyMail").addTag("loading_work_tag")
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        }
    }
}
