/*
 * Sends the stored latitude and longitude to the dating service from a background WorkManager job.
 * When the server answers with an OK status, the same values are copied under "server_" prefixed
 * keys, which records the coordinates the server last accepted. The status code then decides the
 * job's result, and any thrown error is recorded and turned into a retry. enqueueWork cancels any
 * pending job with this unique name and then starts a unique chain: this request first, followed
 * by the application's default requests.
 */
package fi.jalriria.localdating

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.Worker
import app.ui.chainRequests

class UpdateLocationWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result =

        try {

            val context = applicationContext as LocalDatingApplication
            val propertyLatitude = "lat"
            val propertyLongitude = "lng"
            // getFloat returns 0f for a missing key, so a coordinate that was never stored is sent
            // as 0.
            val latitude = context.userDetails.getFloat(propertyLatitude)
            val longitude = context.userDetails.getFloat(propertyLongitude)
            // execute() blocks until the response arrives, which Worker.doWork allows because it
            // runs on a background thread.
            val response = context.datingService.updateLocation(
                latitude,
                longitude
            ).execute()
            // Only an exact OK status stores the server copies; every other status just passes
            // through to resultForStatus.
            if (response.code() == DatingService.HTTP_STATUS_OK) {
                // With the names above, the stored keys are "server_lat" and "server_lng".
                context.userDetails.putFloat(
                    "server_${propertyLatitude}",
                    latitude
                )
                context.userDetails.putFloat(
                    "server_${propertyLongitude}",
                    longitude
                )
            }
            DatingService.resultForStatus(response.code())
        } catch (error: Throwable) {
            Logger.recordException(error)
            Logger.logError("login", "Error", error)
            // Any exception, such as an I/O failure during execute, makes WorkManager schedule the
            // job again rather than mark it failed.
            Result.retry()
        }

    companion object {

        private const val WORK_NAME = "update-location"

        /**
         * The continuation returned by beginUniqueWork is enqueued at the end of the chain below.
         */
        @SuppressLint("EnqueueWork")
        fun enqueueWork() {
            Logger.logDebug(WORK_NAME, "enqueuing a register work")
            val workManager = WorkManager.getInstance()
            // Cancelling first, and the unique chain that replaces an earlier one, keep a single
            // pending location update.
            workManager.cancelUniqueWork(WORK_NAME)
            workManager.beginUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, buildWorkRequest())
                .chainRequests(LocalDatingApplication.defaultRequests())
                .enqueue()
        }

        /**
         * Each request carries its work name and a shared loading tag, and it runs only while a
         * network connection is available.
         */
        fun buildWorkRequest() =
            OneTimeWorkRequest.Builder(UpdateLocationWorker::class.java)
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
