/*
 * Extension that adds a reply action to a notification builder and returns the same builder for
 * chaining.
 */
package app.ui

import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.SendMessageIntentService
import fi.jalriria.localdating.R

fun NotificationCompat.Builder.addReplyAction(mainApplication: MainApplication, matchId: String, localId: Int): NotificationCompat.Builder {
  // From Android N the action carries a RemoteInput keyed reply_text and starts
  // SendMessageIntentService directly. Older versions get a plain action that opens the match
  // through the app's notification intent.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // The request code is the notification's localId, so each notification keeps its own reply
    // intent; FLAG_CANCEL_CURRENT only replaces an earlier one for that same notification.
    var flags = PendingIntent.FLAG_CANCEL_CURRENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Android S requires an explicit mutability flag, and the intent must be mutable so the
      // system can add the typed reply to it.
      flags = flags or PendingIntent.FLAG_MUTABLE
    }
    addAction(NotificationCompat.Action.Builder(R.drawable.ic_reply, mainApplication.getString(R.string.action_reply), PendingIntent.getService(mainApplication, localId, SendMessageIntentService.createIntent(mainApplication, matchId, localId), flags)).addRemoteInput(RemoteInput.Builder("reply_text").setLabel(mainApplication.getString(R.string.quick_reply)).build()).build())
  } else {
    addAction(R.drawable.ic_reply, mainApplication.resources.getString(R.string.quick_reply), mainApplication.createNotificationPendingIntent(matchId))
  }
  return this
}
