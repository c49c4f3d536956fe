/*
 * Invoking this starts a purchase of the app's boost SKU under code 17391, and touches no screen
 * state.
 */
package app.ui

import fi.jalriria.localdating.MainApplication

class LocationRequestAction(private val app: MainApplication) : () -> Unit {
    fun launchResultActivity() {
        app.purchase(app.boostSku, 17391)
    }

    override fun invoke() {
        launchResultActivity()
    }
}
