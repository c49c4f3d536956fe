/*
 * Receives push messages, inflates their Base64 zlib payload and dispatches it by its "type"
 * field. Messages and matches are parsed from JSON and handed to background workers, offers and
 * likes are written into the application's item store and then announced with a notification, and
 * any other type is tried as an A/B test notification. Titles and bodies use remotely supplied
 * format patterns when they exist and string resources otherwise. A new token is always saved in
 * user details but is registered only when an access token is present.
 */
package fi.jalriria.localdating

import android.util.Base64
import android.util.Log
import app.ui.AbTestMessage
import app.ui.Offer
import app.ui.logEvent
import app.ui.notifyUnlessInstantApp
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.R.string as AppStrings
import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class MessagingService : FirebaseMessagingService() {

    companion object {
    }

    /**
     * Decodes the Base64 text, inflates it with a zlib Inflater in 2048-byte chunks and reads the
     * result as UTF-8; malformed Base64 or deflate data reaches the caller as an exception.
     */
    fun decompress(string: String): String {
        // A default Inflater expects the zlib header and checksum, not raw deflate or gzip data.
        val inflater = Inflater()
        try {
            inflater.setInput(Base64.decode(string, Base64.DEFAULT))
            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            // Truncated or corrupt input can leave the inflater unfinished while inflate returns
            // 0 and asks for more input that never comes; that ends as a format error.
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw DataFormatException("truncated payload")
                // Only the bytes produced by this pass are copied, so a 5000-byte output takes
                // three passes writing 2048, 2048 and 904 bytes.
                outputStream.write(buffer, 0, count)
            }
            return String(outputStream.toByteArray(), Charsets.UTF_8)
        } finally {
            // Releases the inflater's native memory on both the success path and the exception
            // path.
            inflater.end()
        }
    }

    /**
     * Any failure in casting, parsing or handling lands in the outer catch, so a bad payload is
     * logged and reported rather than crashing the service. When either "type" or "data" is
     * missing, nothing happens beyond logging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val application = applicationContext as MainApplication
            AppLog.logDebug("LocalDating", "received message")
            val data = remoteMessage.data
            val type: String? = data["type"]
            if (type != null) {
                AppLog.logDebug("LocalDating", "got message with type $type")
                val compressedData: String? = data["data"]
                if (compressedData != null) {
                    AppLog.logDebug("LocalDating", "got message with compressed data $compressedData")
                    // A decompression error jumps straight to the outer catch and skips the final
                    // dump of the data entries.
                    val decompressed = decompress(compressedData)
                    AppLog.logDebug("LocalDating", "decompressed to $decompressed")
                    when (type) {
                        "message" -> {
                            val message: MessageResponse =
                                MainApplication.gson.fromJson(decompressed, MessageResponseType().type)
                            // Each push carries one object, which is wrapped in a one-element list
                            // for the worker and marked OUT_OF_ORDER.
                            LoadMessagesWorker.enqueue(
                                application, listOf(message), SortOrder.OUT_OF_ORDER
                            )
                        }
                        "match" -> {
                            val match: MatchResponse =
                                MainApplication.gson.fromJson(decompressed, MatchResponseType().type)
                            LoadMatchesWorker.enqueue(
                                application, listOf(match), SortOrder.OUT_OF_ORDER
                            )
                        }
                        "offer" -> {
                            // An offer push carries a JSON array; the TypeToken keeps the List
                            // element type that erasure would otherwise lose.
                            val offers: List<OfferResponse> =
                                MainApplication.gson.fromJson(decompressed, OfferListType().type)
                            var lastObtained: Offer? = null
                            val itemStore = application.itemStore
                            // toOffer is called with its default fetch type, so these offers are
                            // built as IN_ORDER, unlike pushed messages and matches.
                            val response: List<Offer> = offers.map { it.toOffer() }
                            // The callback keeps whichever offer the store passes to it last; if
                            // it never runs, lastObtained stays null and the notification id falls
                            // back to a fixed number.
                            itemStore.insertOffers(response) {
                                lastObtained = it
                            }
                            // Title and body read the store's snapshot, not the offers just
                            // received, so the names shown can come from earlier offers.
                            val state = application.itemStore.offersSnapshot

                            // More than two snapshot entries switch to a title naming the first
                            // three, passed as format arguments to the remote pattern or else to
                            // the resource string.
                            val title =
                                if (state.size > 2) {
                                    application.getOptionalRemoteString(
                                        "multiple_offers_notification_title"
                                    )?.let { pattern ->
                                        String.format(
                                            pattern, state[0].name, state[1].name, state[2].name
                                        )
                                    } ?: application.resources.getString(
                                        AppStrings.multiple_offers_title, state[0].name, state[1].name, state[2].name
                                    )
                                } else application.getOptionalRemoteString(
                                    "new_offers_notification_title"
                                ) ?: application.resources.getString(AppStrings.you_have_got_new_offers)
                            // The body needs more than five entries and names the fourth to sixth;
                            // with four entries, for example, the title lists three names while
                            // the body stays generic.
                            val message =
                                if (state.size > 5) {
                                    application.getOptionalRemoteString(
                                        "multiple_offers_notification_message"
                                    )?.let { pattern ->
                                        String.format(
                                            pattern, state[3].name, state[4].name, state[5].name
                                        )
                                    } ?: application.resources.getString(
                                        AppStrings.multiple_offers_message, state[3].name, state[4].name, state[5].name
                                    )
                                } else application.getOptionalRemoteString(
                                    "new_offers_notification_message"
                                ) ?: application.resources.getString(AppStrings.new_offers_message)
                            val manager = NotificationManagerCompat.from(application)
                            val builder =
                                application.buildNotification(
                                    title, message, application.createDefaultPendingIntent()
                                )
                            notifyUnlessInstantApp(
                                manager,
                                application,
                                lastObtained?.hashCode() ?: 7390,
                                builder.build()
                            )
                        }
                        "like" -> {
                            // A like arrives as a single offer-shaped object and is converted with
                            // toLiker, which takes its id from the profile rather than from the
                            // offer.
                            val response: OfferResponse =
                                MainApplication.gson.fromJson(decompressed, OfferResponseType().type)
                            val liker = response.toLiker()
                            application.itemStore.insertLikers(listOf(liker))
                            val manager = NotificationManagerCompat.from(application)
                            // Title and body both format the liker's name, and a tap opens the
                            // main pending intent instead of the default one used for offers.
                            val builder =
                                application.buildNotification(
                                    application.getOptionalRemoteString(
                                        "liker_notification_title"
                                    )?.let { String.format(it, liker.name) }
                                        ?: application.resources.getString(AppStrings.s_likes_you, liker.name),
                                    application.getOptionalRemoteString(
                                        "liker_notification_message"
                                    )?.let { String.format(it, liker.name) }
                                        ?: application.resources.getString(AppStrings.liker_message, liker.name),
                                    application.createMainPendingIntent()
                                )
                            notifyUnlessInstantApp(manager, application, liker.hashCode(), builder.build())
                        }
                        else -> {
                            // Parse failures are caught here, so an unknown type whose payload is
                            // not an A/B message is only logged.
                            try {
                                val message: AbTestMessage =
                                    MainApplication.gson.fromJson(decompressed, AbTestType().type)
                                val id = message.id
                                val body = message.body
                                val title = message.title
                                // A notification is shown only when id, title and body are all
                                // present; the id also names the analytics event and is passed to
                                // the A/B intent.
                                if (id != null && body != null && title != null) {
                                    Log.d("LocalDating", "$id $title $body")
                                    logEvent(this, "received_notification_$id")
                                    val manager = NotificationManagerCompat.from(application)
                                    val builder =
                                        application.buildNotification(
                                            title, body, application.createAbNotificationIntent(id)
                                        )
                                    notifyUnlessInstantApp(
                                        manager, application, message.hashCode(), builder.build()
                                    )
                                }
                            } catch (e: Throwable) {
                                AppLog.logDebug("LocalDating", "wasn't ab test notification")
                            }
                            // Logged for every unhandled type, even after an A/B notification was
                            // shown.
                            AppLog.logDebug("LocalDating", "$type not yet handled, received $decompressed")
                        }
                    }
                }
            }
            // Runs for every message that gets this far without an exception, including ones
            // without type or data.
            data.entries.forEach { entry -> AppLog.logDebug("LocalDating", "${entry.key}: ${entry.value}") }
        } catch (e: Throwable) {
            AppLog.logDebug("LocalDating", "messaging service resulted in exception ${e.message}")
            // Wrapped on its own so that a failure while logging the type still lets the exception
            // be recorded.
            try {
                FirebaseCrashlytics.getInstance().log("error parsing ${remoteMessage.data["type"] ?: "no type"}")
            } catch (ignore: Throwable) {}
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Saves the token each time, but queues RegisterMessagingTokenWorker only when user details
     * already hold an access token.
     */
    override fun onNewToken(token: String) {
        AppLog.logDebug("LocalDating", "new token set")
        super.onNewToken(token)
        val details = (applicationContext as MainApplication).userDetails
        details.putString("messaging_token", token)
        if (details.hasKey("access_token"))
            RegisterMessagingTokenWorker.enqueue()
    }

    /**
     * These TypeToken subclasses carry the full generic type into Gson's fromJson.
     */
    class MessageResponseType : TypeToken<MessageResponse>()
    class MatchResponseType : TypeToken<MatchResponse>()
    class OfferListType : TypeToken<List<OfferResponse>>()
    class OfferResponseType : TypeToken<OfferResponse>()
    class AbTestType : TypeToken<AbTestMessage>()
}
