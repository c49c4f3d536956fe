package app.ui

import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication

/**
 * Guide helper action
 */
class OpenMatchActivityAction(private val fragment: OffersFragment) : () -> Unit {
    /**
     * Opens the new-match screen of the like guide's match until the user keeps swiping, and
     * refreshes the guide on the hosting activity; nothing happens if it is detached.
     */
    fun openMatchActivity() {
        (fragment.activity as MainActivity?)?.apply {
            val app = application as MainApplication
            if (app.hasSeenGuide(MainActivity.GuideStep.LIKE_GUIDE) && !app.hasSeenGuide(MainActivity.GuideStep.KEEP_SWIPING_GUIDE)) {
                showMatchDetail(MainActivity.GuideStep.LIKE_GUIDE.name)
            }
            updateGuide()
        }
    }

    override fun invoke() {
        openMatchActivity()
    }
}
