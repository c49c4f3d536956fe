/*
 * Handles taps and long presses on offer cards. A tap opens the fragment's report dialog for any
 * position. A long press opens the offer's profile only after the keep-swiping guide has been
 * seen, and then advances the guide.
 */
package app.ui

import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.ProfileFragment

class OfferClickHandler (private val app : MainApplication,
                              private val adapter : OffersFragment.OfferAdapter,
                         private val fragment : OffersFragment
) : OffersFragment.OfferActionListener {
    override fun onPositionSelected(position: Int) {
        fragment.showReportDialog()
    }

    /**
     * @param position selected position
     */
    override fun onPositionLongPressed(position: Int) {
        AppLog.logDebug("LocalDating", "offer $position clicked")
        // We can now open profile
        if (app.hasSeenGuide(MainActivity.GuideStep.KEEP_SWIPING_GUIDE)) {
            // getOrNull tolerates both a null list and a bad position. For example, position 5 in
            // a 3-item list gives null, and no profile opens.
            val offer = adapter.offers?.getOrNull(position)
            if (null != offer)
                (fragment.activity as MainActivity?)?.showProfile(
                    offer.offerId,
                    ProfileFragment.ProfileFactory.ProfileType.OFFER
                )

            // This runs even when no offer was found, so the open-profile step is still marked
            // seen and the activity's guide is refreshed.
            app.markGuideSeen(MainActivity.GuideStep.OPEN_PROFILE_GUIDE)
            (fragment.activity as MainActivity?)?.updateGuide()
        }
    }
}
