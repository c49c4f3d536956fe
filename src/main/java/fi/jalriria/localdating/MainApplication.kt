package fi.jalriria.localdating

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.ui.Offer
import app.ui.PhotoUploader
import app.ui.SkuConfirmFragment
import app.ui.enqueueChain
import app.ui.isAlphanumeric
import billing.ActivityProvider
import billing.BillingApplication
import billing.FunctionCallback
import billing.PurchaseResult
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.jalriria.iap.ProductType
import fi.jalriria.iap.QueueEventListeners
import location.LocationHelper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import unnamed.runOnMainThread

/**
 * Both names refer to this class.
 */
typealias LocalDatingApplication = MainApplication

/**
 * The app: its settings, local database, server connection, notifications, guides, purchases and
 * ads.
 */
class MainApplication : BillingApplication(), Configuration.Provider {

    companion object {
        /** Dates travel to and from the server as ISO-8601 text in UTC. */
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // The 'Z' is literal text, so the zone must stay UTC for it to hold.
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * X reads a literal Z as well as offsets such as +02, so text in DATE_FORMAT's form
         * parses.
         */
        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create()

        /** The loads that refresh everything from the server, in order. */
        fun defaultRequests(): List<OneTimeWorkRequest> = listOf(
            LoadItemsWorker.buildRequest(),
            LoadOffersWorker.buildRequest(),
            LoadMatchesWorker.buildRequest(),
            LoadMessagesWorker.buildRequest(),
            LoadLikersWorker.buildRequest()
        )

        /** The order in which SubscribeActivity tries purchase, buy wall and onboarding help. */
        enum class SubscriptionStrategy {
            // Matched by name against the "subscription_strategy" remote value, so renaming a
            // constant sends that value to the default.
            SOLNEZO_HELP, HELP_SOLNEZO, SUBSCRIBE_SOLNEZO, SUBSCRIBE_SOLNEZO_HELP, SUBSCRIBE_HELP, SUBSCRIBE_HELP_SOLNEZO
        }
    }

    enum class DialogEventType { POSITIVE, NEGATIVE, NEUTRAL }

    data class DialogEvent(val requestCode: Int?, val type: DialogEventType)

    /**
     * The same file PreferenceManager's default preferences use.
     */
    val preferences: SharedPreferences by lazy { getSharedPreferences("${packageName}_preferences", MODE_PRIVATE) }

    val userDetails by lazy { UserDetails(gson, preferences) }

    /**
     * Opened at first use; a schema change needs a migration added here.
     */
    private val database by lazy {
        Room.databaseBuilder(this, DatingDatabase::class.java, "local_dating")
            .addMigrations(AddPhotoAndDescriptionColumnsMigration())
            .build()
    }

    val itemStore: LocalDatingDao get() = database.getDao()

    /** The server's address, without a trailing slash: the apiBaseUrl setting, else the resource. */
    val apiBaseUrl: String
        get() = (System.getProperty("apiBaseUrl") ?: getString(R.string.api_base_url)).trimEnd('/')

    val httpClient: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(AuthTokenInterceptor(this)).build() }

    /**
     * Built once, so apiBaseUrl is read once here. Retrofit needs the trailing slash: "api//"
     * trims to "api" and becomes "api/".
     */
    val datingService: DatingService by lazy {
        Retrofit.Builder()
            .baseUrl("$apiBaseUrl/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(DatingService::class.java)
    }

    override val purchaseEvents = QueueEventListeners<PurchaseResult>()

    val dialogEventListeners = QueueEventListeners<DialogEvent>()

    private val installEventListeners = QueueEventListeners<Boolean>()
    fun installEvents() = installEventListeners

    override val activityProvider = ActivityProvider()

    override val publicKey: String get() = getString(R.string.billing_public_key)

    override val storeId = "google_play"

    val premiumSku = "premium_monthly_free_trial_11_99_2"
    val premiumMonthlySku = "premium_monthly_free_trial_6_99"
    val quarterlySku = "premium_quaterly_no_trial_14_99"
    val premiumYearlySku = "premium_yearly"
    val oneTimePremiumSku = "one_time_premium_29_99"
    val superLikesSku = "super_likes"
    val boostSku = "boost"
    val messageSku = "message"
    val giftSku = "gift"
    val premiumSkus = listOf(premiumSku, premiumMonthlySku, quarterlySku, premiumYearlySku)
    val oneTimePremiumSkus = listOf(oneTimePremiumSku)

    /** An item SKU to buy when the subscription that was asked for fails. */
    var fallbackSku: String? = null

    /**
     * Default settings; the instance is built on the first getInstance(context).
     */
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    override fun getSubscriptionSkus() = premiumSkus

    override fun getProductSkus() = listOf(superLikesSku, boostSku, messageSku, giftSku)

    override fun getInAppSkus() = oneTimePremiumSkus

    /**
     * An unset or unknown value gives SUBSCRIBE_SOLNEZO_HELP.
     */
    val subscriptionStrategy: SubscriptionStrategy
        get() = getOptionalRemoteString("subscription_strategy")
            ?.let { name -> SubscriptionStrategy.values().firstOrNull { it.name == name } }
            ?: SubscriptionStrategy.SUBSCRIBE_SOLNEZO_HELP

    override fun onCreate() {
        // Registered first so activityProvider sees the first activity created.
        registerActivityLifecycleCallbacks(activityProvider)
        // Skipped when Firebase is already running or the resource holds no options.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseOptions.fromResource(this)?.let { FirebaseApp.initializeApp(this, it) }
        // Started on demand from getWorkManagerConfiguration, so the workers' WorkManager.getInstance() finds it.
        WorkManager.getInstance(this)
        super.onCreate()
        // Only a verified purchase's event carries its token: it goes to the server.
        eventQueue.addListener(FunctionCallback { event ->
            val sku = event.skuId ?: return@FunctionCallback
            // Events without a SKU or token are ignored.
            val token = event.purchaseToken ?: return@FunctionCallback
            if (event.type == ProductType.SUBSCRIPTION) {
                // A missing request code is sent as -1.
                RegisterSubscriptionTokenWorker.enqueue(this, sku, token, event.requestCode ?: -1)
            } else if (event.type == ProductType.ITEM) {
                // The token stays stored under the SKU until clearPendingSku removes it.
                preferences.edit().putString("pending_sku_$sku", token).apply()
                RedeemPurchaseTokenWorker.enqueue(sku, token, event.requestCode ?: -1)
            }
        })
        loadAds()
        scheduleSwipeReminder()
    }

    /** Every evening NotificationReceiver reminds the user of the daily swipe goal, if not met. */
    private fun scheduleSwipeReminder() {
        // Today at 19:00, or tomorrow once that has passed; seconds and milliseconds keep their
        // current values.
        val evening = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 19)
            set(java.util.Calendar.MINUTE, 0)
            if (before(java.util.Calendar.getInstance())) add(java.util.Calendar.DAY_OF_YEAR, 1)
        }
        // FLAG_IMMUTABLE exists from API 23, and a mutability flag is required from API 31.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        // Request code 0 and the same intent give the same PendingIntent on each start, so the
        // alarm replaces the earlier one instead of adding another.
        val intent = PendingIntent.getBroadcast(this, 0, Intent(this, NotificationReceiver::class.java), flags)
        (getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager)
            .setInexactRepeating(android.app.AlarmManager.RTC, evening.timeInMillis, android.app.AlarmManager.INTERVAL_DAY, intent)
    }

    /**
     * Subscribes; with allowConsent, a subscription the store already holds is registered with
     * the server instead of bought again.
     */
    fun subscribeSku(sku: String, requestCode: Int, allowConsent: Boolean) {
        // Without consent no store lookup is made and a purchase always starts.
        val existing = if (allowConsent) existingSubscriptionToken(sku) else null
        if (existing != null) {
            RegisterSubscriptionTokenWorker.enqueue(this, sku, existing, requestCode)
        } else {
            subscribe(sku, requestCode)
        }
    }

    /**
     * A String or null third argument picks this overload; it passes registerInvalid true.
     */
    fun subscribeSku(sku: String, requestCode: Int, fallback: String?) = subscribeWithFallback(sku, requestCode, fallback, true)

    /**
     * Any failure, or no matching verified purchase, gives null and so a new purchase.
     */
    private fun existingSubscriptionToken(sku: String): String? = try {
        @Suppress("DEPRECATION")
        billingClient?.connection?.client?.queryPurchases(com.android.billingclient.api.BillingClient.SkuType.SUBS)
            ?.purchasesList?.firstOrNull { it.skus.contains(sku) && billingClient!!.verify(it) }?.purchaseToken
    } catch (e: Exception) {
        null
    }

    /**
     * Subscribes to the preferred subscription; if that fails, the fallback item is bought instead.
     * From a screen, SubscribeActivity runs this and then the buy wall and help of the strategy.
     * A registration the server refused (registerInvalid false) buys again at once.
     */
    fun subscribeWithFallback(preferredSubscription: String, requestCode: Int, fallback: String?, registerInvalid: Boolean) {
        val activity = activityProvider.activity
        // With a screen to show, the launch action takes over and fallbackSku is left unchanged.
        if (registerInvalid && activity != null) {
            runOnMainThread {
                (if (fallback != null) SubscribeLaunchAction(activity, this, fallback) else SubscribeDefaultLaunchAction(activity, this, preferredSubscription))()
            }
            return
        }
        // Set before subscribing, so the purchase flow can find it.
        fallbackSku = fallback
        runOnMainThread { subscribeSku(preferredSubscription, requestCode, registerInvalid) }
    }

    /** The server asked for payment for an item: subscribe, with the item as the fallback. */
    fun resubscribeWithFallback(sku: String) {
        // These match the codes of the create…Fragment confirm screens; any other SKU gets 5345.
        val requestCode = when (sku) {
            superLikesSku -> 17390
            boostSku -> 17391
            messageSku -> 17393
            giftSku -> 17398
            else -> 5345
        }
        subscribeWithFallback(premiumSku, requestCode, sku, true)
    }

    /** The server asked for a subscription. */
    fun handlePaymentRequired() = subscribeWithFallback(premiumSku, 27390, null, true)

    fun reloadBilling() = refresh()

    /** The item was redeemed or refused for good: it is no longer pending and can be bought again. */
    fun clearPendingSku(skuId: String) {
        preferences.edit().remove("pending_sku_$skuId").apply()
        // Consumed on the main thread, after the pending entry is gone.
        runOnMainThread { consume(skuId) }
    }

    fun onRedeemFailed(skuId: String, requestCode: Int) {
        AppLog.logDebug("LocalDating", "redeeming $skuId failed")
        // Published on the main thread, so listeners run there.
        runOnMainThread { purchaseEvents.publish(PurchaseResult(requestCode, false)) }
    }

    fun hasActiveSubscription() = userDetails.isSubscriptionActive()

    /** Whether the item (1 super like, 2 boost, 3 message, 5 gift) has a use left. */
    fun hasItem(id: Int): Boolean = (itemStore.getItemById(id)?.uses ?: 0) > 0

    /**
     * Remote Config gives "" for an unknown key, so empty counts as unset.
     */
    fun getOptionalRemoteString(key: String): String? =
        FirebaseRemoteConfig.getInstance().getString(key).takeIf { it.isNotEmpty() }

    /** Firebase Test Lab runs the app with this system setting. */
    fun isTestMode() = Settings.System.getString(contentResolver, "firebase.test.lab") == "true"

    val installedAtMs: Long
        get() = packageManager.getPackageInfo(packageName, 0).firstInstallTime

    /**
     * Keyed by the step's name, so renaming a step shows its guide again.
     */
    fun hasSeenGuide(step: MainActivity.GuideStep) = preferences.getBoolean("guide_seen_${step.name}", false)

    fun markGuideSeen(step: MainActivity.GuideStep) = preferences.edit().putBoolean("guide_seen_${step.name}", true).apply()

    /**
     * The tutorial's cards, ahead of the offers: one for each step that opens buttons of the deck,
     * until it is seen. The card's id is the step's name, and it shows the step's text.
     */
    fun insertGuideOffers() = MainActivity.GuideStep.values()
        .filter { !it.isBlocking && !hasSeenGuide(it) && itemStore.getOfferById(it.name) == null }
        .forEach {
            // The id lookup in the filter keeps a card from going in twice. Date(ordinal) is
            // milliseconds after the epoch, so guide cards are older than any server offer and
            // keep the steps' order.
            itemStore.insertOffer(Offer(it.name, "", 0, "android.resource://$packageName/${R.drawable.photo_placeholder}", null, getString(it.textRes), 0f,
                OfferCause.GUIDE.ordinal, SwipeAction.NONE.ordinal, Date(it.ordinal.toLong()), SortOrder.OUT_OF_ORDER.ordinal))
        }

    fun hasReceivedGift() = userDetails.getBoolean("received_gift")

    /**
     * The device's time zone decides the day, so the count starts over at local midnight; earlier
     * days' keys stay in the preferences.
     */
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    val dailySwipeCount: Int get() = preferences.getInt("daily_swipes_${today()}", 0)

    /**
     * Read then written: 4 swipes stored for today become 5.
     */
    fun incrementDailySwipes() = preferences.edit().putInt("daily_swipes_${today()}", dailySwipeCount + 1).apply()

    fun hasLocation() = userDetails.hasKey("lat") && userDetails.hasKey("lng")

    fun hasServerLocation() = userDetails.hasKey("server_lat") && userDetails.hasKey("server_lng")

    /** Asks the device for its location; a fix is stored and posted to the server. */
    fun requestLocationSettings() {
        LocationHelper.requestLocation(this) { location ->
            userDetails.putFloat("lat", location.latitude.toFloat())
            // Stored only when a fix arrives, then posted by UpdateLocationWorker.
            userDetails.putFloat("lng", location.longitude.toFloat())
            UpdateLocationWorker.enqueueWork()
        }
    }

    /** A photo's address on the server; a local image is returned as it is. */
    fun buildPhotoUrl(photo: String): String = if (photo.isAlphanumeric()) "$apiBaseUrl/photos/$photo" else photo

    val firstValidProfileImage: String?
        get() = userDetails.getCandidateList("profile_images_candidates")
            ?.firstOrNull { it.valid == true }?.image?.let { buildPhotoUrl(it) }

    /**
     * Uploads the valid profile photos that are still local and stores their server ids in their
     * place. False when an upload fails.
     */
    fun uploadProfileImages(): Boolean {
        // No candidate list means nothing to upload.
        val candidates = userDetails.getCandidateList("profile_images_candidates") ?: return true
        val uploaded = candidates.map { candidate ->
            val image = candidate.image
            // Invalid, empty and already uploaded entries pass unchanged.
            if (candidate.valid != true || image == null || image.isAlphanumeric()) return@map candidate
            // map is inline, so this return leaves the function: nothing is stored, and photos
            // uploaded earlier in this pass go up again on the next call.
            val part = PhotoUploader.createPhotoPart(this, image) ?: return false
            // Blocks, so this must run off the main thread.
            val response = datingService.photo(part).execute()
            if (!response.isSuccessful) return false
            candidate.copy(image = response.body()!!.id)
        }
        userDetails.putCandidateList("profile_images_candidates", uploaded)
        return true
    }

    /** After a login: data of another profile is dropped, and everything is loaded again. */
    fun onLoginChanged(profileChanged: Boolean) {
        // Room refuses clearAllTables on the main thread; the tables are emptied before the loads
        // are queued to fill them.
        if (profileChanged) database.clearAllTables()
        // The loads run one after another, in defaultRequests' order.
        WorkManager.getInstance(this).enqueueChain(defaultRequests())
        if (userDetails.hasKey("messaging_token")) RegisterMessagingTokenWorker.enqueue()
    }

    fun buildNotification(title: String, text: String, intent: PendingIntent): NotificationCompat.Builder {
        // A channel is required from API 26; creating one that exists changes only its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel("default", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        return NotificationCompat.Builder(this, "default")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(intent)
            .setAutoCancel(true)
    }

    /**
     * Extras do not make PendingIntents differ, so the request code keeps them apart, and
     * FLAG_UPDATE_CURRENT puts the newest extras into an existing one. Two ids with the same hash
     * share one intent, and the latest extras win.
     */
    private fun pendingIntent(requestCode: Int, intent: Intent): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        return PendingIntent.getActivity(this, requestCode, intent, flags)
    }

    /**
     * CLEAR_TOP closes the screens above an existing MainActivity.
     */
    private fun mainIntent() = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** Opens the conversation with the match. */
    fun createNotificationPendingIntent(matchId: String) =
        pendingIntent(matchId.hashCode(), mainIntent().putExtra(MainActivity.EXTRA_MATCH_ID, matchId))

    /** Opens the app at its root screen. */
    fun createDefaultPendingIntent() = pendingIntent(0, mainIntent())

    /** Opens the people who liked the user. */
    fun createMainPendingIntent() = pendingIntent(1, mainIntent().putExtra(MainActivity.EXTRA_SHOW_LIKERS, true))

    /** Opens the app and counts the A/B-test notification as opened. */
    fun createAbNotificationIntent(id: String) =
        pendingIntent(id.hashCode(), mainIntent().putExtra(MainActivity.EXTRA_AB_NOTIFICATION_ID, id))

    /**
     * Only the exact value "2" picks the second fragment.
     */
    fun createSolneZoFragment(): Fragment =
        if (getOptionalRemoteString("solnezo_variant") == "2") app.ui.SolneZoFragment2.newInstance() else app.ui.SolneZoFragment.create()

    fun createBoostFragment() = SkuConfirmFragment.newInstance(boostSku, 17391)
    fun createGiftFragment() = SkuConfirmFragment.newInstance(giftSku, 17398)
    fun createMessageFragment() = SkuConfirmFragment.newInstance(messageSku, 17393)
    fun createSuperLikeFragment() = SkuConfirmFragment.newInstance(superLikesSku, 17390)

    /** Ads are shown to users without a subscription, unless remote config turns them off. */
    fun shouldShowAds() = !hasActiveSubscription() && getOptionalRemoteString("ads_disabled") != "true"

    /** Every this many cards an interstitial is shown. */
    val interstitialInterval: Long
        get() = getOptionalRemoteString("interstitial_interval")?.toLongOrNull() ?: 10L

    private var interstitialAd: InterstitialAd? = null

    private val adLog = MobileAdsLogListener()

    var rewardedAd: RewardedAd? = null
        private set

    /** Shows the loaded interstitial, if there is one, and loads the next. */
    fun showInterstitial(activity: Activity): InterstitialAd? {
        // Without a loaded ad, a load starts and null is returned.
        val ad = interstitialAd ?: return null.also { loadAds() }
        // Cleared before showing, so the same ad is never shown twice.
        interstitialAd = null
        adLog.onAdOpened()
        ad.show(activity)
        loadAds()
        return ad
    }

    fun showRewarded(activity: Activity, onReward: (RewardItem) -> Unit) {
        // Without a loaded ad nothing happens and no load starts.
        val ad = rewardedAd ?: return
        rewardedAd = null
        ad.show(activity) { onReward(it) }
        loadAds()
    }

    private fun loadAds() {
        // Nothing loads while ads are off, subscribers included.
        if (!shouldShowAds()) return
        val request = AdRequest.Builder().build()
        // Only a missing ad is loaded; one already waiting is kept.
        if (interstitialAd == null) InterstitialAd.load(this, getString(R.string.interstitial_ad_unit), request) { interstitialAd = it.also { adLog.onAdLoaded() } }
        if (rewardedAd == null) RewardedAd.load(this, getString(R.string.rewarded_ad_unit), request) { rewardedAd = it }
    }
}
