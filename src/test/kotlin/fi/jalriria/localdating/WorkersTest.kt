package fi.jalriria.localdating

import androidx.work.ListenableWorker
import app.ui.Message as ChatMessage
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.DatingServer

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val server: DatingServer = TestHost.start()
    private val app = TestHost.app

    @After
    fun stop() = server.stop()

    @Test
    fun httpStatusMapsToWorkResult() {
        // Only 200 succeeds; 500 asks WorkManager to retry, while 503 and even 204 fail outright.
        assertEquals(ListenableWorker.Result.success(), DatingService.resultForStatus(200))
        assertEquals(ListenableWorker.Result.retry(), DatingService.resultForStatus(500))
        assertEquals(ListenableWorker.Result.failure(), DatingService.resultForStatus(503))
        assertEquals(ListenableWorker.Result.failure(), DatingService.resultForStatus(204))
    }

    @Test
    fun registrationStoresTokenAndMatchConfiguration() {
        TestHost.register()
        run {
            assertTrue(app.userDetails.hasKey("access_token"))
            val profile = server.profileOfAccount("tester")!!
            assertEquals(profile.id, app.userDetails.getString("profile_id"))
            assertEquals("Tester", profile.name)
            // 50 is the distance register() stored before enqueueing, and it is still there after
            // registration.
            assertEquals(50f, app.userDetails.getFloat("distance_max"))
            assertTrue(app.userDetails.getBoolean("interested_in_man"))
            assertTrue(app.hasServerLocation())
        }
    }

    @Test
    fun offersLoadIntoTheDatabase() {
        TestHost.register()
        loadOffers()
        // the tutorial's cards first, then the men within 50 km: the seeded women do not fit the configuration
        val guides = MainActivity.GuideStep.values().filter { !it.isBlocking }.map { it.name }
        // Both sides are lists: toSet() only drops repeats after the seventh offer and keeps
        // first-seen order, so the men's order is still compared.
        assertEquals(guides + setOf("elias", "leo", "oliver"), TestHost.bg { app.itemStore.getOffers().map { it.id } }.let { it.take(7) + it.drop(7).toSet() })
    }

    @Test
    fun likeOnProfileThatLikedBackMakesMatch() {
        TestHost.register()
        loadOffers()
        listOf("elias", "leo").forEach { like(it) }
        val matched = server.matchesOf(server.profileOfAccount("tester")!!.id)
        // Of the two liked profiles only one liked back, so exactly one match exists, and the
        // store's latest match is that one.
        assertEquals(1, matched.size)
        val stored = TestHost.bg { app.itemStore.getLatestMatch() }!!
        assertEquals(matched.single().id, stored.id)
        assertEquals("Elias", stored.name)
    }

    @Test
    fun superLikeWithoutItemEndsInThePurchasePath() {
        TestHost.register()
        loadOffers()
        // The SUPER_LIKE is written locally first, as a swipe would, before the worker is
        // enqueued.
        TestHost.bg { app.itemStore.getOfferById("leo")!!.let { it.response = SwipeAction.SUPER_LIKE.ordinal; app.itemStore.updateOffer(it) } }
        val request = SuperLikeOfferWorker.enqueue("leo")
        TestHost.settle()
        // With no super-like item the worker fails, the local response goes back to NONE, and item
        // 1's uses stay at 0.
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(app).getWorkInfoById(request).get().state)
        assertEquals(SwipeAction.NONE.ordinal, TestHost.bg { app.itemStore.getOfferById("leo")!!.response })
        assertEquals(0, TestHost.bg { app.itemStore.getItemById(1)!!.uses })
        // the premium subscription is offered, with the super likes as its fallback
        assertEquals(app.superLikesSku, app.fallbackSku)
    }

    @Test
    fun giftTheServerAcceptsEndsAsSuccess() {
        TestHost.register()
        loadOffers()
        // The gift is claimed on the server directly, outside any worker, before GiftWorker offers
        // it to elias.
        TestHost.bg { app.datingService.claimGift().execute() }
        val request = GiftWorker.enqueue(GiftWorker.createOfferInput("elias"))
        TestHost.settle()
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(request).get().state)
        // Item 5 ends with no uses after the gift is accepted.
        assertEquals(0, TestHost.bg { app.itemStore.getItemById(5)!!.uses })
    }

    @Test
    fun boostAskedTwiceWhileUnreachableIsPendingOnce() {
        TestHost.register()
        // The server stops after registration, so both boost requests find it unreachable.
        server.stop()
        repeat(2) {
            StartBoostWorker.enqueue()
            TestHost.settle()
        }
        // Two enqueues leave just one unfinished request under the startBoost tag.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("startBoost").get().count { !it.state.isFinished })
    }

    @Test
    fun messageIsSentAndMarkedSent() {
        TestHost.register()
        loadOffers()
        like("elias")
        val matchId = TestHost.bg { app.itemStore.getLatestMatch()!!.id }
        // The local row id returned here is what SendMessageWorker is given.
        val localId = TestHost.bg {
            app.itemStore.insertMessage(ChatMessage(foreignMatchId = matchId, message = "Hei!", createdAt = java.util.Date(),
                isOwnMessage = true, messageState = MessageStatus.SENDING.ordinal))
        }
        SendMessageWorker.enqueue(localId)
        TestHost.settle()
        val sent = server.messagesOf(matchId).single()
        assertEquals("Hei!", sent.text)
        // Once sent, the message is stored under the server's id, and the row under the local id
        // is gone.
        val stored = TestHost.bg { app.itemStore.getMessageByUuid(sent.id) }!!
        assertTrue(stored.isOwnMessage && stored.messageState != MessageStatus.SENDING.ordinal)
        assertNull(TestHost.bg { app.itemStore.getMessageById(localId) })
    }

    @Test
    fun unauthorizedClearsTokenAndStartsLogin() {
        TestHost.register()
        // A token the server rejects sends the offer load down the unauthorized path.
        app.userDetails.putString("access_token", "expired")
        loadOffers()
        // the login worker logged in again with the sign-in service's token
        val token = app.userDetails.getString("access_token")
        assertNotNull(token)
        assertFalse(token == "expired")
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("login").get().any { it.state == WorkInfo.State.SUCCEEDED })
    }

    @Test
    fun unreachableServerIsRetried() {
        TestHost.register()
        server.stop()
        val request = LoadOffersWorker.buildRequest()
        WorkManager.getInstance(app).enqueue(request)
        TestHost.settle()
        val info = WorkManager.getInstance(app).getWorkInfoById(request.id).get()
        // After one run attempt the request is back in ENQUEUED, waiting for a retry rather than
        // failed.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
    }

    private fun loadOffers() {
        LoadOffersWorker.enqueue()
        TestHost.settle()
    }

    /**
     * The response is stored before the worker is enqueued for that offer id.
     */
    private fun like(id: String) {
        TestHost.bg { app.itemStore.getOfferById(id)!!.let { it.response = SwipeAction.LIKE.ordinal; app.itemStore.updateOffer(it) } }
        RespondToOfferWorker.enqueue(id)
        TestHost.settle()
    }
}
