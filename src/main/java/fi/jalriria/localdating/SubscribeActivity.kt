/*
 * Runs a subscription purchase and then follow-up screens whose order depends on
 * MainApplication.subscriptionStrategy, finishing with RESULT_OK or RESULT_CANCELED. On the first
 * onResume it either buys the sku_id extra or opens SolneZoActivity or DatingOnboardingActivity
 * directly. Purchase outcomes arrive through application.purchaseEvents, registered in onCreate.
 * Screen returns come back through onActivityResult, which opens the other screen or finishes.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.jalriria.localdating.MainApplication.Companion.SubscriptionStrategy.*

class SubscribeActivity : AppCompatActivity() {
    // Set once the flow has started and kept across recreation through onSaveInstanceState, so
    // onResume does not start a second purchase or screen.
    private var initiated = false

    companion object IntentLauncher {
        const val REQUEST_CODE_FALLBACK = 23435
        const val REQUEST_CODE_ONBOARDING = 23432

        /**
         * The fallback extra is only put when given, so later reads of fallback_sku_id return null
         * and a failed purchase goes straight to routePurchaseFlow.
         */
        fun createIntent(context: Context, skuId: String, fallbackSkuId: String? = null): Intent {
            return Intent(context, SubscribeActivity::class.java).apply {
                putExtra("sku_id", skuId)
                if (fallbackSkuId != null) {
                    putExtra("fallback_sku_id", fallbackSkuId)
                }
            }
        }
    }

    fun finishWithResult(success: Boolean) {
        setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }

    // Used once purchasing has failed: SUBSCRIBE_SOLNEZO strategies open SolneZoActivity,
    // SUBSCRIBE_HELP strategies open onboarding, and the two without a purchase step only log.
    fun routePurchaseFlow() {
        val application = application as MainApplication
        val strategy = application.subscriptionStrategy
        when (strategy) {
            SOLNEZO_HELP, HELP_SOLNEZO -> AppLog.logDebug("LocalDating", "shouldn't happen")
            SUBSCRIBE_SOLNEZO, SUBSCRIBE_SOLNEZO_HELP -> openSolneZo()
            SUBSCRIBE_HELP, SUBSCRIBE_HELP_SOLNEZO -> openOnboarding()
        }
    }

    fun startSubscriptionPurchase() {
        // Throws if the intent lacks sku_id; createIntent always sets it.
        val skuId = intent.getStringExtra("sku_id")!!
        val mainApplication = application as MainApplication
        // Tagged with REQUEST_CODE_ONBOARDING so the purchaseEvents handler in onCreate treats its
        // outcome as the primary purchase.
        mainApplication.subscribeSku(skuId, REQUEST_CODE_ONBOARDING, true)
    }

    fun openSolneZo() {
        startActivityForResult(SolneZoActivity.createIntent(this), 23433)
    }

    fun openOnboarding() {
        startActivityForResult(DatingOnboardingActivity.createIntent(this, 3, resolveFallbackType(), false), 23434)
    }

    // Maps the fallback SKU onto the second argument to DatingOnboardingActivity: the boost, super
    // likes and message SKUs give 5, 4 and 6, and an id matching none of them gives 7.
    fun resolveFallbackType(): Int {
        val fallbackSkuId = intent.getStringExtra("fallback_sku_id")
        val application = application as MainApplication
        return when (fallbackSkuId) {
            application.boostSku -> 5
            application.superLikesSku -> 4
            application.messageSku -> 6
            else -> 7
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val application = application as MainApplication
        val strategy = application.subscriptionStrategy
        // Results the application handles itself stop here, and super is then not called.
        if (application.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        when (requestCode) {
            // Example with SOLNEZO_HELP: SolneZoActivity returns, onboarding opens, and its later
            // return under 23434 finishes the activity with the onboarding result.
            23433 -> {
                when (strategy) {
                    SOLNEZO_HELP, SUBSCRIBE_SOLNEZO_HELP -> {
                        openOnboarding()
                    }
                    HELP_SOLNEZO, SUBSCRIBE_SOLNEZO, SUBSCRIBE_HELP_SOLNEZO -> {
                        finishWithResult(resultCode == Activity.RESULT_OK)
                    }
                    SUBSCRIBE_HELP -> {
                        AppLog.logDebug("LocalDating", "Shouldn't happen..")
                    }
                }
            }
            23434 -> {
                when (strategy) {
                    SOLNEZO_HELP, SUBSCRIBE_SOLNEZO_HELP, SUBSCRIBE_HELP -> {
                        finishWithResult(resultCode == Activity.RESULT_OK)
                    }
                    HELP_SOLNEZO, SUBSCRIBE_HELP_SOLNEZO -> {
                        openSolneZo()
                    }
                    SUBSCRIBE_SOLNEZO -> {
                        AppLog.logDebug("LocalDating", "shouldn't be here, lol")
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiated = savedInstanceState?.getBoolean("initiated", false) ?: false
        val application = application as MainApplication
        val fallbackSkuId = intent.getStringExtra("fallback_sku_id")
        application.purchaseEvents.bindToLifecycle(this) {
            // A failed primary purchase tries the fallback SKU once under REQUEST_CODE_FALLBACK,
            // and goes to the follow-up screens only if no fallback was given; events with other
            // request codes are ignored.
            if (it.requestCode == REQUEST_CODE_ONBOARDING) {
                if (it.success) {
                    finishWithResult(true)
                } else if (fallbackSkuId != null) {
                    application.purchase(fallbackSkuId, REQUEST_CODE_FALLBACK)
                } else {
                    routePurchaseFlow()
                }
            } else if (it.requestCode == REQUEST_CODE_FALLBACK) {
                if (it.success) {
                    finishWithResult(true)
                } else {
                    routePurchaseFlow()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val application = application as MainApplication
        val strategy = application.subscriptionStrategy
        if (!initiated) {
            initiated = true
            // SOLNEZO_HELP and HELP_SOLNEZO skip the purchase and open their first screen
            // directly.
            when (strategy) {
                SOLNEZO_HELP -> {
                    openSolneZo()
                }
                HELP_SOLNEZO -> {
                    openOnboarding()
                }
                SUBSCRIBE_SOLNEZO, SUBSCRIBE_SOLNEZO_HELP, SUBSCRIBE_HELP, SUBSCRIBE_HELP_SOLNEZO -> {
                    startSubscriptionPurchase()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("initiated", initiated)
        super.onSaveInstanceState(outState)
    }
}
