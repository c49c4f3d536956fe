package app.ui

import fi.jalriria.localdating.MainActivity

/**
 * Guide helper action
 */
class OpenMatchActivityAction(private val fragment: OffersFragment) : () -> Unit {
    /**
     * Refreshes the guide on the hosting activity; nothing happens if it is detached.
     */
    fun openMatchActivity() {
        (fragment.activity as MainActivity?)?.apply {
            updateGuide()
        }
    }

    override fun invoke() {
        openMatchActivity()
    }
}
