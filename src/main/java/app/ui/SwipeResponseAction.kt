/*
 * Turns a finished card swipe into a stored and sent response for one offer. The direction is
 * first mapped to an answer. Guide cards must go their own direction, are saved locally and
 * advance the guide. Real offers are saved through the DAO and handed to a worker. UI steps are
 * posted through runOnMainThread, while the DAO writes happen on the calling thread.
 */
package app.ui

import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.LocalDatingDao
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.OfferCause
import fi.jalriria.localdating.ReadStatus
import fi.jalriria.localdating.RespondToOfferWorker
import fi.jalriria.localdating.SortOrder
import fi.jalriria.localdating.SuperLikeOfferWorker
import fi.jalriria.localdating.SwipeAction
import fi.jalriria.localdating.R.string as AppStrings
import unnamed.runOnMainThread
import java.util.Date

/** The answer a swipe in this direction gives; a swipe down gives none. */
val Direction.swipeAction: SwipeAction?
    get() = when (this) {
        Direction.Left -> SwipeAction.NOPE
        Direction.Right -> SwipeAction.LIKE
        // Down swipes fall to the else branch and give null, which makes handleSwipe return before
        // anything is stored or rewound.
        Direction.Top -> SwipeAction.SUPER_LIKE
        else -> null
    }

class SwipeResponseAction(
    private val direction: Direction,
    private val offer: Offer,
    private val fragment: OffersFragment,
    private val dao: LocalDatingDao,
    private val app: MainApplication,
    private val view: CardStackView
) : () -> Unit {

    fun handleSwipe() {
        val action = direction.swipeAction
        // A null answer ends the call here with no DAO write, no event and no rewind.
        if (null == action)
            return

        // Respond to a guide

        // Each guide card has to be swiped in its own direction
        val guideMap =
            mapOf(
                MainActivity.GuideStep.NOPE_GUIDE.name to Direction.Left,
                MainActivity.GuideStep.LIKE_GUIDE.name to Direction.Right,
                MainActivity.GuideStep.EXTRA_GUIDE.name to Direction.Top
            )

        when {
            // Guide offers use the guide step name as their offerId, which is how guideMap looks
            // them up. For example, the LIKE_GUIDE card swiped Left does not match Right, so it is
            // rewound. A guide id missing from the map gives null, which never equals a direction,
            // so any swipe of that card is rewound.
            offer.offerCause == OfferCause.GUIDE.ordinal && direction != guideMap[offer.offerId] -> {
                AppLog.logDebug("LocalDating", "swiped guide to wrong direction - rewinding it")
                runOnMainThread(RewindCardAction(view))
            }

            // Only guide cards swiped the right way reach this branch, since the branch above
            // catches the rest.
            offer.offerCause == OfferCause.GUIDE.ordinal -> {
                AppLog.logDebug("LocalDating", "swiped guide cause type")

                fragment.context?.logEvent("guide_swipe_${offer.offerId}")

                // The response is stored as the SwipeAction ordinal, so reordering that enum
                // changes what stored rows mean.
                offer.response = action.ordinal
                dao.updateOffer(offer)

                // Only the like guide creates a match. It is built from the guide card's photos
                // and description, dated now, and marked NOT_SEEN.
                if (offer.offerId == MainActivity.GuideStep.LIKE_GUIDE.name) {
                    AppLog.logDebug("LocalDating", "swiped like guide - marking it seen")

                    // Add the like guide as an unseen match
                    dao.insertMatch(
                        Match(
                            MainActivity.GuideStep.LIKE_GUIDE.name,
                            fragment.getString(AppStrings.yourMatch),
                            18,
                            offer.photoUri,
                            offer.photoUris,
                            offer.description,
                            0f,
                            OfferCause.GUIDE.ordinal,
                            Date(),
                            ReadStatus.NOT_SEEN.ordinal,
                            SortOrder.OUT_OF_ORDER.ordinal
                        )
                    )
                }

                AppLog.logDebug("LocalDating", "swiped nope guide - marking it seen")

                // find can return null for an offerId that names no step, and then no guide is
                // marked seen.
                MainActivity.GuideStep.find(offer.offerId)?.apply {
                    app.markGuideSeen(this)
                }

                fragment.refreshGuides()

                // OpenMatchActivityAction opens the like guide's match detail only while the like
                // guide is seen and keep-swiping is not. In every case it refreshes the guide.
                runOnMainThread(OpenMatchActivityAction(fragment))

                AppLog.logDebug("LocalDating", "guide but offer id is something we don't recognize")
            }
            else -> {
                AppLog.logDebug(
                    "LocalDating",
                    "updating ${offer.name}s response to $action from $direction"
                )

                // Super likes take a separate path because they depend on holding item 1, while
                // likes and nopes are always stored and sent.
                if (action == SwipeAction.SUPER_LIKE) {
                    fragment.context?.logEvent("swipe_super_like")

                    // Only keep the swipe if a super like is available, otherwise bounce the card back
                    AppLog.logDebug("LocalDating", "super like!")

                    // The card has already left the stack by now. Without item 1 the swipe is
                    // undone rather than stored: RewindAndRefreshAction scrolls to the top
                    // position minus one and asks the fragment for a super-like purchase.
                    if (app.hasItem(1)) {
                        // Mark as responded and update offer queue
                        offer.response = action.ordinal
                        dao.updateOffer(offer)

                        val request = SuperLikeOfferWorker.enqueue(offer.offerId)

                        // The enqueue result is added to the fragment's pendingRequestIds as a
                        // string.
                        fragment.pendingRequestIds.add(request.toString())

                        AppLog.logDebug("LocalDating", "has super like, enqueing $request")
                    } else {
                        AppLog.logDebug("LocalDating", "no super like, rewinding")
                        runOnMainThread(RewindAndRefreshAction(view, fragment))
                    }
                } else {
                    fragment.context?.logEvent("swipe_regular")

                    // Mark as responded and update offer queue
                    offer.response = action.ordinal
                    dao.updateOffer(offer)

                    AppLog.logDebug("LocalDating", "other answer $action")

                    // Unlike the super-like path, this request is not added to pendingRequestIds.
                    RespondToOfferWorker.enqueue(offer.offerId)
                }
            }
        }
    }

    override fun invoke() {
        handleSwipe()
    }
}
