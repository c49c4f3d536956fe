/*
 * Broadcast receiver that posts a reminder to swipe more offers while the application's
 * dailySwipeCount is still below 30.
 */
package fi.jalriria.localdating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import app.ui.notifyUnlessInstantApp

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("LocalDating", "onReceive notification")
        // A null context leaves application null, and then nothing is posted.
        val application = context?.applicationContext as MainApplication?
        if (application != null && application.dailySwipeCount < 30) {
            val manager = NotificationManagerCompat.from(application)
            val builder =
                application.buildNotification(
                    "Increase your visibility",
                    "Swipe at least 30 offers to right",
                    application.createDefaultPendingIntent()
                )
            // The id is fixed rather than derived from any content.
            notifyUnlessInstantApp(manager, application, -370043039, builder.build())
        }
    }
}
