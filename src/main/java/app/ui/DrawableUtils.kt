/*
 * Small extension helpers: drawable-to-bitmap rendering, an alphanumeric check, notifications
 * skipped for instant apps, and chaining a list of one-time work requests so they run in order.
 * enqueueChain starts the chain with the first request and hands the rest to chainRequests, which
 * appends them recursively.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.app.NotificationManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import com.google.android.gms.instantapps.InstantApps
import fi.jalriria.localdating.Logger
import kotlin.math.max

/**
 * A BitmapDrawable returns its own bitmap at its own size, ignoring width and height; other
 * drawables are drawn into a new bitmap at least the requested size, e.g. intrinsic 100x20 with
 * request 48x48 gives 100x48, and intrinsic -1x-1 gives 48x48.
 */
fun Drawable.toBitmap(width: Int, height: Int) : Bitmap {
    return if (this is BitmapDrawable) {
        Logger.logDebug("LocalDating", "is a bitmapdrawable, returning bitmap as is")
        bitmap
    } else {
        Logger.logDebug("LocalDating", "is a other kind of drawable with size $intrinsicWidth x $intrinsicHeight, ensuring is at least $width x $height")
        val bitmap = Bitmap.createBitmap(
            max(intrinsicWidth, width),
            max(intrinsicHeight, height),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds cover the whole canvas, so the drawable is stretched to fill the enlarged bitmap.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        bitmap
    }
}

/**
 * The pattern uses *, so an empty string counts as alphanumeric.
 */
fun String.isAlphanumeric() = this.matches("[a-zA-Z0-9]*".toRegex())
/**
 * The notification is dropped, not deferred, while the app runs as an instant app.
 */
fun NotificationManagerCompat.notifyUnlessInstantApp(context: Context, id: Int, notification: Notification) {
    if(!InstantApps.isInstantApp(context)) {
        this.notify(id, notification)
    }
}

/**
 * Plain-function form under a distinct JVM name, for callers that pass the manager as an argument.
 */
@JvmName("notifyUnlessInstantAppWith")
fun notifyUnlessInstantApp(manager: NotificationManagerCompat, context: Context, id: Int, notification: Notification) =
    manager.notifyUnlessInstantApp(context, id, notification)

/**
 * Appends requests from index onward, one per recursive call; an index at or past the list size
 * returns this unchanged, and recursion depth equals the remaining count.
 */
fun WorkContinuation.chainRequests(requests: List<OneTimeWorkRequest>, index: Int = 0) : WorkContinuation {
    return if(requests.size > index) {
        then(requests[index]).chainRequests(requests, index + 1)
    } else {
        this
    }
}

// Enqueues the requests one after another, in list order
@SuppressLint("EnqueueWork")
fun WorkManager.enqueueChain(requests: List<OneTimeWorkRequest>) {
    // An empty list enqueues nothing; the chain starts at index 1 because beginWith already used
    // the first request.
    if (requests.isNotEmpty()) {
        beginWith(requests.first()).chainRequests(requests, 1).enqueue()
    }
}
