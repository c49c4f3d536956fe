/*
 * Declares the Retrofit HTTP API for login, registration, profile updates, offers, likers,
 * matches, messages, boosts, gifts, reports and purchase registration. Each method returns a Call
 * that the caller must execute or enqueue, and each path is relative to the base URL Retrofit is
 * built with. Form endpoints send url-encoded fields and multipart endpoints send parts, both
 * named by the PARAM constants. The companion also maps HTTP status codes to WorkManager results
 * for workers.
 */
package fi.jalriria.localdating

import androidx.work.Data
import androidx.work.ListenableWorker
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface DatingService {
    /**
     * The wire name comes from each constant's value, not its name; for example, PARAM_PRODUCT_ID
     * sends purchase_sku. Renaming a value changes the request format.
     */
    companion object {
        const val PARAM_OFFER_COUNT = "offer_count"
        const val PARAM_AFTER = "after"
        const val PARAM_OFFER_ID = "offerId"
        const val PARAM_ANSWER = "answer"
        const val PARAM_PROFILE_ID = "profileId"
        const val PARAM_REPORT = "report"
        const val PARAM_LAT = "lat"
        const val PARAM_LNG = "lng"
        const val PARAM_MATCH_ID = "matchId"
        const val PARAM_MESSAGE = "message"
        const val PARAM_MESSAGING_TOKEN = "messaging_token"
        const val PARAM_AB_TEST_CAPABILITY = "has_ab_test_capability"
        const val PARAM_FIREBASE_TOKEN = "firebase_token"
        const val PARAM_DESCRIPTION = "description"
        const val PARAM_BIRTH_DATE = "birth_date"
        const val PARAM_GENDER = "gender"
        const val PARAM_MIN_AGE = "min_age"
        const val PARAM_MAX_AGE = "max_age"
        const val PARAM_DISTANCE = "distance"
        const val PARAM_MATCH_GENDER = "match_gender"
        const val PARAM_EMAIL = "email"
        const val PARAM_NAME = "name"
        const val PARAM_EMAIL_CONSENT = "email_consent"
        const val PARAM_PHOTOS = "photos"
        const val PARAM_PRODUCT_ID = "purchase_sku"
        const val PARAM_PURCHASE_TOKEN = "purchase_token"

        const val PARAM_DELETE_UNFIT_OFFERS = "delete_unfit_offers"

        const val HTTP_STATUS_OK = 200

        /**
         * Only 200 succeeds and only exactly 500 retries; every other code, including 503,
         * redirects and 4xx, fails permanently. For example, 404 gives failure() and 500 gives
         * retry().
         */
        fun resultForStatus(statusCode: Int): ListenableWorker.Result {
            return when (statusCode) {
                HTTP_STATUS_OK -> ListenableWorker.Result.success()
                500 -> ListenableWorker.Result.retry()
                else -> ListenableWorker.Result.failure()
            }
        }
        /**
         * Same mapping, but success and failure carry outputData so observers can read it; retry
         * carries none.
         */
        fun resultForStatusWithOutput(statusCode: Int, outputData: Data): ListenableWorker.Result {
            return when (statusCode) {
                HTTP_STATUS_OK -> ListenableWorker.Result.success(outputData)
                500 -> ListenableWorker.Result.retry()
                else -> ListenableWorker.Result.failure(outputData)
            }
        }
    }

    /**
     * Sends the product id and purchase token as form fields and expects a list of items;
     * redeemPurchaseToken sends the same two fields but expects a single ItemResponse.
     */
    @FormUrlEncoded
    @POST("profile/subscribe")
    fun registerSubscriptionToken(@Field(PARAM_PRODUCT_ID) productId: String, @Field(PARAM_PURCHASE_TOKEN) purchaseToken: String): Call<List<ItemResponse>>

    @FormUrlEncoded
    @POST("profile/redeem")
    fun redeemPurchaseToken(@Field(PARAM_PRODUCT_ID) productId: String, @Field(PARAM_PURCHASE_TOKEN) purchaseToken: String): Call<ItemResponse>

    @GET("profile/subscription")
    fun subscription(): Call<SubscriptionResponse>

    /**
     * after is a paging cursor; Retrofit leaves out null query values, so a null after or
     * offerCount drops that parameter from the URL.
     */
    @GET("profile/offers")
    fun offers(@Query(PARAM_AFTER) after: String?, @Query(PARAM_OFFER_COUNT) offerCount: Long? = null): Call<List<OfferResponse>>

    @GET("profile/boost")
    fun getBoost(): Call<BoostDetails>

    @POST("profile/boost")
    fun startBoost(): Call<BoostResponse>

    /**
     * Uses the same nullable after cursor as offers.
     */
    @GET("profile/matches")
    fun matches(@Query(PARAM_AFTER) after: String?): Call<List<MatchResponse>>

    @GET("profile/messages")
    fun messages(@Query(PARAM_AFTER) after: String?): Call<List<MessageResponse>>

    @GET("profile/likers")
    fun likers(): Call<List<OfferResponse>>

    @GET("profile/viewers")
    fun getViewers(): Call<ViewersResponse>

    @GET("profile/popularity")
    fun popularity(): Call<ResponseBody>

    @GET("profile/mail/verification")
    fun verifyMail(): Call<ResponseBody>

    @POST("profile/force/{$PARAM_OFFER_ID}")
    fun forceOffer(@Path(PARAM_OFFER_ID) offerId: String): Call<ResponseBody>

    @POST("profile/claim_gift")
    fun claimGift(): Call<ResponseBody>

    @POST("profile/gift/offers/{$PARAM_OFFER_ID}")
    fun giftOffer(@Path(PARAM_OFFER_ID) offerId: String): Call<ResponseBody>

    @POST("profile/gift/matches/{$PARAM_MATCH_ID}")
    fun giftMatch(@Path(PARAM_MATCH_ID) matchId: String): Call<ResponseBody>

    @POST("profile/superlike/{$PARAM_OFFER_ID}")
    fun superLikeOffer(@Path(PARAM_OFFER_ID) offerId: String): Call<ResponseBody>

    /**
     * answer is sent as a URL-encoded path segment, not as a field.
     */
    @POST("profile/offers/{$PARAM_OFFER_ID}/{$PARAM_ANSWER}")
    fun respondToOffer(@Path(PARAM_OFFER_ID) offerId:String, @Path(PARAM_ANSWER) answer:String): Call<MatchResponse>

    @POST("profile/likers/{likerId}/{$PARAM_ANSWER}")
    fun respondToLiker(@Path("likerId") likerId:String, @Path(PARAM_ANSWER) answer:String): Call<MatchResponse>

    @FormUrlEncoded
    @POST("profile/matches/{$PARAM_MATCH_ID}/report")
    fun reportMatch(@Path(PARAM_MATCH_ID) matchId: String, @Field(PARAM_REPORT) report: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("profile/offers/{$PARAM_OFFER_ID}/report")
    fun reportOffer(@Path(PARAM_OFFER_ID) offerId: String, @Field(PARAM_REPORT) report: String): Call<ResponseBody>

    /**
     * The parameter named offerId fills the profileId placeholder.
     */
    @FormUrlEncoded
    @POST("profile/profiles/{$PARAM_PROFILE_ID}/report")
    fun reportProfile(@Path(PARAM_PROFILE_ID) offerId: String, @Field(PARAM_REPORT) report: String): Call<ResponseBody>

    /**
     * Coordinates go as Float form fields, written with their toString.
     */
    @FormUrlEncoded
    @POST("profile/location")
    fun updateLocation(@Field(PARAM_LAT) lat: Float, @Field(PARAM_LNG) lng: Float): Call<ResponseBody>

    @FormUrlEncoded
    @POST("profile/register_messaging_token")
    fun updateMessagingToken(@Field(PARAM_MESSAGING_TOKEN) token: String, @Field(PARAM_AB_TEST_CAPABILITY) hasAbTestCapability: Boolean): Call<ResponseBody>

    @POST("profile/reward")
    fun reward(): Call<ResponseBody>

    @POST("profile/offer_reward")
    fun getOfferReward(): Call<ResponseBody>

    /**
     * Trades a Firebase token for an AuthenticationResponse, whose save() stores the token and
     * match configuration.
     */
    @POST("login")
    @FormUrlEncoded
    fun login(@Field(PARAM_FIREBASE_TOKEN) firebaseToken: String): Call<AuthenticationResponse>

    /**
     * All twelve parts are non-null, with photos and birthDate sent as Strings; update sends the
     * same fields minus the token, plus deleteUnfit.
     */
    @Multipart
    @POST("register")
    fun register(@Part(PARAM_FIREBASE_TOKEN) firebaseToken: String,
                 @Part(PARAM_MIN_AGE) minAge: Int,
                 @Part(PARAM_MAX_AGE) maxAge: Int,
                 @Part(PARAM_DISTANCE) distance: Float,
                 @Part(PARAM_MATCH_GENDER) matchGender: Int,
                 @Part(PARAM_NAME) name: String,
                 @Part(PARAM_BIRTH_DATE) birthDate: String,
                 @Part(PARAM_GENDER) gender: Int,
                 @Part(PARAM_EMAIL) email: String,
                 @Part(PARAM_EMAIL_CONSENT) emailConsent: Boolean,
                 @Part(PARAM_PHOTOS) photos: String,
                 @Part(PARAM_DESCRIPTION) description: String): Call<AuthenticationResponse>

    /**
     * Returns only the match configuration, with no new access token.
     */
    @Multipart
    @POST("profile")
    fun update(@Part(PARAM_MIN_AGE) minAge: Int,
               @Part(PARAM_MAX_AGE) maxAge: Int,
               @Part(PARAM_DISTANCE) distance: Float,
               @Part(PARAM_MATCH_GENDER) matchGender: Int,
               @Part(PARAM_NAME) name: String,
               @Part(PARAM_BIRTH_DATE) birthDate: String,
               @Part(PARAM_GENDER) gender: Int,
               @Part(PARAM_EMAIL) email: String,
               @Part(PARAM_EMAIL_CONSENT) emailConsent: Boolean,
               @Part(PARAM_PHOTOS) photos: String,
               @Part(PARAM_DESCRIPTION) description: String,
               @Part(PARAM_DELETE_UNFIT_OFFERS) deleteUnfit: Boolean): Call<MatchConfigurationResponse>

    @Multipart
    @POST("photo")
    fun photo(@Part photo: MultipartBody.Part) : Call<PhotoResponse>

    /**
     * image may be null; Retrofit skips a null part, so the message is sent as text only.
     */
    @Multipart
    @POST("profile/matches/{$PARAM_MATCH_ID}/messages")
    fun messageMatch(
        @Path(PARAM_MATCH_ID) matchId: String, @Part(PARAM_MESSAGE) message: String,
        @Part image: MultipartBody.Part?) : Call<MessageResponse>
}
