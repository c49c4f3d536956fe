/*
 * Parses server JSON with Gson into response types and checks their conversion to stored models,
 * plus the precedence rules of OfferCause.resolve.
 */
package fi.jalriria.localdating

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerResponseTest {
    /**
     * The X pattern letter accepts the trailing Z of the server's timestamps as UTC.
     */
    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create()

    private val offerJson = """{"id":"o1","distance":3.5,"type":1,"time":"2026-01-02T03:04:05.000Z",
        "profile":{"id":"p1","name":"Aino","age":29,"photo":"ph1","photos":["ph2"],"description":"hi","gender_id":2}}"""

    @Test
    fun offerResponseBecomesOfferAndLiker() {
        val response = gson.fromJson(offerJson, OfferResponse::class.java)
        val offer = response.toOffer(SortOrder.OUT_OF_ORDER)
        assertEquals("o1", offer.id)
        // photoUris comes from the "photos" array only, not from the single "photo" field.
        assertEquals(listOf("ph2"), offer.photoUris)
        assertEquals(SwipeAction.NONE.ordinal, offer.response)
        assertEquals(SortOrder.OUT_OF_ORDER.ordinal, offer.fetchType)
        // Epoch milliseconds of the "time" field parsed as UTC.
        assertEquals(1767323045000L, offer.createdAt.time)
        // a liker is keyed by the person, not by the offer
        assertEquals("p1", response.toLiker().id)
        // offerCause is an index into OfferCause.values(); its label resource is formatted with
        // the profile's name.
        val label = RuntimeEnvironment.getApplication().getString(OfferCause.values()[offer.offerCause].labelRes, "Aino")
        assertEquals("Aino was boosted and liked you back", label)
    }

    @Test
    fun itemResponsesKeepAnAbsentNextTime() {
        // A null nextAvailableAt must stay null on the item rather than become a default time.
        val items = gson.fromJson("""{"items":[{"itemId":1,"uses":2,"nextAvailableAt":null}]}""", ItemsResponse::class.java)
        val item = items.items!!.single().toItem()
        assertEquals(1, item.id)
        assertEquals(2, item.uses)
        assertNull(item.nextAvailableAt)
    }

    @Test
    fun offerCauseResolution() {
        // Cases in argument order: PREMIUM beats BOOST, BOOST beats SUPER_LIKED, REGULAR followed
        // by SUPER_LIKED yields SUPER_LIKED_BY (neither argument), SUPER_LIKED followed by REGULAR
        // stays SUPER_LIKED, and BOOST followed by REGULAR gives REGULAR.
        assertEquals(OfferCause.PREMIUM, OfferCause.resolve(OfferCause.PREMIUM, OfferCause.BOOST))
        assertEquals(OfferCause.BOOST, OfferCause.resolve(OfferCause.SUPER_LIKED, OfferCause.BOOST))
        assertEquals(OfferCause.SUPER_LIKED_BY, OfferCause.resolve(OfferCause.REGULAR, OfferCause.SUPER_LIKED))
        assertEquals(OfferCause.SUPER_LIKED, OfferCause.resolve(OfferCause.SUPER_LIKED, OfferCause.REGULAR))
        assertEquals(OfferCause.REGULAR, OfferCause.resolve(OfferCause.BOOST, OfferCause.REGULAR))
    }
}
