/*
 * Tests the matches, chat and likers screens of MainActivity against a DatingServer created for
 * each test. Helpers set up the starting state: matchFromDeck likes through the deck until a match
 * exists and returns its id, likersGrid opens the likers screen, and openChat opens a
 * conversation. Every UI step is followed by TestHost.settle. Assertions compare the UI, the local
 * itemStore and the server's records. Where a failure is provoked, they also check that
 * TestHost.uncaught stays empty.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import app.ui.DialogResultFragment
import app.ui.LikersFragment
import app.ui.MatchDetailFragment
import app.ui.OffersFragment
import app.ui.SendImageMessageFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.DatingServer
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MatchesTest {
    private val server: DatingServer = TestHost.start()
    private val app = TestHost.app
    private lateinit var activity: MainActivity

    @After
    fun stop() = server.stop()

    private fun screen() = TestHost.screen(activity)

    private fun tap(id: Int) = TestHost.tap(activity, id)

    /**
     * The row must already be laid out, or findViewHolderForAdapterPosition returns null and the
     * !! throws.
     */
    private fun RecyclerView.tapRow(position: Int) {
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestHost.settle()
    }

    /** A registered user past the tutorial likes the first profile on the deck that likes everyone; the match's id. */
    private fun matchFromDeck(): String {
        activity = TestHost.launch()
        val deck = screen() as OffersFragment
        // Says nope until a profile that likes back is on top, then likes it. single() fails
        // unless exactly one match was made.
        while (deck.currentOffer()!!.id !in setOf("elias", "oliver")) tap(R.id.nope_button)
        tap(R.id.like_button)
        return server.matchesOf(server.profileOfAccount("tester")!!.id).single().id
    }

    /** A registered user past the tutorial, on the likers screen: its grid. */
    private fun likersGrid(): RecyclerView {
        activity = TestHost.launch()
        activity.showLikers()
        TestHost.settle()
        return screen().view!!.findViewById(R.id.likers_list)
    }

    private fun openChat(matchId: String) {
        activity.openConversation(matchId)
        TestHost.settle()
    }

    @Test
    fun afterAMatchTheMatchesScreenListsItAndTheChatOpens() {
        val matchId = matchFromDeck()
        assertTrue(screen() is MatchDetailFragment)
        tap(R.id.btn_keep_swiping)
        activity.showMatches()
        TestHost.settle()
        val row = screen().view!!.findViewById<RecyclerView>(R.id.matches_list)
        // Two items: row 0, which leads to the likers purchase in another test, and the new match
        // in row 1.
        assertEquals(2, row.adapter!!.itemCount)
        row.tapRow(1)
        assertTrue(screen() is MatchChatFragment)
        // Opening the chat must mark the match OPENED in the local store.
        assertEquals(ReadStatus.OPENED.ordinal, TestHost.bg { app.itemStore.getMatchById(matchId)!!.readStatus })
    }

    @Test
    fun typedMessageReachesTheServerAndShowsAsSent() {
        val matchId = matchFromDeck()
        openChat(matchId)
        screen().view!!.findViewById<EditText>(R.id.message_input).setText("Hei Elias")
        tap(R.id.send_button)
        assertEquals(listOf("Hei Elias"), server.messagesOf(matchId).map { it.text })
        // single() requires exactly one stored message, so the server's copy must have replaced
        // the local sending copy rather than been added beside it.
        val stored = TestHost.value(app.itemStore.observeMessages(matchId)).single()
        // the local copy in sending state is replaced by the server's
        assertEquals(server.messagesOf(matchId).single().id, stored.remoteId)
        assertTrue(stored.isOwnMessage && stored.messageState != MessageStatus.SENDING.ordinal)
        assertEquals(1, screen().view!!.findViewById<RecyclerView>(R.id.messages_recycler).adapter!!.itemCount)
    }

    @Test
    fun replyIsReceivedAndUnreadUntilTheChatOpens() {
        val matchId = matchFromDeck()
        val match = server.matchesOf(server.profileOfAccount("tester")!!.id).single()
        // The reply comes from whichever of the two liking profiles is part of the match.
        server.reply(matchId, if (match.a == "elias" || match.b == "elias") "elias" else "oliver", "Moi!")
        // The message-loading worker is enqueued directly, and settle runs it.
        androidx.work.WorkManager.getInstance(app).enqueue(LoadMessagesWorker.buildRequest())
        TestHost.settle()
        val received = TestHost.bg { app.itemStore.getLatestMessage()!! }
        assertEquals("Moi!" to false, received.message to received.isOwnMessage)
        // The reply counts as unread (1) until the chat is opened, and then the count must drop to
        // 0.
        assertEquals(1, TestHost.value(app.itemStore.observeNotificationCounts()).unreadCount)
        openChat(matchId)
        assertEquals(0, TestHost.value(app.itemStore.observeNotificationCounts()).unreadCount)
    }

    @Test
    fun imageMessageUploadsItsPhoto() {
        val matchId = matchFromDeck()
        openChat(matchId)
        tap(R.id.attach_image_button)
        val photo = File(app.filesDir, "sunset.png").apply { writeBytes(DatingServer.solidPng(7)) }
        // The pending image-picker intent is answered with the Uri of a small PNG written to
        // filesDir.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        TestHost.settle()
        assertTrue(screen() is SendImageMessageFragment)
        screen().view!!.findViewById<EditText>(R.id.caption_input).setText("Look")
        tap(R.id.send_button)
        val sent = server.messagesOf(matchId).single()
        assertEquals("Look", sent.text)
        // The photo is fetched back from the server with the X-Package-Name header. Non-empty
        // bytes show that the upload was stored.
        val download = java.net.URL("${server.baseUrl}/photos/${sent.photo}").openConnection().apply { setRequestProperty("X-Package-Name", app.packageName) }
        assertTrue((download.getInputStream().use { it.readBytes() }).isNotEmpty())
    }

    @Test
    fun likersHeaderLeadsANonSubscriberToThePurchase() {
        matchFromDeck()
        activity.showMatches()
        TestHost.settle()
        // Row 0 is tapped, which for a non-subscriber starts a purchase that fails here.
        screen().view!!.findViewById<RecyclerView>(R.id.matches_list).tapRow(0)
        // billing answers unpaid here: the purchase fails and its explanation offers to try again
        assertTrue(screen().childFragmentManager.fragments.plus(activity.supportFragmentManager.fragments).any { it is DialogResultFragment })
        assertTrue(screen() !is LikersFragment)
    }

    @Test
    fun aMissingChatClosesAndAReportOfflineKeepsTheMatch() {
        val matchId = matchFromDeck()
        // An unknown match id must not leave the chat screen open.
        openChat("no-such-match")
        assertTrue(screen() !is MatchChatFragment)
        openChat(matchId)
        // The server is stopped before the report, so the report request fails. No exception may
        // escape, the chat stays open and the match stays stored.
        server.stop()
        shadowOf(activity).clickMenuItem(R.id.action_report)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        TestHost.findInput(dialog.window!!.decorView)!!.setText("Rude")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle()
        assertEquals(listOf<Throwable>(), TestHost.uncaught)
        assertTrue(screen() is MatchChatFragment)
        assertTrue(TestHost.bg { app.itemStore.getMatchById(matchId) } != null)
    }

    @Test
    fun eachScreenObservesOnlyWhileItsViewLives() {
        val matchId = matchFromDeck()
        tap(R.id.btn_keep_swiping)
        // The first entry does nothing, so the screen already showing after keep swiping is
        // checked too.
        val opens = listOf({}, { activity.showMatchDetail(matchId) }, { activity.showMatches() }, { activity.showLikers() }, { activity.openConversation(matchId) })
        for (open in opens) {
            open()
            TestHost.settle()
            val shown = screen()
            // The observer count is taken while the screen's view is live, before another screen
            // covers it.
            val observers = (shown.lifecycle as LifecycleRegistry).observerCount
            // another screen covers it, and going back makes its view again
            activity.showLikers()
            TestHost.settle()
            activity.supportFragmentManager.popBackStack()
            TestHost.settle()
            assertSame(shown, screen())
            // After going back, the view is made again. The count must match the earlier one, so
            // observers tied to the old view must have been removed. The class name labels a
            // failure.
            assertEquals(shown.javaClass.simpleName, observers, (shown.lifecycle as LifecycleRegistry).observerCount)
        }
    }

    @Test
    fun answerGoesToTheLikerTappedEvenWhenTheListChanges() {
        val grid = likersGrid()
        val adapter = grid.adapter as LikersFragment.LikerAdapter
        val tapped = adapter.likers!![0]
        // the answer waits behind other background work while a newer list arrives
        val gate = CountDownLatch(1)
        // runInBackground uses the single background thread, so blocking it here holds up the like
        // that the click queues next.
        unnamed.runInBackground { gate.await() }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.like).performClick()
        // The list is reversed while the like is still waiting. The like must still go to the
        // liker who was tapped, not to whoever now sits at position 0.
        adapter.likers = adapter.likers!!.reversed()
        gate.countDown()
        TestHost.settle()
        // a tap while a change is pending has no position, and answers no one
        val pending = grid.findViewHolderForAdapterPosition(0)!!
        // notifyDataSetChanged leaves the holder without a position, so the reply click that
        // follows must answer no one and throw nothing.
        adapter.notifyDataSetChanged()
        pending.itemView.findViewById<View>(R.id.reply).performClick()
        TestHost.settle()
        assertEquals(listOf<Throwable>(), TestHost.uncaught)
        // Exactly one like is recorded, and it goes to the tapped liker.
        assertEquals(mapOf(tapped.id to "like"), server.profileOfAccount("tester")!!.likes)
    }

    @Test
    fun likingBackALikerMakesAMatch() {
        val grid = likersGrid()
        // The grid shows two likers. Liking back the first must create one match on the server and
        // one in the local store.
        assertEquals(2, grid.adapter!!.itemCount)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.like).performClick()
        TestHost.settle()
        assertEquals(1, server.matchesOf(server.profileOfAccount("tester")!!.id).size)
        assertEquals(1, TestHost.value(app.itemStore.observeMatches()).size)
    }
}
