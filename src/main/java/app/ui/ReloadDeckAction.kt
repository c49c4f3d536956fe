/*
 * Invoking this only calls the fragment's purchaseMessages.
 */
package app.ui

class ReloadDeckAction (private val fragment : OffersFragment) : () -> Unit {
    fun reloadDeck() {
        fragment.purchaseMessages()
    }

    override fun invoke() {
        reloadDeck()
    }
}
