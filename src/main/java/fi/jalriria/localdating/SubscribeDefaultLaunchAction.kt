/*
 * A callable action that opens the subscribe screen from the given activity, passing only the
 * given sku to createIntent.
 */
package fi.jalriria.localdating

import android.app.Activity

class SubscribeDefaultLaunchAction(private val activity: Activity, private val app: LocalDatingApplication, private val sku: String) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            SubscribeActivity.createIntent(
                app,
                sku
            )
        )
    }
}
