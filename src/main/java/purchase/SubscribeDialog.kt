package purchase

import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.SubscribeActivity

object SubscribeDialog {
    /** Opens the subscription flow for the sku over the screen the user is on. */
    fun subscribeDialog(application: MainApplication, sku: String) {
        // When no activity is current, nothing starts and the sku is dropped without notice.
        application.activityProvider.activity?.let { it.startActivity(SubscribeActivity.createIntent(it, sku)) }
    }
}
