/*
 * Sends the stored messaging token to the backend as network-constrained background work. enqueue
 * schedules the request from buildRequest, and doWork reads messaging_token from userDetails and
 * calls updateMessagingToken with true. On a 200 reply it records server_knows_ab_test. The Result
 * comes from resultForStatus, and any exception, including a missing token, is logged and retried.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.Constraints
import androidx.work.WorkManager

class RegisterMessagingTokenWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        /**
         * Each call enqueues an independent request, and nothing cancels earlier ones, so repeated
         * calls can send the token more than once.
         */
        fun enqueue() {
            AppLog.logDebug("register-messaging", "enqueuing a register messaging token work")
            val workManager = WorkManager.getInstance()
            workManager.enqueue(buildRequest())
        }

        fun buildRequest() = OneTimeWorkRequest
            .Builder(RegisterMessagingTokenWorker::class.java)
            .addTag("register-messaging")
            .addTag("loading_work_tag")
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            )
            .build()
    }

    override fun doWork(): Result {

        return try {
            AppLog.logDebug("register-messaging", "registering messaging token")

            val application = applicationContext as MainApplication
            val datingService = application.datingService
            // The token must already be stored before the work runs; a null here throws and leads
            // to a retry.
            val token = application.userDetails.getString("messaging_token")!!
            val response = datingService.updateMessagingToken(token, true).execute()
            // The flag is set only on exactly 200; other 2xx codes still pass through
            // resultForStatus without setting it.
            if (response.code() == DatingService.HTTP_STATUS_OK) {
                application.userDetails.putBoolean("server_knows_ab_test", true)
            }

            DatingService.resultForStatus(response.code())

        } catch (e: Throwable) {
            AppLog.recordException(e)
            AppLog.logError("login", "Error", e)
            Result.retry()
        }
    }
}
