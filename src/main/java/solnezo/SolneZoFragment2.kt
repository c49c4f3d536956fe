/*
 * A purchase screen fragment shows three subscription rows (monthly, quarterly, yearly) built from
 * the SKUs in `config`, with a price, trial and legal text for whichever row is selected.
 * Subclasses supply the billing `LiveData` sources, `startPurchase` and `setSubscribed`.
 * `onCreateView` merges four SKU-detail streams into one `SubscriptionTypeSkuDetails` snapshot
 * through a `MediatorLiveData`, and each snapshot or selection change re-renders every row through
 * `selectOption`. The deepest scroll position is kept in `maxScrollY` and persisted under
 * "MAX_SCROLL_Y", and `isSelected` uses it to decide whether a back or close press scrolls the
 * offer or lets the user leave. `root` and `subscriptionSkus` are lateinit, so `selectOption` and
 * `refreshOptionViews` only work after `onCreateView` has assigned them.
 */
package solnezo

import android.content.Context
import fi.jalriria.localdating.R.anim as AnimRes
import fi.jalriria.localdating.R.color as ColorRes
import fi.jalriria.localdating.R.drawable as DrawableRes
import fi.jalriria.localdating.R.id as IdRes
import fi.jalriria.localdating.R.layout as LayoutRes
import fi.jalriria.localdating.R.string as StringRes
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import billing.SkuDetails2
import fi.jalriria.iap.SubscriptionStatus
import kotlin.math.max

abstract class SolneZoFragment2 : Fragment(), Selectable {

    /**
     * One row's static data; `monthsInInterval` divides the billed price into a per-month figure,
     * and a null `trial` switches the payment wording to the non-trial form and shows "No trial".
     */
    data class SubscriptionDetails(
        val sku: String,
        val intervalTitle: String,
        val intervalSingular: String,
        val trial: String?,
        val monthsInInterval: Int
    )

    /**
     * Latest known details per billing slot; a slot stays null until its source emits a non-null
     * value, and every reader then falls back to "Loading..".
     */
    data class SubscriptionTypeSkuDetails(
        val oneTimeDetails: SkuDetails2?,
        val monthlySkuDetails: SkuDetails2?,
        val quarterlySkuDetails: SkuDetails2?,
        val yearlySkuDetails: SkuDetails2?
    )

    /**
     * SKU identifiers and the header icon that the subclass provides, so the fragment can match
     * billing details to rows by SKU string.
     */
    interface SolneZoConfig {
        val iconRes: Int
        val lifetimeSku: String
        val yearlySku: String
        val quarterlySku: String
        val monthlySku: String
    }

    /**
     * Each observer may return null, in which case that stream is never subscribed and its slot or
     * callback simply never fires.
     */
    abstract fun observeLifetimeSku(sku: String): LiveData<SkuDetails2>?
    abstract fun observeSubscriptionSku(quarterlySku: String): LiveData<SkuDetails2>?
    abstract fun observeSubscriptionState(config: SolneZoConfig): LiveData<SubscriptionStatus>?
    abstract fun observePrices(skus: List<String>): LiveData<Map<String, String>>?

    val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    // On the first back press the user is scrolled further down the offer instead of leaving
    override val isSelected: Boolean
        get() {
            // The scroll check compares the stored high-water mark with one screen height; if the
            // context is gone, `heightPixels` stays 0, so a non-negative `maxScrollY` fails the
            // check and the call returns false.
            Log.d("SolneZo", "onBackPressed")
            val metrics = DisplayMetrics()
            val manager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            manager?.defaultDisplay?.getMetrics(metrics)
            if (maxScrollY < metrics.heightPixels) {
                Toast.makeText(context, "Scroll down to see more\npress back again to exit", Toast.LENGTH_LONG).show()
                root.findViewById<ScrollView>(IdRes.scroll_view).scrollBy(0, metrics.heightPixels / 2)
                // Setting Int.MAX_VALUE and persisting it makes the nudge one-shot: later `max`
                // updates in `onScrollChanged` cannot lower it, so every following call returns
                // false. Example: with a 1920 px screen and `maxScrollY` 500, the view scrolls 960
                // px down and true is returned once.
                maxScrollY = Int.MAX_VALUE
                preferences.edit().putInt("MAX_SCROLL_Y", maxScrollY).apply()
                return true
            }
            return false
        }

    abstract val config: SolneZoConfig
    abstract val termsUrl: String
    abstract val privacyUrl: String
    abstract fun startPurchase(sku: String)
    abstract fun setSubscribed(subscribed: Boolean)

    /**
     * Deepest vertical scroll ever seen in pixels, restored from preferences in `onCreateView`, or
     * Int.MAX_VALUE once the back-press nudge has fired.
     */
    var maxScrollY = 0

    var selectedIndex: Int = 0
        private set
    /**
     * Last merged snapshot from the mediator; null until the first non-null SKU emission reaches
     * `onSkuSetChanged`.
     */
    var skuDetails: SubscriptionTypeSkuDetails? = null

    lateinit var root: ViewGroup
    lateinit var subscriptionSkus: List<SubscriptionDetails>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // These observers use the fragment itself as lifecycle owner, so they outlive view
        // recreation; either a SUBSCRIBED status or any non-empty price map for the lifetime SKU
        // calls `setSubscribed(true)`.
        observeSubscriptionState(config)?.observe(this, Observer {
            onSubscriptionChanged(it)
        })
        observePrices(listOf(config.lifetimeSku))?.observe(this, Observer {
            onSubscriptionMapChanged(it)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(LayoutRes.fragment_buy_wall, container, false) as ViewGroup
        // Restores the persisted high-water mark before the scroll listener can start raising it.
        maxScrollY = preferences.getInt("MAX_SCROLL_Y", 0)
        root.findViewById<ScrollView>(IdRes.scroll_view).also { scrollView ->
            scrollView.viewTreeObserver.addOnScrollChangedListener {
                onScrollChanged(scrollView)
            }
        }
        root.findViewById<View>(IdRes.close_button).setOnClickListener {
            onCloseClicked(it)
        }
        val config = this.config
        root.findViewById<ImageView>(IdRes.icon_image).setImageResource(config.iconRes)
        // subscriptionSkus
        subscriptionSkus = listOf(
            SubscriptionDetails(
                config.monthlySku, "Monthly", "month", "7-day free trial", 1
            ),
            SubscriptionDetails(
                config.quarterlySku, "Quaterly", "quater", null, 3
            ),
            SubscriptionDetails(
                config.yearlySku, "Yearly", "year", null, 12
            )
        )
        val layout = root.findViewById<LinearLayout>(IdRes.options_layout)
        // Rows are added in list order, so child index N of `options_layout` is
        // `subscriptionSkus[N]`; `refreshOptionViews` relies on this with `getChildAt(index)`.
        subscriptionSkus.forEachIndexed { index, option ->
            val optionRoot = inflater.inflate(LayoutRes.item_subscription_option, container, false) as ViewGroup
            optionRoot.setOnClickListener {
                onOptionClicked(index, it)
            }
            layout.addView(optionRoot)
        }

        root.findViewById<View>(IdRes.continue_button).setOnClickListener {
            onContinueClicked(it)
        }
        // The four captured locals hold the latest non-null value of each source; any update
        // publishes a fresh snapshot of all four, and null emissions are dropped so an earlier
        // value survives.
        MediatorLiveData<SubscriptionTypeSkuDetails>().also { mediatorLiveData ->
            var oneTimeSkuDetails: SkuDetails2? = null
            var monthlySkuDetails: SkuDetails2? = null
            var quarterlySkuDetails: SkuDetails2? = null
            var yearlySkuDetails: SkuDetails2? = null
            observeLifetimeSku(config.lifetimeSku)?.also { oneTimeSkuDetailsLiveData ->
                mediatorLiveData.addSource(oneTimeSkuDetailsLiveData) {
                    Log.d("SolneZo", "oneTimeSkuDetails updated to $it")
                    if (it != null) {
                        oneTimeSkuDetails = it
                        postSkuSet(
                            mediatorLiveData,
                            oneTimeSkuDetails,
                            monthlySkuDetails,
                            quarterlySkuDetails,
                            yearlySkuDetails
                        )
                    }
                }
            }
            observeSubscriptionSku(config.monthlySku)?.also { monthlySkuDetailsLiveData ->
                mediatorLiveData.addSource(monthlySkuDetailsLiveData) {
                    Log.d("SolneZo", "monthlySkuDetails updated to $it")
                    if (it != null) {
                        monthlySkuDetails = it
                        postSkuSet(
                            mediatorLiveData,
                            oneTimeSkuDetails,
                            monthlySkuDetails,
                            quarterlySkuDetails,
                            yearlySkuDetails
                        )
                    }
                }
            }
            observeSubscriptionSku(config.quarterlySku)?.also { quarterlySkuDetailsLiveData ->
                mediatorLiveData.addSource(quarterlySkuDetailsLiveData) {
                    Log.d("SolneZo", "quarterlySkuDetails updated to $it")
                    if (it != null) {
                        quarterlySkuDetails = it
                        postSkuSet(
                            mediatorLiveData,
                            oneTimeSkuDetails,
                            monthlySkuDetails,
                            quarterlySkuDetails,
                            yearlySkuDetails
                        )
                    }
                }
            }
            observeSubscriptionSku(config.yearlySku)?.also { yearlySkuDetailsLiveData ->
                mediatorLiveData.addSource(yearlySkuDetailsLiveData) {
                    Log.d("SolneZo", "yearlySkuDetails updated to $it")
                    if (it != null) {
                        yearlySkuDetails = it
                        postSkuSet(
                            mediatorLiveData,
                            oneTimeSkuDetails,
                            monthlySkuDetails,
                            quarterlySkuDetails,
                            yearlySkuDetails
                        )
                    }
                }
            }
            // Observed with the view lifecycle so re-renders stop once the view is destroyed while
            // `root` would be stale.
            mediatorLiveData.observe(
                viewLifecycleOwner,
                Observer {
                    onSkuSetChanged(it)
                }
            )
        }

        // Initial render happens before any SKU details arrive, so every price shows "Loading.."
        // until the mediator emits.
        selectOption(0)
        root.findViewById<View>(IdRes.animated_content).startAnimation(
            AnimationUtils.loadAnimation(root.context, AnimRes.content_enter)
        )


        return root
    }

    private fun postSkuSet(
        mediatorLiveData: MediatorLiveData<SubscriptionTypeSkuDetails>,
        oneTimeSkuDetails: SkuDetails2?,
        monthlySkuDetails: SkuDetails2?,
        quarterlySkuDetails: SkuDetails2?,
        yearlySkuDetails: SkuDetails2?
    ) {
        // Uses `setValue`, which must run on the main thread; `MediatorLiveData` delivers source
        // changes there while it is observed.
        mediatorLiveData.value = SubscriptionTypeSkuDetails(
            oneTimeSkuDetails,
            monthlySkuDetails,
            quarterlySkuDetails,
            yearlySkuDetails
        )
    }

    private fun onSkuSetChanged(skus: SubscriptionTypeSkuDetails?) {
        // Re-renders the current row without the purchase flag, so price updates never start a
        // purchase.
        skuDetails = skus
        selectOption(selectedIndex)
    }

    private fun onSubscriptionMapChanged(map: Map<String, String>?) {
        if (map?.size ?: 0 > 0) {
            setSubscribed(true)
        }
    }

    private fun onSubscriptionChanged(status: SubscriptionStatus?) {
        if (status == SubscriptionStatus.SUBSCRIBED) {
            setSubscribed(true)
        }
    }

    private fun onScrollChanged(scrollView: ScrollView) {
        // Keeps only the maximum, and writes it back asynchronously on every scroll event.
        maxScrollY = max(maxScrollY, scrollView.scrollY)
        preferences.edit().apply {
            putInt("MAX_SCROLL_Y", maxScrollY)
        }.apply()
    }

    private fun onCloseClicked(view: View) {
        // `isSelected` has side effects: while the user has scrolled less than a screen, a close
        // tap scrolls the offer instead of calling `setSubscribed(false)`.
        if (!isSelected) {
            setSubscribed(false)
        }
    }

    private fun onOptionClicked(index: Int, view: View) {
        // Tapping a row both selects it and starts the purchase for that SKU immediately.
        selectOption(index, true)
    }

    private fun onContinueClicked(view: View) {
        // Re-launches the purchase for whichever row is currently selected.
        selectOption(selectedIndex, true)
    }

    private fun refreshOptionViews(skuDetails: SubscriptionTypeSkuDetails?) {
        val layout = root.findViewById<LinearLayout>(IdRes.options_layout)
        subscriptionSkus.forEachIndexed { index, option ->
            val isOptionActive: Boolean = index == selectedIndex
            // Details are matched by SKU string across all four slots, so a row finds its price
            // even if a SKU appears in an unexpected slot.
            val intervalSkuDetails: SkuDetails2? = listOfNotNull(
                skuDetails?.monthlySkuDetails,
                skuDetails?.quarterlySkuDetails,
                skuDetails?.yearlySkuDetails,
                skuDetails?.oneTimeDetails
            ).find { it.sku == option.sku }
            // Price per month of the interval
            val priceText = intervalSkuDetails?.priceMicros?.let {
                Log.d("SolneZo", "hmm ${it.toLong()}")
                // The per-month price truncates micros with Long division before scaling. Example:
                // yearly `priceMicros` 29,990,000 / 12 = 2,499,166, then / 1e6 = 2.499166,
                // formatted "2.50"; `String.format` uses the default locale, so the separator may
                // be a comma.
                String.format("%.2f", it.toLong().div(option.monthsInInterval).div(1e6)) +
                        " ${intervalSkuDetails.currencyCode}"
            } ?: "Loading.."
            val optionRoot = layout.getChildAt(index)
            (optionRoot.findViewById<LinearLayout>(IdRes.option_background)).setBackgroundResource(
                if (isOptionActive) {
                    DrawableRes.option_selected_background
                } else {
                    DrawableRes.option_background
                }
            )
            (optionRoot.findViewById<TextView>(IdRes.option_title)).text =
                "${intervalSkuDetails?.price ?: "Loading.."} - ${option.intervalTitle}"
            (optionRoot.findViewById<TextView>(IdRes.option_trial)).text = option.trial ?: "No trial"
            (optionRoot.findViewById<TextView>(IdRes.option_price)).text = priceText
            (optionRoot.findViewById<TextView>(IdRes.option_badge)).visibility = View.GONE
        }
    }

    /**
     * `index` must be 0..2; anything else throws from `subscriptionSkus[index]`.
     */
    private fun selectOption(index: Int, purchase: Boolean = false) {
        selectedIndex = index
        refreshOptionViews(skuDetails)

        val option = subscriptionSkus[index]
        if (purchase) {
            startPurchase(option.sku)
            Log.d("SolneZo", "sku: ${option.sku}")
        }

        Log.d("SolneZo", "onOptionChanged selectedIndex: $index")
        val trialTerms = option.trial
        val submitText = root.findViewById<TextView>(IdRes.submit_text)
        // The submit label gets the trial text plus " - " as its argument, or an empty string when
        // the row has no trial.
        submitText.text = getString(
            StringRes.submit_button_format,
            trialTerms?.plus(" - ") ?: ""
        )
        val trialTermsText = root.findViewById<TextView>(IdRes.terms_text)

        val intervalSkuDetails: SkuDetails2? = (
                listOfNotNull(
                    skuDetails?.monthlySkuDetails,
                    skuDetails?.quarterlySkuDetails,
                    skuDetails?.yearlySkuDetails,
                    skuDetails?.oneTimeDetails
                ).find { it.sku == option.sku })

        // With a trial, the charge today is shown as "0" plus the monthly SKU's currency code,
        // falling back to "$" until monthly details load.
        root.findViewById<TextView>(IdRes.payment_text).text =
            if (trialTerms != null)
                "0${skuDetails?.monthlySkuDetails?.currencyCode ?: "$"} today, then ${intervalSkuDetails?.price ?: "Loading.."} after trial expires"
            else
                "${intervalSkuDetails?.price ?: "Loading.."} ${option.intervalTitle}"

        val paymentTermsText = (trialTerms
            .takeIf { it?.isNotEmpty() ?: false }
            ?.plus(getString(StringRes.trial_terms_suffix))
            ?: "") + getResources().getString(
            StringRes.payment_terms,
            option.intervalSingular,
            intervalSkuDetails?.price ?: "Loading.."
        )

        // `toHexString` on an ARGB color int keeps the alpha byte, so an opaque 0xFF2196F3 becomes
        // "#ff2196f3".
        val colorspec = "#" + Integer.toHexString(
            ContextCompat.getColor(
                trialTermsText.context,
                ColorRes.link_color
            )
        )
        val legalText =
            getResources().getString(
                StringRes.legal_terms, "${(intervalSkuDetails?.price ?: "Loading..")} ${option.intervalTitle} payment",
                colorspec,
                termsUrl,
                colorspec,
                privacyUrl
            )
        // The formatted legal string is parsed as HTML, and `LinkMovementMethod` makes its terms
        // and privacy links respond to taps.
        trialTermsText.text = Html.fromHtml(legalText)
        trialTermsText.movementMethod = LinkMovementMethod()
        trialTermsText.linksClickable = true
    }
}
