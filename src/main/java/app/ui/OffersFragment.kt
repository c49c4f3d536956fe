/*
 * Shows a swipeable deck of offers that is fed by a database observer, and reacts to swipes,
 * action buttons, menu items, dialog results and purchase results. onCreateView wires it together:
 * the card stack layout manager reports swipes and card appearances, the offers observer feeds
 * OfferAdapter through onOffersChanged, and user-detail changes refresh the like-progress label
 * and the boost indicator. Several runnables reschedule themselves on a Handler (countdown, viewer
 * count, boost, top-card nudge) and keep ticking only while the fragment is resumed; onResume and
 * onOffersChanged restart them. Guide cards, marked by offerCause, turn the action buttons into
 * guide-completion steps, and onAction switches guide views and allowed swipe directions. Numeric
 * request codes link the dialogs and purchases started here to the listeners registered in
 * onAttach.
 */
package app.ui

import com.bumptech.glide.Glide
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting

import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.SolneZoActivity
import fi.jalriria.localdating.DatingOnboardingActivity
import fi.jalriria.localdating.ForceMatchWorker
import fi.jalriria.localdating.GiftWorker
import fi.jalriria.localdating.LoadOffersWorker
import fi.jalriria.localdating.LocalDatingDao
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.OfferCause
import fi.jalriria.localdating.ReadStatus
import fi.jalriria.localdating.SortOrder
import fi.jalriria.localdating.StartBoostWorker
import fi.jalriria.localdating.SwipeAction
import fi.jalriria.localdating.UpdateBoostWorker
import fi.jalriria.localdating.UpdateViewersWorker

import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.drawable as Drawables
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout
import fi.jalriria.localdating.R.menu as MenuRes
import app.ui.Item as UsageItem

import unnamed.launchAction
import unnamed.launchEvent

import java.util.Date
import java.util.Locale

/**
 * Implements ActionListener through onAction, which recomputes the allowed swipe directions and
 * guide visibility; create() is a factory that takes no arguments.
 */
class OffersFragment : Fragment(), ActionListener {
    companion object {
        fun create() = OffersFragment()
    }

    /**
     * Inflated layout root, set in onCreateView; the runnables and click handlers find their views
     * through it and do nothing while it is null.
     */
    var rootView: View? = null
        private set
    /**
     * Set in onCreateView before the offers observer is attached; its offers list is the one that
     * currentOffer and the runnables read.
     */
    var offerAdapter: OfferAdapter? = null
        private set

    /**
     * Assigned in onCreateView; currentOffer, onOffersChanged, onAction and onRewindClicked read
     * it, so calling them before the view exists throws UninitializedPropertyAccessException.
     */
    lateinit var stackLayoutManager: CardStackLayoutManager

    /**
     * Restored in onCreate from the saved bundle and written back in onSaveInstanceState, so the
     * list survives recreation of the fragment.
     */
    var pendingRequestIds: MutableList<String> = ArrayList()
        private set
    /**
     * Null when no request id is pending; otherwise the first id in the list.
     */
    val pendingRequest get() = pendingRequestIds.firstOrNull()

    /**
     * Created on the thread that builds the fragment; countdownRunnable, profileViewersRunnable
     * and boostRunnable all post to it, so removeCallbacks on it cancels their queued ticks.
     */
    val handler = Handler()

    /**
     * Shared by onCardSwiped and animateTopCard: a swipe resets it, and so does each nudge
     * animation, so nudges come at most once per 15 idle seconds.
     */
    var lastSwipeTime: Long = System.currentTimeMillis()

    /**
     * Last swipe count shown by updateLikeProgress; it starts at -1, so the first update with a
     * non-negative count pulses the label.
     */
    var lastProfileCount = -1
        private set

    /**
     * Passed to the activity in onResume as the guide-dismiss callback and cleared in onPause, so
     * dismissing a guide refreshes the like-progress label.
     */
    private var resumeCallback: () -> Unit = { updateLikeProgress() }

    /**
     * Posted through a new Handler by onResume and by animateTopCard itself, which gives a loop
     * that runs every 2.5 seconds while the fragment is resumed.
     */
    private val animateRunnable = Runnable {
        animateTopCard()
    }

    /**
     * Counts down to the next batch of offers while the deck has no unanswered card, ticking every
     * second while resumed and enqueueing LoadOffersWorker once the wait reaches zero.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            // An offer with response 0 has not been answered yet; if one exists, the loop stops
            // without posting again.
            val offerExists = offerAdapter?.offers?.find { it.response == 0 } != null
            // Drops any tick already queued, so startUpdaters, which both onResume and
            // onOffersChanged call, cannot start two loops side by side.
            handler.removeCallbacks(this)
            if (!offerExists) {
                // No context means the fragment is detached, and returning here ends the loop.
                val mainApplication = context?.applicationContext as MainApplication? ?: return
                // maxByOrNull gives null for a null or empty list, and the wait is then measured
                // from the install time instead.
                val latestCreatedAt = offerAdapter?.offers?.maxByOrNull { it.createdAt.time }?.createdAt?.time

                // New offers are due four hours after the newest offer was created, clamped at
                // zero: if the newest offer was created 2.5 hours ago, the wait is 5,400,000 ms.
                val timeToNewOffers = Math.max((latestCreatedAt
                    ?: mainApplication.installedAtMs) + 4 * 60 * 60 * 1000L - System.currentTimeMillis(), 0)

                // Builds a short label from the wait and skips day, hour and minute parts that are
                // zero; 3,725,000 ms gives s=5, m=2, h=1, d=0 and the text "1h 2min 5s". The
                // seconds are always added, so a wait of zero reads "0s".
                val timeText = timeToNewOffers.let {
                    val s = it / 1000 % 60
                    val m = it / (1000 * 60) % 60
                    val h = it / (1000 * 60 * 60)
                    val d = it / (1000 * 60 * 60 * 24)

                    var result = ""
                    if (d > 0) {
                        result += "$d days"
                    }

                    if (h > 0) {
                        if (result.isNotEmpty()) {
                            result += " "
                        }
                        result += "${h}h"
                    }

                    if (m > 0) {
                        if (result.isNotEmpty()) {
                            result += " "
                        }
                        result += "${m}min"
                    }

                    // Separates the seconds from any earlier part; with no earlier part the label
                    // is only the seconds, such as "45s".
                    if (result.isNotEmpty()) {
                        result += " "
                    }

                    result += "${s}s"

                    result
                }


                AppLog.logDebug("LocalDating", "timeToNewOffers $timeToNewOffers $timeText")

                // The localized template takes the duration text as its argument.
                val timeToNewOffersMs = getString(AppStrings.time_to_new_offers, timeText)

                // Characters from index 24 to the end of the formatted text are drawn at half the
                // normal size.
                val timeToNewOffersSpannable: Spannable = SpannableStringBuilder(timeToNewOffersMs)
                timeToNewOffersSpannable.setSpan(
                    RelativeSizeSpan(0.5f),
                    24,
                    timeToNewOffersMs.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )

                // While time remains, the view shows the countdown; at zero it shows the loading
                // message instead.
                rootView?.findViewById<TextView>(Id.new_offers_countdown)?.text =
                    if (timeToNewOffers > 0) timeToNewOffersSpannable else getString(AppStrings.new_offers_loading)
                // At zero the worker is enqueued once and the loop is not posted again; it
                // restarts through onOffersChanged or onResume.
                if (timeToNewOffers > 0) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        handler.postDelayed(this, 1000)
                    }
                } else {
                    LoadOffersWorker.enqueue()
                }
            }
        }
    }

    /**
     * Shows the profile viewer count once per second while the deck has no unanswered card and the
     * fragment is resumed, and now and then asks UpdateViewersWorker for fresh numbers.
     */
    private val profileViewersRunnable = object : Runnable {
        override fun run() {
            AppLog.logDebug("LocalDating", "updateProfileViewers.run()")
            // Same stop condition as the countdown: any unanswered card ends the loop.
            val offerExists = offerAdapter?.offers?.find { it.response == 0 } != null

            handler.removeCallbacks(this)
            if (!offerExists) {
                AppLog.logDebug("LocalDating", "there's no unanswered offer, proceeding")
                val mainApplication = context?.applicationContext as MainApplication? ?: return

                AppLog.logDebug("LocalDating", "mainApplication exists, proceeding - " + mainApplication.userDetails.getViewers())

                val tv = rootView?.findViewById<TextView>(Id.profile_viewers)
                tv?.text = getString(AppStrings.profile_viewers_count, mainApplication.userDetails.getViewers())

                // Remainder of the current epoch second divided by 30; the worker is enqueued only
                // on ticks where it is zero, so second 90 qualifies and 95 does not, which comes
                // to about once every 30 seconds.
                val secondsModFive = (System.currentTimeMillis() / 1000) % 30
                AppLog.logDebug("LocalDating", "secondsModFive: $secondsModFive")

                if (secondsModFive == 0L) {
                    UpdateViewersWorker.enqueueWork()
                }


                // When the fragment is not resumed, the loop just stops; onResume starts it again
                // through startUpdaters.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    handler.postDelayed(this, 1000)
                } else {
                    AppLog.logDebug("LocalDating", "not resumed ${lifecycle.currentState}")
                }
            }
        }
    }

    /**
     * Starts both no-offers loops; each removes its own queued tick first, so repeated calls still
     * leave one loop each.
     */
    private fun startUpdaters() {
        handler.post(countdownRunnable)
        handler.post(profileViewersRunnable)
    }

    /**
     * Refreshes the boost indicator in the activity's content view from the stored user details;
     * while a boost is active it repeats every second and asks UpdateBoostWorker for updates. It
     * runs on each user-details change through the listener registered in onCreateView.
     */
    val boostRunnable = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            AppLog.logDebug("LocalDating", "updating boost")
            // Removing the queued tick first stops repeated calls from the user-details listener
            // from stacking extra loops.
            handler.removeCallbacks(this)
            val app = context?.applicationContext as MainApplication? ?: return
            val details = app.userDetails
            // The boost views are looked up under the activity's content root instead of rootView,
            // so views outside this fragment's layout, such as a menu action view, are found too.
            val content = activity?.findViewById<ViewGroup>(android.R.id.content)
            val boostMultiplier = content
                ?.findViewById<TextView>(Id.boost_multiplier)
            // Shows the multiplier as the stored float followed by "x", so 1.5 becomes "1.5x";
            // without the key, the text stays as it was.
            if (details.hasKey("boost_multiplier") && boostMultiplier != null) {
                boostMultiplier.text = "${details.getFloat("boost_multiplier")}x"
            }
            // A progress of -1 means no running boost here: idle icon, hidden multiplier and
            // hidden progress bar; any other value is shown as progress.
            val boostProgress = details.getBoostProgress()
            AppLog.logDebug("LocalDating", "boostProgress $boostProgress")

            content?.findViewById<ImageView>(Id.boost_icon)?.setImageResource(
                if (boostProgress == -1) {
                    Drawables.boost_icon_idle
                } else {
                    Drawables.boost_icon_active
                }
            )

            boostMultiplier?.visibility =
                if (boostProgress == -1) View.GONE else View.VISIBLE

            content?.findViewById<ProgressBar>(Id.boost_progress)?.also {
                AppLog.logDebug("LocalDating", "updating progress bar visibility")
                it.progress = boostProgress
                it.visibility = if (boostProgress != -1) View.VISIBLE else View.GONE
                it.setBackgroundResource(if (boostProgress == -1) Drawables.boost_icon_active else Drawables.boost_progress_background)
            }


            // The worker is enqueued at most once per 60 seconds, limited by the last_boost_update
            // timestamp kept in the same details; the loop itself ticks every second while
            // resumed.
            if (details.hasActiveBoost()) {
                AppLog.logDebug("LocalDating", "theres boost")
                val time = System.currentTimeMillis()
                val lastUpdate = details.getLong("last_boost_update")
                if (time - lastUpdate > 60000) {
                    UpdateBoostWorker.enqueue()
                    details.putLong("last_boost_update", time)
                }
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    handler.postDelayed(this, 1000)
                }
            } else {
                AppLog.logDebug("LocalDating", "theres no boost")
            }

        }
    }

    /**
     * Updates the label that asks the user to like 30 profiles and pulses it when the daily swipe
     * count changes; once the goal is reached, it fetches a gift one time. Any exception,
     * including the cast failing when there is no context, goes to Crashlytics and is not
     * rethrown.
     */
    private fun updateLikeProgress() {
        try {
            val mainApplication = context?.applicationContext as MainApplication
            val itemStore = mainApplication.itemStore
            val swipeCount = mainApplication.dailySwipeCount
            // Fixed daily goal; the same number also appears in the label text below.
            val swipeGoal = 30

            val belowSwipeGoal = swipeCount < swipeGoal
            // The label shows only below the goal, when the activity shows no guide, and when the
            // top card exists and is not a guide card.
            rootView?.findViewById<TextView>(Id.like_progress)
                ?.also { tv ->
                    tv.visibility = if (belowSwipeGoal && (activity as MainActivity).currentGuide == null &&
                        currentOffer() != null &&
                        currentOffer()?.offerCause != OfferCause.GUIDE.ordinal) View.VISIBLE else View.GONE
                    if (belowSwipeGoal) {
                        // Pulses only when the count differs from the one last shown, so repeated
                        // user-details updates with the same count do not animate.
                        if(swipeCount != lastProfileCount) {
                            rootView?.findViewById<TextView>(Id.like_progress)
                                ?.also { tvToAnimate ->
                                    val anim = ScaleAnimation(
                                        1f, 1.1f, // Start and end values for the X axis scaling
                                        1f, 1.1f, // Start and end values for the Y axis scaling
                                        Animation.RELATIVE_TO_SELF, 1f, // Pivot point of X scaling
                                        Animation.RELATIVE_TO_SELF, 1f // Pivot point of Y scaling
                                    )
                                    anim.duration = 150 //Put desired duration per anim cycle here, in milliseconds
                                    anim.repeatCount = 3 //Put desired repeat count here ( after 1st occurrence)
                                    // With a repeat count of 3 in reverse mode, the label grows,
                                    // shrinks, grows and shrinks again: four runs of 150 ms that
                                    // end at normal size after 600 ms.
                                    anim.repeatMode = Animation.REVERSE
                                    anim.interpolator = LinearInterpolator()
                                    tvToAnimate.startAnimation(anim)
                                }
                        }
                        lastProfileCount = swipeCount
                        tv.text = "Like at least $swipeGoal profiles (${swipeCount}/${swipeGoal})"
                    } else if (!mainApplication.preferences.getBoolean("fetched_gift_key", false)) {
                        Log.d("LocalDating", "reward  not fetched")
                        mainApplication.preferences.edit().putBoolean("fetched_gift_key", true).apply()
                        launchAction(FetchGiftAction(mainApplication, itemStore, this))
                    }
                }
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Shows the boost dialog with request code 17397 unless the user earlier pressed its negative
     * button, which onAttach stores as dont_show_boost_dialog.
     */
    private fun showBoostDialog(mainApplication: MainApplication) {
        if (mainApplication.preferences.getBoolean("dont_show_boost_dialog",
                false)) return
        DialogResultFragment.FACTORY.newInstance(
            ButtonDialogFragment.ArgumentBuilder(
                getString(AppStrings.you_are_now_being_boosted),
                getString(AppStrings.you_are_now_being_boosted_explanation),
                getString(AppStrings.boost_dialog_positive),
                getString(AppStrings.boost_dialog_negative),
                null,
                17397
            )
        ).showDialogForTarget(
            this,
            17397
        )

    }

    /**
     * Handles the boost action in the toolbar. On a normal card the boost path runs; on the boost
     * guide card, the card is answered as nope, the guide is marked seen and then the boost path
     * runs; any other guide card does nothing.
     */
    private fun onActionBarButtonClicked(view: View) {
        launchAction {
            (activity?.applicationContext as MainApplication?)?.let { mainApplication ->

                val boostGuide: Boolean = currentOffer()?.offerCause == OfferCause.GUIDE.ordinal
                // The guide step is recognized by an offer id equal to the name of the guide enum.
                val boostGuideStep: Boolean = currentOffer()?.offerId == MainActivity.GuideStep.BOOST_GUIDE.name

                if (boostGuideStep) {
                    currentOffer()?.also {
                        it.response = SwipeAction.NOPE.ordinal
                        mainApplication.itemStore.updateOffer(it)
                    }
                    mainApplication.markGuideSeen(MainActivity.GuideStep.BOOST_GUIDE)
                    launchEvent(ReadyToastAction(this))
                }

                if (!boostGuide || boostGuideStep) {
                    // With item 2 the boost starts and the dialog shows; without it, a normal card
                    // launches LocationRequestAction, and on the boost guide card nothing more
                    // happens.
                    if (mainApplication.hasItem(2)) {
                        context?.let { logEvent(it, "boost_action") }
                        StartBoostWorker.enqueue()
                        showBoostDialog(mainApplication)
                    } else {
                        if (!boostGuide) {
                            context?.let { logEvent(it, "boost_action_offer_subscription") }
                            launchEvent(LocationRequestAction(mainApplication))
                        }
                    }
                }
            }

        }
    }

    /**
     * The subscription map is ignored; only the swipe hint is refreshed, because its visibility
     * depends on the subscription state.
     */
    private fun onSubscriptionChanged(skusWithSkuDetails: Map<String, String>?) {
        updateSwipeHint()
    }

    /**
     * Applies a new offers list from the database to the adapter, switches between the deck and
     * the empty-state container, and scrolls to the first unanswered card.
     */
    private fun onOffersChanged(
        offerAdapter: OfferAdapter,
        root: ViewGroup,
        cardStackView: CardStackView,
        offers: List<Offer>
    ) {
        AppLog.logDebug("LocalDating", "has ${offers.size} offers")

        // Read before the adapter field is replaced, so it can be compared with the new list.
        val oldOffers: List<Offer>? = offerAdapter.offers

        offerAdapter.offers = offers

        // An empty or missing old list triggers a full refresh, and a change in size goes through
        // DiffUtil with OfferDiffCallback; an equal size sends no notification, so bound cards
        // keep their old data until they are bound again.
        if (oldOffers.isNullOrEmpty()) {
            AppLog.logDebug("LocalDating", "setting offers as new offers ${offers.size}")
            offerAdapter.notifyDataSetChanged()
        } else if (offers.size != oldOffers.size) {
            AppLog.logDebug("LocalDating", "adding new offers ${offers.size}")
            val diff = OfferDiffCallback(oldOffers, offers)
            val diffResult = DiffUtil.calculateDiff(diff)
            diffResult.dispatchUpdatesTo(offerAdapter)
        } else {
            AppLog.logDebug("LocalDating", "size didn't change, we only add offers, nothing to add ${offers.size}")
        }

        val topPosition = stackLayoutManager.cardStackState.topPosition
        // An unanswered offer has response 0; -1 means every card has been answered, which starts
        // the no-offers loops and a new load.
        val firstUnrespondedIndex = offers.indexOfFirst { it.response == 0 }
        val hasUnresponded = firstUnrespondedIndex != -1
        AppLog.logDebug(
            "LocalDating",
            "topPosition: $topPosition firstUnseenIndex: $firstUnrespondedIndex ${offers.getOrNull(
                firstUnrespondedIndex
            )}"
        )


        if (!hasUnresponded) {
            LoadOffersWorker.enqueue()
        }

        // With unanswered cards the deck is visible and the empty container is gone; otherwise the
        // deck becomes INVISIBLE, keeping its layout space, and the container shows the countdown
        // and viewer count.
        root.findViewById<LinearLayout>(Id.no_offers_container).visibility =
            if (hasUnresponded) View.GONE else View.VISIBLE
        cardStackView.visibility =
            if (hasUnresponded) View.VISIBLE else View.INVISIBLE

        if (hasUnresponded) {
            AppLog.logDebug(
                "LocalDating",
                "haven't seen $firstUnrespondedIndex aka ${offers[firstUnrespondedIndex].name}"
            )
        } else {
            startUpdaters()
        }
        // Keeps the top card on the first unanswered offer: if topPosition is 0 and offers 0 to 2
        // were answered earlier, the deck scrolls to 3.
        if (hasUnresponded && topPosition != firstUnrespondedIndex) {
            AppLog.logDebug("LocalDating", "doesn't match, scrolling to $firstUnrespondedIndex")
            cardStackView.scrollToPosition(firstUnrespondedIndex)
        }
    }

    /**
     * Rewind button: it may start a subscription purchase instead of rewinding, it completes the
     * reverse guide when that card is on top, and otherwise it steps back one card.
     */
    private fun onRewindClicked(
        mainApplication: MainApplication,
        offerAdapter: OfferAdapter,
        cardStackView: CardStackView,
        view: View
    ) {
        // Rewind needs a subscription only when the remote config flag is on and the user has
        // none; the purchase uses request code 17392, and the success handler for that code in
        // onAttach performs the rewind.
        val requiresSubscription = !mainApplication.hasActiveSubscription() &&
                FirebaseRemoteConfig.getInstance().getBoolean("rewind_requires_subscription")

        if (requiresSubscription) {
            context?.let { logEvent(it, "reverse_action_offer_subscribe") }
            mainApplication.subscribe(
                mainApplication.premiumSku,
                17392
            )
        } else {

            context?.let { logEvent(it, "reverse_action") }

            val topOffer = currentOffer()
            // Among guide cards, only the reverse guide card reacts; other guide cards ignore the
            // button.
            if (topOffer?.offerCause == OfferCause.GUIDE.ordinal) {
                if (topOffer.offerId == MainActivity.GuideStep.REVERSE_GUIDE.name) {
                    topOffer.response = SwipeAction.NOPE.ordinal
                    launchAction {
                        mainApplication.itemStore.updateOffer(topOffer)
                    }
                    (activity as MainActivity).also {
                        mainApplication.markGuideSeen(MainActivity.GuideStep.REVERSE_GUIDE)
                        it.updateGuide()
                    }
                }
            } else {
                // Rewind needs a previous card and is refused when that card is a guide card, so
                // answered guide cards do not come back.
                if (stackLayoutManager.topPosition > 0) {
                    val previousOffer = offerAdapter.offers?.get(stackLayoutManager.topPosition - 1)
                    if (offerAdapter.offers == null || previousOffer == null || previousOffer.offerCause != OfferCause.GUIDE.ordinal) {
                        cardStackView.rewind()
                    }
                }
            }
        }
    }

    /**
     * The three swipe buttons only choose a direction; swipeCard animates the swipe, and
     * onCardSwiped records the answer.
     */
    private fun onNopeClicked(view: View) {
        AppLog.logDebug("LocalDating", "nope was clicked")
        swipeCard(Direction.Left)
    }

    private fun onLikeClicked(view: View) {
        AppLog.logDebug("LocalDating", "like was clicked")
        swipeCard(Direction.Right)
    }

    private fun onSuperLikeClicked(view: View) {
        AppLog.logDebug("LocalDating", "extra was clicked")
        swipeCard(Direction.Top)
    }

    /**
     * Gift button: it completes the gift guide on that guide card; on a normal card it sends a
     * gift when item 5 is available and otherwise launches RewardedAdAction.
     */
    private fun onGiftClicked(mainApplication: MainApplication, view: View) {
        val topOffer = currentOffer()
        if (topOffer?.offerCause == OfferCause.GUIDE.ordinal) {
            if (topOffer.offerId == MainActivity.GuideStep.GIFT_GUIDE.name) {
                topOffer.response = SwipeAction.NOPE.ordinal
                launchAction {
                    mainApplication.itemStore.updateOffer(topOffer)
                }
                (activity as MainActivity).also {
                    mainApplication.markGuideSeen(MainActivity.GuideStep.GIFT_GUIDE)
                    it.updateGuide()
                    refreshGuides()
                }
            }
        } else {
            // The item check runs inside launchAction, and the current offer is read again there.
            launchAction {
                if (mainApplication.hasItem(5)) {
                    context?.let { logEvent(it, "gift_action") }
                    currentOffer()?.also { offer ->
                        Log.d("LocalDating", "gifting $offer")
                        GiftWorker.enqueue(GiftWorker.createOfferInput(offer.offerId))
                    }
                } else {
                    context?.let { logEvent(it, "gift_offer_purchase") }
                    launchEvent(RewardedAdAction(this))
                }
            }
        }
    }

    /**
     * Message button: on the message guide card it answers the card as nope and inserts a sample
     * match; on a normal card it forces a match through ForceMatchWorker when item 3 is available,
     * and otherwise launches ReloadDeckAction.
     */
    private fun onMessageClicked(mainApplication: MainApplication, itemStore: LocalDatingDao, view: View) {
        val topOffer = currentOffer()
        if (topOffer?.offerCause == OfferCause.GUIDE.ordinal) {
            if (topOffer.offerId == MainActivity.GuideStep.MESSAGE_GUIDE.name) {
                topOffer.response = SwipeAction.NOPE.ordinal
                launchAction {
                    mainApplication.itemStore.updateOffer(topOffer)
                }

                // The match uses the guide enum's name as its id and copies the photos and
                // description from the guide card, with a fixed age of 18, distance 0 and the
                // guide cause.
                val matchId = MainActivity.GuideStep.MESSAGE_GUIDE.name
                val matchName = getString(AppStrings.instant_match)

                val match = Match(
                    matchId = matchId,
                    name = matchName,
                    age = 18,
                    photoUri = topOffer.photoUri,
                    photoUris = topOffer.photoUris,
                    description = topOffer.description,
                    distance = 0f,
                    offerCause = OfferCause.GUIDE.ordinal,
                    createdAt = Date(),
                    readStatus = ReadStatus.NOT_SEEN.ordinal,
                    sortOrder = SortOrder.OUT_OF_ORDER.ordinal
                )

                launchAction {
                    itemStore.insertMatch(match)
                }

                (activity as MainActivity).also {
                    mainApplication.markGuideSeen(MainActivity.GuideStep.MESSAGE_GUIDE)
                    it.updateGuide()
                    refreshGuides()
                }
            }
        } else {
            launchAction {
                if (mainApplication.hasItem(3)) {
                    context?.let { logEvent(it, "message_action") }
                    currentOffer()?.also { offer ->
                        Log.d("LocalDating", "messaging $offer")
                        ForceMatchWorker.enqueue(offer.offerId)
                    }
                } else {
                    context?.let { logEvent(it, "message_action_offer_subscription") }

                    launchEvent(ReloadDeckAction(this))
                }
            }
        }
    }

    /**
     * Opens SolneZoActivity for a result with request code 23433.
     */
    private fun onBuyWalletClicked(view: View) {
        view?.let { fragmentView ->
            startActivityForResult(SolneZoActivity.createIntent(fragmentView.context), 23433)
        }
    }

    /**
     * Passes the stored items to updateActionBadges with the window's root view, so badges
     * anywhere in the window can be updated.
     */
    private fun onGuidesChanged(items: List<UsageItem>) {
        updateActionBadges(
            activity?.window?.decorView?.rootView as ViewGroup?,
            items
        )
    }

    /**
     * Starts the premium subscription with request code 17397; if that purchase fails without a
     * fallback, onAttach calls showOnboarding.
     */
    private fun onMoreOffersTrialClicked(mainApplication: MainApplication, view: View) {
        context?.let { logEvent(it, "more_offers") }
        AppLog.logDebug("LocalDating", "more offers trial")
        mainApplication.subscribe(
            mainApplication.premiumSku,
            17397
        )
    }

    /**
     * Shows a rewarded ad only if one is already loaded; otherwise the user gets a toast and
     * nothing is requested.
     */
    private fun onMoreOffersAdClicked(mainApplication: MainApplication, view: View) {
        context?.let { logEvent(it, "more_offers_ad") }
        AppLog.logDebug("LocalDating", "more offers ad")


        activity?.let {
            if (mainApplication.rewardedAd != null) {
                mainApplication.showRewarded(it) { rewardResult ->
                    onRewardEarned(mainApplication, rewardResult)
                }
            } else {
                Toast.makeText(
                    it,
                    "Rewarded ad not available.. Try again later..",
                    Toast.LENGTH_LONG
                ).show()
            }

        }
    }

    /**
     * A positive reward amount makes a blocking reward request inside launchAction and then
     * reloads offers; if the request throws, the stack trace is printed and no reload is enqueued.
     */
    private fun onRewardEarned(mainApplication: MainApplication, rewardResult: RewardItem) {
        AppLog.logDebug("LocalDating", "Should reward ${rewardResult.amount}")

        if (rewardResult.amount > 0) {
            launchAction {
                try {
                    AppLog.logDebug("LocalDating", "Reward request")
                    mainApplication.datingService.reward().execute()

                    AppLog.logDebug("LocalDating", "Loading offers")
                    LoadOffersWorker.enqueue()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * Both purchase helpers use request codes handled in onAttach: on success the matching check
     * action runs, and on failure without a fallback onboarding opens.
     */
    fun purchaseMessages() {
        val mainApplication = context?.applicationContext as MainApplication?
        mainApplication?.purchase(mainApplication.messageSku, 17393)
    }

    fun purchaseSuperLikes() {
        val mainApplication = context?.applicationContext as MainApplication?
        mainApplication?.purchase(mainApplication.superLikesSku, 17390)
    }


    /**
     * Registers two listeners bound to the fragment lifecycle, one for dialog results and one for
     * purchase results, and both dispatch by request code. Codes not listed have no effect.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val mainApplication = context.applicationContext as MainApplication
        mainApplication.dialogEventListeners.bindToLifecycle(this) {
            // Positive answers: 17394 starts a boost and shows the boost dialog, 17395 swipes up,
            // 17396 forces a match, 17399 sends a gift to the current card, 17398 starts the
            // premium subscription under the same code, and 17397, the boost dialog itself, needs
            // no action.
            if (it.type == MainApplication.DialogEventType.POSITIVE) {
                when (it.requestCode) {
                    17394 -> mainApplication.also {
                        StartBoostWorker.enqueue()
                        showBoostDialog(mainApplication)
                    }
                    17395 -> swipeCard(Direction.Top)
                    17396 -> currentOffer()?.also { offer ->
                        AppLog.logDebug("LocalDating", "messaging $offer")
                        ForceMatchWorker.enqueue(offer.offerId)
                    }
                    17398 -> {
                        mainApplication.subscribe(
                            mainApplication.premiumSku,
                            17398
                        )
                        logEvent(requireContext(), "ad_dismiss_subscribe")
                    }
                    17399 -> currentOffer()?.also { offer ->
                        AppLog.logDebug("LocalDating", "gifting $offer")
                        GiftWorker.enqueue(GiftWorker.createOfferInput(offer.offerId))
                    }
                    17397 -> {
                    }
                }
            } else if (it.type == MainApplication.DialogEventType.NEGATIVE) {
                // The negative button of the boost dialog switches the dialog off for good through
                // the preference that showBoostDialog reads.
                if (it.requestCode == 17397) {
                    mainApplication.preferences.edit().putBoolean("dont_show_boost_dialog",
                        true).apply()
                }
            } else if (it.type == MainApplication.DialogEventType.NEUTRAL) {
                // The neutral button of dialog 17398 stores dont_show_ad_dismiss_dialog.
                if (it.requestCode == 17398) {
                    mainApplication.preferences.edit()
                        .putBoolean("dont_show_ad_dismiss_dialog", true).apply()
                }
            }
        }

        // Each purchase result is logged twice, once in general and once with its request code,
        // before it is dispatched.
        mainApplication.purchaseEvents.bindToLifecycle(this) {
            if (it.success) {
                logEvent(requireContext(), "purchaseflow_success")
                logEvent(requireContext(), "purchaseflow_success_${it.requestCode}")

                when (it.requestCode) {
                    17391 -> launchAction(BoostCheckAction(mainApplication, this))
                    17390 -> launchAction(SuperLikeCheckAction(mainApplication, this))
                    17393 -> launchAction(MessageCheckAction(mainApplication, this))
                    17398 -> launchAction(GiftCheckAction(mainApplication, this))
                    17392 -> rootView?.findViewById<CardStackView>(Id.card_stack_view)?.rewind()
                }
            } else {
                logEvent(requireContext(), "purchaseflow_fail")
                logEvent(requireContext(), "purchaseflow_fail_${it.requestCode}")
                // A failed purchase is tried once more with the fallback SKU under the same
                // request code; clearing the fallback afterwards sends a second failure to the
                // onboarding branch. For example, if 17390 fails while a fallback is set, the
                // fallback is bought; if that also fails, showOnboarding(2, 0, false) runs.
                val sku = mainApplication.fallbackSku
                if (sku != null) {
                    logEvent(requireContext(), "fallbacking")
                    logEvent(requireContext(), "fallbacking_$sku")
                    mainApplication.purchase(sku, it.requestCode)
                    mainApplication.fallbackSku = null
                } else {
                    when (it.requestCode) {
                        5345 -> (activity as MainActivity?)?.showOnboarding(2, 4, false)
                        17390 -> (activity as MainActivity?)?.showOnboarding(2, 0, false)
                        17391 -> (activity as MainActivity?)?.showOnboarding(2, 1, false)
                        17392 -> (activity as MainActivity?)?.showOnboarding(2, 3, false)
                        17393 -> (activity as MainActivity?)?.showOnboarding(2, 2, false)
                        17397 -> (activity as MainActivity?)?.showOnboarding(2, 4, false)
                        13394 -> (activity as MainActivity?)?.showSolneZo()
                        17398 -> (activity as MainActivity?)?.showOnboarding(2, 2, false)
                    }

                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This fragment supplies the options menu, including its boost and subscribe items.
        setHasOptionsMenu(true)

        // A missing bundle or key gives an empty list.
        pendingRequestIds = savedInstanceState?.getStringArray("pending_request_ids")?.toMutableList()
            ?: ArrayList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_offers, menu)

        val mainApplication = context?.applicationContext as MainApplication?
        mainApplication?.also {
            // The subscribe item shows only for users without an active subscription; without a
            // context it keeps its default visibility.
            menu.findItem(Id.menu_subscribe)?.isVisible = !it.hasActiveSubscription()
        }

        // The boost item uses a custom action view, so its click is wired on that view and does
        // not go through onOptionsItemSelected.
        val mi = menu.findItem(Id.menu_boost)
        mi.actionView?.setOnClickListener {
            onActionBarButtonClicked(it)
        }
        (activity as MainActivity?)?.updateGuide()
    }

    /**
     * Inflates the deck layout and wires the observers and buttons. The adapter and
     * stackLayoutManager are created before the offers observer is attached, because
     * onOffersChanged reads both.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root =
            LayoutInflater.from(requireContext()).inflate(Layout.fragment_offers,
                container, false) as ViewGroup
        rootView = root


        val swipeHint = root.findViewById<ImageView>(Id.swipe_hint)

        val mainApplication = context?.applicationContext as MainApplication

        // Subscription changes only refresh the swipe hint, through onSubscriptionChanged.
        mainApplication.querySubscriptions(mainApplication.premiumSkus)
            .observe(viewLifecycleOwner) {
                onSubscriptionChanged(it)
            }

        swipeHint.setOnClickListener {
            onBuyWalletClicked(it)
        }

        val itemStore = mainApplication.itemStore

        itemStore.observeItems().observe(viewLifecycleOwner, {
            onGuidesChanged(it)
        })


        root.findViewById<Button>(Id.more_offers_trial).setOnClickListener {
            onMoreOffersTrialClicked(mainApplication, it)
        }

        root.findViewById<Button>(Id.more_offers_ad).setOnClickListener {
            onMoreOffersAdClicked(mainApplication, it)
        }

        val cardStackView = root.findViewById<CardStackView>(Id.card_stack_view)

        // The click handler receives the adapter and this fragment so it can act on a card
        // position.
        val offerAdapter = OfferAdapter()
        offerAdapter.listener = OfferClickHandler(mainApplication, offerAdapter, this)
        this.offerAdapter = offerAdapter

        // Card stack callbacks: cards that appear or are rewound refresh the guide, and swipes
        // record the answer and may show an interstitial.
        stackLayoutManager = CardStackLayoutManager(context, object : CardStackListener {
            override fun onCardDragging(direction: Direction?, ratio: Float) {
                AppLog.logDebug("LocalDating", "onCardDragging $direction $ratio")
            }

            override fun onCardRewound() {
                context?.let { logEvent(it, "card_rewound") }
                AppLog.logDebug("LocalDating", "onCardRewound")
                (activity as MainActivity?)?.updateGuide()
            }

            // The root must be a ConstraintLayout for this cast; after each card appears it is
            // invalidated and laid out again so the views around the deck update.
            override fun onCardAppeared(view: View, position: Int) {
                context?.let { logEvent(it, "card_appeared") }
                val firstUnseenIndex = offerAdapter.offers?.indexOfFirst { it.response == 0 } ?: -1
                val hasUnseen = firstUnseenIndex != -1
                AppLog.logDebug("LocalDating", "onCardAppeared $position $firstUnseenIndex $hasUnseen")
                (activity as MainActivity?)?.updateGuide()

                (root as ConstraintLayout).apply {
                    postInvalidate()
                    requestLayout()
                }
            }

            override fun onCardCanceled() {
                AppLog.logDebug("LocalDating", "onCardCanceled")
            }

            override fun onCardDisappeared(view: View?, position: Int) {
                AppLog.logDebug("LocalDating", "onCardDisappeared $position")
            }

            // The layout manager has already moved on when this runs, so the swiped card sits at
            // topPosition - 1.
            override fun onCardSwiped(direction: Direction) {
                lastSwipeTime = System.currentTimeMillis()
                context?.let { logEvent(it, "card_swiped") }

                activity?.also {
                    // Non-subscribers see an interstitial when ads are allowed and the new top
                    // position is a multiple of the interval: with an interval of 5, swipes that
                    // bring topPosition to 5 or 10 show one. AdDismissDialogCallback handles its
                    // dismissal.
                    if (!mainApplication.hasActiveSubscription() && mainApplication.shouldShowAds() && (stackLayoutManager.topPosition % mainApplication.interstitialInterval) == 0L) {
                        mainApplication.showInterstitial(it)?.also { dismissHandle ->
                            dismissHandle.fullScreenContentCallback = AdDismissDialogCallback(mainApplication, this@OffersFragment)
                        }
                    }
                }

                AppLog.logDebug("LocalDating", "card swiped, marking guide seen")
                // SwipeResponseAction stores the answer with the swipe direction; if topPosition
                // is 0, getOrNull returns null and nothing is launched.
                offerAdapter.offers?.getOrNull(stackLayoutManager.topPosition - 1)?.let {
                    launchAction(
                        SwipeResponseAction(
                            direction,
                            it,
                            this@OffersFragment,
                            itemStore,
                            mainApplication,
                            cardStackView
                        )
                    )
                }
            }
        })

        cardStackView.adapter = offerAdapter
        cardStackView.layoutManager = stackLayoutManager

        // There are two separate user-details listeners: this one updates the like progress, and
        // the one further down runs the boost refresh.
        mainApplication.userDetails.listen(viewLifecycleOwner) {
            updateLikeProgress()
        }


        // Every offers emission goes through onOffersChanged, which decides the adapter
        // notifications.
        itemStore.observeOffers().observe(viewLifecycleOwner, {
            onOffersChanged(offerAdapter, root, cardStackView, it)
        })

        root.findViewById<ImageView>(Id.rewind_button).setOnClickListener {
            onRewindClicked(mainApplication, offerAdapter, cardStackView, it)
        }

        root.findViewById<ImageView>(Id.nope_button).setOnClickListener {
            onNopeClicked(it)
        }

        root.findViewById<ImageView>(Id.like_button).setOnClickListener {
            onLikeClicked(it)
        }

        root.findViewById<FrameLayout>(Id.extra_button).setOnClickListener {
            onSuperLikeClicked(it)
        }

        mainApplication.userDetails.listen(viewLifecycleOwner) {
            boostRunnable.run()
        }

        root.findViewById<FrameLayout>(Id.gift_button).setOnClickListener {
            onGiftClicked(mainApplication, it)
        }

        root.findViewById<FrameLayout>(Id.message_button).setOnClickListener {
            onMessageClicked(mainApplication, itemStore, it)
        }

        return root
    }

    /**
     * Holds one offer card; the adapter sets callback, and it fires on a tap anywhere on the card.
     */
    class OfferViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        companion object {
            fun create(parent: ViewGroup): OfferViewHolder {
                return OfferViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        Layout.item_offer,
                        parent,
                        false
                    )
                )
            }
        }

        /**
         * The last photo loaded into this holder; a rebind with the same photo skips the Glide
         * request, and the initial null makes the first bind load.
         */
        private var loadedPhotoUri: String? = null
        var callback: (() -> Unit)? = null

        private fun onCardClicked() {
            callback?.invoke()
        }

        /**
         * Binds an offer; guide cards hide the name, distance, age and detail views. The other
         * visibilities are reset on each bind because holders are reused.
         */
        fun bind(offer: Offer) {
            val applicationContext = root.context
            val text = DialogHelper.formatDistance(Locale.getDefault(), applicationContext, offer.distance)

            root.setOnClickListener {
                onCardClicked()
            }

            for (id in listOf(Id.offer_name, Id.offer_distance, Id.offer_age, Id.offer_details, Id.offer_details_background)) {
                root.findViewById<View>(id)
                    .apply {
                        visibility =
                            if (offer.offerCause == OfferCause.GUIDE.ordinal) View.GONE else View.VISIBLE
                    }
            }

            root.findViewById<TextView>(Id.offer_name).text = offer.name
            root.findViewById<TextView>(Id.offer_distance).text = text
            root.findViewById<TextView>(Id.offer_age).text = offer.age.toString()

            root.findViewById<View>(Id.offer_card_header).visibility = View.VISIBLE
            root.findViewById<View>(Id.offer_card_footer).visibility = View.VISIBLE
            root.findViewById<View>(Id.offer_card_overlay).visibility = View.VISIBLE
            root.findViewById<View>(Id.offer_card_edit).visibility = View.GONE
            root.findViewById<View>(Id.offer_card_remove).visibility = View.GONE
            root.findViewById<View>(Id.report).visibility = View.VISIBLE
            root.findViewById<View>(Id.offer_card_info).visibility = View.VISIBLE


            run {
                AppLog.logDebug("LocalDating", "loading image ${offer.photoUri}")
                // Glide loads the URL built by buildPhotoUrl and shows the placeholder until the
                // image arrives.
                if (loadedPhotoUri != offer.photoUri) {
                    Glide.with(root)
                        .load((applicationContext.applicationContext as MainApplication).buildPhotoUrl(offer.photoUri))
                        .placeholder(Drawables.photo_placeholder)
                        .into(root.findViewById(Id.offer_photo))
                    loadedPhotoUri = offer.photoUri
                }
            }
        }

    }


    /**
     * Adapter over the offers list; onOffersChanged replaces the list and chooses which
     * notification to send.
     */
    class OfferAdapter : RecyclerView.Adapter<OfferViewHolder>() {
        var offers: List<Offer>? = null
        var listener: OfferActionListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
            return OfferViewHolder.create(parent)
        }

        /**
         * A position outside the list leaves the holder unbound, but its click handlers are still
         * replaced.
         */
        override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
            AppLog.logDebug("LocalDating", "binding $position offer")
            offers?.also { offers ->
                offers.getOrNull(position)?.also { offer ->
                    holder.bind(offer)
                }
            }

            // A tap on the card calls onPositionLongPressed and a tap on the report view calls
            // onPositionSelected, each with the holder position read at the moment of the tap.
            holder.callback = {
                listener?.onPositionLongPressed(holder.position)
            }

            holder.root.findViewById<View>(Id.report).setOnClickListener {
                onItemClicked(holder, it)
            }
        }

        /**
         * A null list counts as zero items.
         */
        override fun getItemCount(): Int {
            return offers?.size ?: 0
        }

        private fun onItemClicked(holder: OfferViewHolder, view: View) {
            listener?.onPositionSelected(holder.position)
        }
    }

    /**
     * Callbacks from a card; both take the adapter position at the time of the tap.
     */
    interface OfferActionListener {
        fun onPositionSelected(adapterPosition: Int)
        fun onPositionLongPressed(adapterPosition: Int)
    }

    /**
     * Registers the guide-dismiss callback, shows a one-time hint after the profile guide, marks
     * the go-back guide when due, updates the guide and restarts the loops, then schedules the
     * first card nudge 2.5 seconds later.
     */
    override fun onResume() {
        super.onResume()

        (activity as MainActivity?)?.setGuideDismissCallback(resumeCallback)


        (context?.applicationContext as MainApplication?)?.also { mainApplication ->
            if (mainApplication.hasSeenGuide(MainActivity.GuideStep.OPEN_PROFILE_GUIDE) && !mainApplication.preferences.getBoolean(
                    "ON_OFFERS_PAGE_AFTER_GUIDE", false)
            ) {
                // Shown once, because the preference below is set right afterwards and later
                // resumes skip this branch.
                Toast.makeText(
                    context,
                    "Swipe at least 30 profiles",
                    Toast.LENGTH_LONG
                ).show()


                mainApplication.preferences.edit().putBoolean("ON_OFFERS_PAGE_AFTER_GUIDE", true).apply()
            }

            // Coming back here after the send-message guide completes the go-back-to-offers guide.
            if (mainApplication.hasSeenGuide(MainActivity.GuideStep.SEND_MESSAGE_GUIDE) && !mainApplication.hasSeenGuide(
                    MainActivity.GuideStep.GO_BACK_TO_OFFERS_GUIDE)) {
                mainApplication.markGuideSeen(MainActivity.GuideStep.GO_BACK_TO_OFFERS_GUIDE)
            }
        }

        (activity as MainActivity?)?.updateGuide()
        startUpdaters()
        // A new Handler is used here and in animateTopCard, so these posts are separate from the
        // shared handler.
        Handler().postDelayed(animateRunnable, 2500)
    }

    /**
     * Only the guide callback is cleared; the loops stop themselves on their next tick once the
     * fragment is no longer resumed.
     */
    override fun onPause() {
        super.onPause()

        (activity as MainActivity?)?.setGuideDismissCallback(null)
    }

    /**
     * Each handled item logs an analytics event first and returns true; other items go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == Id.menu_delete_profile) {
            rootView?.context?.also {context -> logEvent(context, "delete_profile") }
            (activity as MainActivity?)
                ?.commitFragment(
                    MainActivity.CommitMethod.REPLACE,
                    DeleteProfileFragment(),
                    "delete-profile-tag",
                    "delete-profile-tag"
                )
        } else if (item.itemId == Id.menu_edit_profile) {
            rootView?.context?.also {context -> logEvent(context, "edit_profile") }
            (activity as MainActivity)
                .showEditProfile()
        } else if (item.itemId == Id.menu_edit_match_preference) {
            rootView?.context?.also {context -> logEvent(context, "edit_match_preference") }
            (activity as MainActivity)
                .showUpdateDetails(7)
        } else if (item.itemId == Id.menu_help) {
            rootView?.context?.also {context -> logEvent(context, "help") }
            (activity as MainActivity).also {
                it.startActivity(DatingOnboardingActivity.createIntent(activity as MainActivity))
            }
        } else if (item.itemId == Id.report) {
            showReportDialog()
        } else if (item.itemId == Id.menu_subscribe) {
            rootView?.context?.also {context -> logEvent(context, "subscribe") }
            (activity?.application as MainApplication?)?.also {
                // Subscribes through the fallback-aware call with request code 5345; if it fails,
                // onAttach opens onboarding.
                it.subscribeWithFallback(it.premiumSku, 5345, null, true)
            }
        } else if (item.itemId == Id.menu_terms) {
            rootView?.context?.also {context -> logEvent(context, "terms") }

            rootView?.context?.also {
                // The URL comes from inserting the website domain string into the terms template.
                val uri = Uri.parse(it.getString(AppStrings.terms_url, it.getString(AppStrings.website_domain)))

                // When no app can open the URL, the address is shown in a toast instead.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Throwable) {
                    Toast.makeText(
                        it,
                        "TOS available at $uri",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else if (item.itemId == Id.menu_privacy) {
            rootView?.context?.also {context -> logEvent(context, "privacy") }

            rootView?.context?.also {
                val uri = Uri.parse(it.getString(AppStrings.privacy_policy_url, it.getString(AppStrings.website_domain)))

                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Throwable) {
                    Toast.makeText(
                        it,
                        "Privacy policy available at $uri",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Opens the list of report reasons for the top card; with no context or no current card,
     * nothing is shown.
     */
    fun showReportDialog() {
        rootView?.context?.also { context -> logEvent(context, "report") }
        AppLog.logDebug("LocalDating", "onOptionsItemSelected report")
        context?.also {ctx ->
            currentOffer()?.also { offer ->
                DialogHelper.showChoices(
                    ctx,
                    true,
                    true,
                    AppStrings.report_title,
                    fi.jalriria.localdating.R.array.report_reasons,
                    ReportSelectionHandler(ctx, offer, this)
                )
            }
        }
    }

    /**
     * Swipes the top card from code with a 200 ms accelerating animation, and the card stack
     * listener then handles it like a manual swipe. The setting stays on the layout manager until
     * the next call replaces it.
     */
    fun swipeCard(direction: Direction) {
        context?.also { context -> logEvent(context, "swipe") }

        val setting = SwipeAnimationSetting.Builder()
            .setDirection(direction)
            .setDuration(200)
            .setInterpolator(AccelerateInterpolator())
            .build()

        rootView?.findViewById<CardStackView>(Id.card_stack_view)
            ?.apply {
                (layoutManager as CardStackLayoutManager?)?.setSwipeAnimationSetting(setting)
                swipe()
            }
    }

    /**
     * Subscribers get no swipe hint; others see it bob left by 10 percent of its width and back
     * every 750 ms, endlessly. Without a context the user counts as not subscribed.
     */
    private fun updateSwipeHint() {
        rootView?.findViewById<ImageView>(Id.swipe_hint)?.also { swipeHint ->
            val mainApplication = context?.applicationContext as MainApplication?
            val hidden = mainApplication?.hasActiveSubscription() ?: false

            if (hidden) {
                swipeHint.clearAnimation()
            } else {
                swipeHint.startAnimation(TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f
                ).apply {
                    duration = 750
                    repeatCount = Animation.INFINITE
                    repeatMode = Animation.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                }
                )
            }
            swipeHint.visibility =
                if (hidden) View.GONE else View.VISIBLE
            Log.d("LocalDating", "updating visibility: ${mainApplication?.hasActiveSubscription()}")
        }
    }

    /**
     * The card at the layout manager's top position, or null when there is no list or every card
     * has been passed.
     */
    fun currentOffer() = offerAdapter?.offers?.getOrNull(stackLayoutManager.topPosition)
    /**
     * Returns, in enum order, the guide steps that are unlocked: the first step, any step already
     * seen, and any step whose nearest earlier step with a true hidePredicate has been seen. For
     * step 2, if steps 0 and 1 both pass hidePredicate, step 2 becomes available once step 1 is
     * seen; if neither passes, only having seen step 2 itself counts.
     */
    fun availableGuides(): List<MainActivity.GuideStep> {
        return mutableListOf<MainActivity.GuideStep>().apply {
            for (guide in MainActivity.GuideStep.values()) {
                Log.d("LocalDating", "ordinal: ${guide.ordinal} ")
                if (guide.ordinal == 0 || (context?.applicationContext as MainApplication?)?.hasSeenGuide(guide) == true ||
                    MainActivity.GuideStep.values().toList().subList(0, guide.ordinal)
                        .lastOrNull { it.hidePredicate(
                            this@OffersFragment
                        ) }
                        ?.also {
                            Log.d(
                                "LocalDating",
                                "guide $guide previous available is $it"
                            )
                        }
                        ?.let { (context?.applicationContext as MainApplication?)?.hasSeenGuide(it) == true } == true) {
                    add(guide)
                }
            }
        }
    }

    /**
     * Nudges an idle deck: if a non-guide card is on top and 15 seconds have passed since the last
     * swipe or nudge, the first child view slides right by a quarter of its width and back, and a
     * toast appears. The check repeats every 2.5 seconds while the fragment is resumed.
     */
    fun animateTopCard() {

        if(currentOffer() != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (currentOffer()?.offerCause != OfferCause.GUIDE.ordinal) {
                Log.d("LocalDating", "animated")
                if (System.currentTimeMillis() - lastSwipeTime > 15000) {
                    lastSwipeTime = System.currentTimeMillis()
                    rootView?.findViewById<CardStackView>(Id.card_stack_view)
                        ?.children
                        ?.firstOrNull()
                        ?.apply {
                            startAnimation(TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0f,
                                Animation.RELATIVE_TO_SELF, 0.25f, Animation.RELATIVE_TO_SELF, 0f,
                                Animation.RELATIVE_TO_SELF, 0f
                            ).apply {
                                duration = 500
                                repeatMode = Animation.REVERSE
                                // One reverse repeat makes the card slide out and back, 1 second
                                // in total.
                                repeatCount = 1
                            })
                        }

                    Toast.makeText(
                        context,
                        "Keep swiping",
                        Toast.LENGTH_SHORT).show()
                }
            }
        }

        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Handler().postDelayed(animateRunnable, 2500)
        } else {
            Log.d("LocalDating", "not resumed - not animated")
        }
    }

    /**
     * The result depends only on whether the top card is a guide card; the guide argument is only
     * logged.
     */
    fun canShowGuide(guide: MainActivity.GuideStep): Boolean {
        AppLog.logDebug("LocalDating", "canShowGuide $guide")
        return currentOffer()?.offerCause == OfferCause.GUIDE.ordinal
    }

    /**
     * Reads all items inside launchAction and updates the action badges, as onGuidesChanged does
     * for observed changes.
     */
    fun refreshGuides() {
        launchAction {
            val mainApplication = activity?.applicationContext as MainApplication?
            val itemStore = mainApplication?.itemStore

            itemStore?.getAllItems()?.also {
                updateActionBadges(
                    activity?.window?.decorView?.rootView as ViewGroup?,
                    it
                )
            }
        }
    }

    /**
     * Limits swiping to the directions of the available guides, then fades guide views in or out.
     */
    override fun onAction() {
        stackLayoutManager.setDirections(availableGuides().map { it.swipeDirections }.flatten())

        // Once the top position reaches the end of the list, or there is no list, every action
        // view of the non-blocking guides fades out.
        if (stackLayoutManager.topPosition >= (offerAdapter?.offers?.size
                ?: 0)) {
            AppLog.logDebug("LocalDating", "updateGuide - no offers left, hiding all")
            for (guide in MainActivity.GuideStep.values()) {
                if (!guide.isBlocking) {
                    for (action in guide.actions) {
                        val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: continue
                        action.findView(activity as MainActivity, content)?.also {
                            it.hideWithFade()
                        }
                    }
                }
            }
        } else {

            // Views shown by one guide are remembered, so a later guide that shares the same view
            // cannot fade it out again in this pass; a later guide can still show a view that was
            // hidden.
            val skip = mutableListOf<View>()
            for (guide in MainActivity.GuideStep.values()) {
                for (action in guide.actions) {
                    val actionView = activity?.findViewById<ViewGroup>(android.R.id.content)
                        ?.let { action.findView(activity as MainActivity, it) }

                    if (!guide.isBlocking) {
                        // A non-blocking guide's view is hidden when the guide is not available
                        // and the deck holds a guide card; a null list also counts as holding one,
                        // because the comparison with false is then true.
                        if (!availableGuides().contains(guide) && (offerAdapter?.offers?.any { it.offerCause == OfferCause.GUIDE.ordinal } != false)) {
                            AppLog.logDebug(
                                "LocalDating",
                                "updateGuide - guide $actionView $guide hide"
                            )
                            if (actionView != null && !skip.contains(actionView)) {
                                actionView.hideWithFade()
                            }
                        } else {
                            AppLog.logDebug(
                                "LocalDating",
                                "updateGuide - guide $actionView $guide show"
                            )
                            actionView?.also {
                                it.showWithFade()
                                skip += it
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the pending ids under the key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArray("pending_request_ids", pendingRequestIds.toTypedArray())

        super.onSaveInstanceState(outState)
    }
}
