/*
 * Tests of MessagingService handling pushes whose "data" field holds deflated JSON in Base64,
 * keyed by a "type" field. Each test builds that payload with deflated() and remote() and delivers
 * it with push(), which runs the handler through TestHost.bg and then settles. Tests cover storage
 * of each type in itemStore with its notification, reply actions, truncated input, the like
 * notification's intent, inline replies via SendMessageIntentService, and the daily reminder
 * alarm.
 */
package fi.jalriria.localdating

import android.app.NotificationManager
import android.content.Context
import android.util.Base64
import app.ui.LikersFragment
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.DatingServer
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val server: DatingServer = TestHost.start()
    private val app = TestHost.app
    private val service = Robolectric.buildService(MessagingService::class.java).create().get()
    /**
     * A getter, so each read returns the notifications posted so far rather than a snapshot from
     * construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @After
    fun stop() = server.stop()

    private fun deflated(json: String): ByteArray {
        // finish() marks the input complete; without it deflater.finished() would never turn true
        // and the loop below would not end.
        val deflater = Deflater().apply { setInput(json.toByteArray()); finish() }
        // Each deflate call fills up to 4096 bytes of b and returns how many it wrote; those are
        // appended until the stream is finished, so input longer than one buffer takes several
        // passes.
        return ByteArrayOutputStream().apply { val b = ByteArray(4096); while (!deflater.finished()) write(b, 0, deflater.deflate(b)) }.toByteArray()
    }

    /** What the server pushes: the bytes in Base64. */
    private fun remote(type: String, bytes: ByteArray) =
        RemoteMessage.Builder("app").addData("type", type).addData("data", Base64.encodeToString(bytes, Base64.DEFAULT)).build()

    /** The JSON deflated and pushed. */
    private fun push(type: String, json: String) {
        // The handler runs through bg, off the main thread.
        TestHost.bg { service.onMessageReceived(remote(type, deflated(json))) }
        TestHost.settle()
    }

    private val profile = """{"id":"elias","name":"Elias","age":29,"photo":"p","photos":[],"description":"d","gender_id":1}"""
    private val offer = """{"id":"elias","profile":$profile,"distance":1.0,"type":0,"time":"2026-01-01T10:00:00.000Z"}"""
    /**
     * The payloads nest: a match holds an offer, which holds a profile.
     */
    private val match = """{"id":"m1","offer":$offer,"time":"2026-01-01T10:00:00.000Z"}"""

    @Test
    fun eachPushIsStoredAndNotified() {
        push("match", match)
        assertEquals("Elias", TestHost.bg { app.itemStore.getMatchById("m1") }!!.name)
        push("message", """{"id":"x1","match":$match,"ownMessage":false,"message":"Moi","photo":null,"time":"2026-01-01T10:01:00.000Z"}""")
        assertEquals("Moi", TestHost.bg { app.itemStore.getMessageByUuid("x1") }!!.message)
        push("like", offer)
        assertEquals("Elias", TestHost.bg { app.itemStore.getLikerById("elias") }!!.name)
        // An offer push carries a JSON array of offers, not a single object.
        push("offer", "[$offer]")
        assertEquals("Elias", TestHost.bg { app.itemStore.getOfferById("elias") }!!.name)
        push("spring_sale", """{"id":"spring","title":"Spring is here","body":"Meet people nearby"}""")
        val titles = notifications.map { shadowOf(it).contentTitle.toString() }
        // containsAll ignores order and extra notifications; the joined list is the failure
        // message.
        assertTrue(titles.toString(), titles.containsAll(listOf("Elias", "Elias likes you!", "You've got new people to see", "Spring is here")))
    }

    @Test
    fun eachMessageNotificationRepliesToItsOwnMatch() {
        push("match", match)
        // A second match is made by replacing the quoted id in the JSON.
        push("match", match.replace("\"m1\"", "\"m2\""))
        for (id in listOf("m1", "m2")) {
            push("message", """{"id":"x$id","match":${match.replace("\"m1\"", "\"$id\"")},"ownMessage":false,"message":"Moi","photo":null,"time":"2026-01-01T10:01:00.000Z"}""")
        }
        // Takes the first action of each notification; the test expects only the two message
        // notifications to carry one.
        val replies = notifications.mapNotNull { it.actions?.firstOrNull()?.actionIntent }
        assertEquals(2, replies.size)
        assertTrue(replies.none { shadowOf(it).isCanceled })
        // Both reply intents remain live and each carries its own match_id extra.
        assertEquals(setOf("m1", "m2"), replies.map { shadowOf(it).savedIntent.getStringExtra("match_id") }.toSet())
    }

    @Test
    fun truncatedPushEndsWithoutHanging() {
        val bytes = deflated("[$offer]")
        // The handler gets the first half of the deflated bytes on a daemon thread; join waits at
        // most 10 seconds, so a hang fails the assertion instead of blocking the run.
        val handling = Thread { service.onMessageReceived(remote("offer", bytes.copyOf(bytes.size / 2))) }.apply { isDaemon = true; start(); join(10_000) }
        assertFalse(handling.isAlive)
        // Nothing may be stored from a partial payload.
        assertNull(TestHost.bg { app.itemStore.getOfferById("elias") })
    }

    @Test
    fun likeNotificationOpensTheLikers() {
        TestHost.register()
        push("like", offer)
        // single() requires exactly one notification: the like.
        val intent = shadowOf(notifications.single().contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestHost.settle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is LikersFragment)
    }

    @Test
    fun inlineReplyReachesTheServer() {
        TestHost.register()
        // Loads offers from the server, then likes one and sends the answer, which creates the
        // match that is replied to.
        LoadOffersWorker.enqueue()
        TestHost.settle()
        TestHost.bg { app.itemStore.getOfferById("elias")!!.let { it.response = SwipeAction.LIKE.ordinal; app.itemStore.updateOffer(it) } }
        RespondToOfferWorker.enqueue("elias")
        TestHost.settle()
        val matchId = TestHost.bg { app.itemStore.getLatestMatch()!!.id }
        val reply = SendMessageIntentService.createIntent(app, matchId, 7)
        // Attaches the reply text under "reply_text", the same way an inline reply from a
        // notification fills the intent.
        androidx.core.app.RemoteInput.addResultsToIntent(arrayOf(androidx.core.app.RemoteInput.Builder("reply_text").build()), reply,
            android.os.Bundle().apply { putCharSequence("reply_text", "Kiitos!") })
        val replyService = Robolectric.buildIntentService(SendMessageIntentService::class.java, reply).create().get()
        // onHandleIntent is not public, so it is called through reflection.
        val handle = SendMessageIntentService::class.java.getDeclaredMethod("onHandleIntent", android.content.Intent::class.java).apply { isAccessible = true }
        TestHost.bg { handle.invoke(replyService, reply) }
        TestHost.settle()
        assertEquals(listOf("Kiitos!"), server.messagesOf(matchId).map { it.text })
    }

    @Test
    fun reminderOnlyBeforeTheDailyGoal() {
        // Exactly one alarm is expected to be scheduled, and its PendingIntent must target
        // NotificationReceiver.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).scheduledAlarms.single()
        assertEquals(NotificationReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        NotificationReceiver().onReceive(app, null)
        assertEquals(1, notifications.size)
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Thirty swipes are taken here to reach the daily goal, after which the receiver posts
        // nothing.
        repeat(30) { app.incrementDailySwipes() }
        NotificationReceiver().onReceive(app, null)
        assertEquals(0, notifications.size)
    }
}
