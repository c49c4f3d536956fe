/*
 * Two ways in. As a scheduled job, it fetches the messages newer than the latest stored one and
 * inserts them; it runs only with a network and shares "loading_work_tag" with the other loaders.
 * enqueue instead stores messages already in hand, such as those from a push, without any network
 * call.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Loads the messages newer than the newest stored one into the database.
 */
class LoadMessagesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        fun buildRequest(): OneTimeWorkRequest = OneTimeWorkRequest
            .Builder(LoadMessagesWorker::class.java)
            .addTag("messages")
            .addTag("loading_work_tag")
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        /** Stores pushed messages; each new one from the other side is shown as a notification. */
        fun enqueue(application: MainApplication, responses: List<MessageResponse>, order: SortOrder) {
            // The callback runs for each message that the store reports as new; the user's own
            // messages raise no notification.
            application.itemStore.insertMessages(responses.map { it.toMessage(order) }) { message ->
                if (!message.isOwnMessage) message.showNotification(application)
            }
        }
    }

    override fun doWork(): Result = try {
        val application = applicationContext as MainApplication
        // With nothing stored, after is null; otherwise the newest message's date is sent as UTC
        // ISO-8601 text.
        val after = application.itemStore.getLatestMessage()?.createdAt?.let { MainApplication.DATE_FORMAT.format(it) }
        val response = application.datingService.messages(after).execute()
        // The empty callback means a sync stores messages silently, with no notifications.
        if (response.isSuccessful) application.itemStore.insertMessages(response.body()!!.map { it.toMessage() }) {}
        // The work's outcome follows the HTTP status, whether or not anything was stored.
        DatingService.resultForStatus(response.code())
    } catch (t: Throwable) {
        Logger.recordException(t)
        Logger.logError("messages", "Error", t)
        // Any exception, whether from the network, parsing or a missing body, is recorded and
        // logged, and the work is retried.
        Result.retry()
    }
}
