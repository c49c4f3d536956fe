/*
 * Delivers one locally stored outgoing message to the server as background work. enqueue schedules
 * a one-time job that holds the message row id and needs a connected network. doWork reloads that
 * row, builds an optional photo part from its image URI and posts the body and photo to the match.
 * On HTTP_STATUS_OK the local row is replaced by the server's copy. A 500 or a thrown error makes
 * the job retry. Any other status deletes the local row and fails the job.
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
import app.ui.PhotoUploader
import app.ui.logEvent

class SendMessageWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        try {
            // Defaults to -1 when no id was supplied. If no row is found, the job fails without
            // retry.
            val messageId = inputData.getLong("message_id", -1)
            val app = applicationContext as MainApplication
            val dao = app.itemStore
            val message = dao.getMessageById(messageId)
            if (message != null) {
                val apiService = app.datingService
                val matchId = message.foreignMatchId
                // A null body is sent as an empty string.
                val messageBody = message.message ?: ""
                val imagePart = message.imageUri?.let {
                    // If the photo part cannot be created, the !! throws and the catch below makes
                    // the job retry.
                    PhotoUploader.createPhotoPart(applicationContext, it)!!
                }

                val messageMatchCall = apiService.messageMatch(
                    matchId,
                    messageBody,
                    imagePart
                )
                val messageMatchResponse = messageMatchCall.execute()
                AppLog.logDebug("send_message", "deleting message ${message.requireLocalId()}")
                // Success is an exact match on HTTP_STATUS_OK, not isSuccessful. Any other status
                // except 500 deletes the local message.
                if (messageMatchResponse.code() == DatingService.HTTP_STATUS_OK) {
                    logEvent(applicationContext, "sent_message")
                    val newMessage = messageMatchResponse.body()!!
                    // The local SENDING row is swapped for the server's copy, which is converted
                    // with OUT_OF_ORDER sort order.
                    dao.deleteMessage(message)
                    dao.insertMessage(newMessage.toMessage(SortOrder.OUT_OF_ORDER))
                    return Result.success()
                } else if (messageMatchResponse.code() == 500) {
                    return Result.retry()
                } else {
                    dao.deleteMessage(message)
                    return Result.failure()
                }
            } else {
                // A missing row means the message was already deleted or never stored, so there is
                // nothing to send.
                return Result.failure()
            }
        } catch (e: Throwable) {
            AppLog.recordException(e)
            AppLog.logError(TAG, "Error", e)
            return Result.retry()
        }
    }

    companion object {
        private const val TAG = "send_message"

        fun enqueue(messageId: Long) {
            AppLog.logDebug(TAG, "enqueuing a send message work")
            val workManager = WorkManager.getInstance()
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(SendMessageWorker::class.java)
                .addTag(TAG)
                .addTag("loading_work_tag")
                .setConstraints(constraints)
                .setInputData(Data.Builder().putLong("message_id", messageId).build())
                .build()
            workManager.enqueue(request)
        }
    }
}
