/*
 * Handles a reply typed straight into a message notification. createIntent builds the service
 * intent with the match id and notification id. onHandleIntent reads the typed text from the
 * RemoteInput results under "reply_text". It stores the text locally as an outgoing message in
 * SENDING state, queues SendMessageWorker with the new row id and dismisses the notification.
 * Missing or empty text is only logged.
 */
package fi.jalriria.localdating

import android.app.IntentService
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.ui.Message
import java.util.Date

class SendMessageIntentService : IntentService("send_message_intent_service") {

    override fun onHandleIntent(intent: Intent?) {

        val app = applicationContext as MainApplication
        val dao = app.itemStore

        val remoteInput = RemoteInput.getResultsFromIntent(intent)

        if (remoteInput != null) {
            val matchId = intent?.getStringExtra("match_id")!!
            // Defaults to -1 when the extra is missing.
            val notificationId = intent.getIntExtra("notification_id", -1)
            val messageInput = remoteInput.getCharSequence("reply_text")
            // Null text becomes "" and falls into the empty-message branch below.
            val message = messageInput?.toString() ?: ""

            if (message.isEmpty()) {
                AppLog.logDebug("LocalDating", "empty message..")
            } else {
                AppLog.logDebug("LocalDating", "messaging $matchId with message $message")
                // The store returns the new row id, which the worker later uses to reload this
                // same message.
                val messageId = dao.insertMessage(
                    Message(
                        null,
                        matchId,
                        message,
                        Date(),
                        true,
                        null,
                        MessageStatus.SENDING.ordinal
                    )
                )
                SendMessageWorker.enqueue(messageId)

                // The notification is dismissed only after a non-empty reply has been queued. It
                // stays up otherwise.
                NotificationManagerCompat.from(this).cancel(notificationId)
            }
        } else {
            AppLog.logDebug("LocalDating", "no remote input")
        }
    }

    companion object {
        fun createIntent(
            context: Context,
            matchId: String,
            notificationId: Int
        ): Intent {
            return Intent(context, SendMessageIntentService::class.java).apply {
                putExtra("match_id", matchId)
                putExtra("notification_id", notificationId)
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
    }
}
