/*
 * A callable action that opens the subscribe screen with the app's premiumSku first and the given
 * sku second, unlike the default action, which passes one sku.
 */
package fi.jalriria.localdating

import android.app.Activity

class SubscribeLaunchAction(private val activity: Activity, private val app: LocalDatingApplication, private val sku: String) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            SubscribeActivity.createIntent(
                app,
                app.premiumSku,
                sku
            )
        )
    }
}
