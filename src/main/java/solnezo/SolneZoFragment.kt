/*
 * Shows a buy wall that loads product details for a one-time, a weekly and a yearly SKU from
 * LiveData the subclass supplies, and lets the user pick one of them and buy it. onCreateView
 * feeds three sources into a MediatorLiveData, which emits a combined value only once all three
 * details have arrived. That value goes to SubscriptionOptionsAdapter, which maps row positions to
 * the three products and renders them. Each selection change calls back into the fragment to
 * rewrite the result title, the HTML terms text and the subscribe button's click handler.
 * Visibility is left to the subclass through setSolneZoVisible, which is driven by the close
 * button, the purchase state and the price map observed from onAttach.
 */
package solnezo

import fi.jalriria.localdating.R
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import billing.SkuDetails2
import fi.jalriria.iap.SubscriptionStatus
import kotlin.jvm.internal.Ref

/**
 * Subclasses supply the config, the two URLs, all billing LiveData and the purchase actions; the
 * fragment only renders them and forwards clicks. root and subscriptionOptionsAdapter are lateinit
 * and set in onCreateView, so the option callbacks must not run before the view exists.
 */
abstract class SolneZoFragment() : Fragment() {

    /**
     * Settings for one screen: the three product ids whose details are observed, a string resource
     * for the header, a drawable for the icon, and perks given as (drawable, string resource)
     * pairs, as PerkViewHolder.bindPerk reads them.
     */
    interface SolneZoConfig {
        val oneTimeSku: String
        val weeklySku: String
        val yearlySku: String
        val perks: List<Pair<Int, Int>>

        val title: Int
        val iconRes: Int
    }

    /**
     * Holds all three products at once and is built only by publishSubscriptionTypes, after every
     * one of them is known. The adapter reads position 0 as weekly, 1 as one-time and 2 as yearly.
     */
    data class SubscriptionTypeSkuDetails(
        val oneTimeDetails: SkuDetails2,
        val weeklySkuDetails: SkuDetails2,
        val yearlySkuDetails: SkuDetails2)

    abstract val config: SolneZoConfig

    /**
     * Url to your terms of usage, included in the link section in buy wall
     */
    abstract fun getTermsUrl(): String

    /**
     * Url to your privacy policy, included in the link section in buy wall
     */
    abstract fun getPrivacyUrl(): String

    /**
     * Called with false when the close button is clicked, and with true when a purchase
     * or a non-empty result of [observePrices] is observed
     */
    abstract fun setSolneZoVisible(visible: Boolean)

    /**
     * Observe the purchase state of the supported subscriptions
     */
    abstract fun observePurchaseState(config: SolneZoConfig): LiveData<SubscriptionStatus>?

    /**
     * Observe details of a certain sku so that's it's price and trial period length are displayed in buy wall
     */
    abstract fun observeSku(sku: String): LiveData<SkuDetails2>?

    /**
     * Observe details of a certain sku so that's it's price is displayed in buy wall
     */
    abstract fun observeOneTimeSku(sku: String): LiveData<SkuDetails2>?

    /**
     * Observe data of the given skus; any entries make the buy wall call [setSolneZoVisible] with true
     */
    abstract fun observePrices(skus: List<String>): LiveData<Map<String, String>>?

    /**
     * Called when the subscribe button is clicked for an option that is a subscription
     */
    abstract fun startPurchase(sku: String)

    /**
     * Called when the subscribe button is clicked for an option without a subscription period
     */
    abstract fun startTrial(sku: String)

    lateinit var root: ViewGroup
    /**
     * Created in onCreateView before any LiveData source is attached, so the callbacks registered
     * there find it initialised.
     */
    lateinit var subscriptionOptionsAdapter: SubscriptionOptionsAdapter

    companion object {

        /**
         * Fills start_trial_period with the price first and the displayed subscription period
         * second. Both the option rows and the recurring terms text use it.
         */
        private fun formatPrice(resources: Resources, details: SkuDetails2): String {
            return resources.getString(
                    R.string.start_trial_period,
                    details.price,
                    PeriodUnit.toDisplayString(resources, details.subscriptionPeriod))
        }

        /**
         * Each of the three update handlers stores a non-null update in its own box and then tries
         * to publish. A null update is only logged, so a box keeps its last non-null value. The
         * boxes are Ref.ObjectRef so that the three source lambdas in onCreateView share mutable
         * state without adding fields to the fragment.
         */
        private fun onOneTimeSkuUpdated(oneTimeSkuDetails: Ref.ObjectRef<SkuDetails2>,
                                        weeklySkuDetails: Ref.ObjectRef<SkuDetails2>,
                                        yearlySkuDetails: Ref.ObjectRef<SkuDetails2>,
                                        mediatorLiveData: MediatorLiveData<SubscriptionTypeSkuDetails>,
                                        root: ViewGroup,
                                        skuDetails: SkuDetails2?) {
            Log.d("SolneZo", "oneTimeSkuDetails updated to $skuDetails")
            skuDetails?.let {
                oneTimeSkuDetails.element = it

                publishSubscriptionTypes(mediatorLiveData, root, oneTimeSkuDetails.element, weeklySkuDetails.element, yearlySkuDetails.element)
            }
        }

        /**
         * Same pattern as onOneTimeSkuUpdated, except that the weekly box is the one written.
         */
        private fun onWeeklySkuUpdated(weeklySkuDetails: Ref.ObjectRef<SkuDetails2>,
                                       oneTimeSkuDetails: Ref.ObjectRef<SkuDetails2>,
                                       yearlySkuDetails: Ref.ObjectRef<SkuDetails2>,
                                       mediatorLiveData: MediatorLiveData<SubscriptionTypeSkuDetails>,
                                       root: ViewGroup,
                                       skuDetails: SkuDetails2?) {
            Log.d("SolneZo", "weeklySkuDetails updated to $skuDetails")
            skuDetails?.let {
                weeklySkuDetails.element = it

                publishSubscriptionTypes(mediatorLiveData, root, oneTimeSkuDetails.element, weeklySkuDetails.element, yearlySkuDetails.element)
            }
        }

        /**
         * Same pattern as onOneTimeSkuUpdated, except that the yearly box is the one written.
         */
        private fun onYearlySkuUpdated(yearlySkuDetails: Ref.ObjectRef<SkuDetails2>,
                                       oneTimeSkuDetails: Ref.ObjectRef<SkuDetails2>,
                                       weeklySkuDetails: Ref.ObjectRef<SkuDetails2>,
                                       mediatorLiveData: MediatorLiveData<SubscriptionTypeSkuDetails>,
                                       root: ViewGroup,
                                       skuDetails: SkuDetails2?) {

            Log.d("SolneZo", "yearlySkuDetails updated to $skuDetails")
            skuDetails?.let {
                yearlySkuDetails.element = it

                publishSubscriptionTypes(mediatorLiveData, root, oneTimeSkuDetails.element, weeklySkuDetails.element, yearlySkuDetails.element)
            }
        }

        /**
         * Emits only when all three details are known; until then each partial update just logs.
         * Example: weekly arrives, then yearly, then one-time. The first two calls log the missing
         * values, the third emits and hides loading_skus, and every later update re-emits with the
         * newest values.
         */
        private fun publishSubscriptionTypes(mediatorLiveData: MediatorLiveData<SubscriptionTypeSkuDetails>,
                                             root: ViewGroup,
                                             oneTimeSkuDetails: SkuDetails2?,
                                             weeklySkuDetails: SkuDetails2?,
                                             yearlySkuDetails: SkuDetails2?) {
            if (oneTimeSkuDetails != null && weeklySkuDetails != null && yearlySkuDetails != null) {
                mediatorLiveData.value = SubscriptionTypeSkuDetails(oneTimeSkuDetails, weeklySkuDetails, yearlySkuDetails)

                // The loading indicator is hidden only here, so it stays visible if any of the
                // three sources never delivers.
                root.findViewById<View>(R.id.loading_skus).visibility = View.GONE

            } else {
                Log.d("SolneZo", "oneTimeSkuDetails: $oneTimeSkuDetails, weeklySkuDetails: $weeklySkuDetails, yearlySkuDetails: $yearlySkuDetails")
            }
        }
    }


    /**
     * Only SUBSCRIBED triggers a call; any other status, or null, leaves visibility unchanged.
     */
    private fun onPurchaseStateChanged(status: SubscriptionStatus?) {
        if (status == SubscriptionStatus.SUBSCRIBED) {
            setSolneZoVisible(true)
        }
    }

    /**
     * A null map counts as size 0, so only a map with at least one entry calls
     * setSolneZoVisible(true).
     */
    private fun onPricesLoaded(currencies: Map<String, String>?) {
        if ((currencies?.size ?: 0) > 0) {
            setSolneZoVisible(true)
        }
    }

    /**
     * These observers are tied to the fragment's own lifecycle rather than to the view's. If the
     * subclass returns null LiveData, that observation is skipped. Prices are requested for the
     * one-time SKU alone.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        observePurchaseState(config)?.observe(this) { status -> onPurchaseStateChanged(status) }
        observePrices(listOf(config.oneTimeSku))?.observe(this) { onPricesLoaded(it) }
    }

    /**
     * Pushing new details makes the adapter re-run the selection callback, which refreshes the
     * terms for the row that is currently selected.
     */
    private fun onSubscriptionTypeSelected(details: SubscriptionTypeSkuDetails?) {
        subscriptionOptionsAdapter.setSelectedDetails(details)
    }

    /**
     * Rebuilds the result title and the terms text for the row at selectedIndex. Returns early
     * while no details have been published, which is the case on the first call made from
     * setListener.
     */
    private fun onOptionChanged(selectedIndex: Int) {
        Log.d("SolneZo", "onOptionChanged selectedIndex: $selectedIndex")
        val selectedOption = subscriptionOptionsAdapter.getDetailsAt(selectedIndex)
        Log.d("SolneZo", "selectedOption: $selectedOption")

        if (selectedOption == null) {
            return
        }

        // freeTrialPeriod?.isEmpty() != false is true for both null and empty, so the trial text
        // stays null unless a non-empty trial period exists.
        val formattedFreeTrialText = if (selectedOption.freeTrialPeriod?.isEmpty() != false) null else
            getString(R.string.payment_subscription_free_trial, PeriodUnit.toDisplayString(resources, selectedOption.freeTrialPeriod, true))

        // A null or empty subscriptionPeriod marks the one-time option and gets the lifetime
        // title. Otherwise the invoice title is used, prefixed with the trial text and " - " when
        // a trial exists.
        root.findViewById<TextView>(R.id.subscription_result_title).text = if (selectedOption.subscriptionPeriod?.isEmpty() != false)
            getString(R.string.payment_subscription_lifetime)
        else
            getString(R.string.purchase_progress_subscription_invoice, formattedFreeTrialText?.let { "$it - " } ?: "")

        val termsText = root.findViewById<TextView>(R.id.terms_txt)

        val termsPart1 = if (formattedFreeTrialText.isNullOrEmpty()) null else formattedFreeTrialText + getString(R.string.start_trial_part_1_cancel_info)

        val period = selectedOption.subscriptionPeriod

        // Built only when both the introductory price and the introductory period are non-empty.
        // It fills start_trial_period with the period first and the price second, the opposite
        // order from formatPrice.
        val termsPeriod = if (selectedOption.introductoryPrice.isNullOrEmpty() || selectedOption.introductoryPricePeriod.isNullOrEmpty()) "" else resources.getString(
                R.string.start_trial_period,
                PeriodUnit.toDisplayString(resources, selectedOption.introductoryPricePeriod),
                selectedOption.introductoryPrice)

        // Joins the optional introductory text and its suffix with the recurring part, which takes
        // the displayed period and the formatPrice output.
        val termsPrice = (if (termsPeriod.isEmpty()) "" else termsPeriod +
                getString(R.string.start_trial_period_suffix)) +
                resources.getString(
                        R.string.start_trial_part_3_subscription_info,
                        if (period.isNullOrEmpty()) "?" else
                            PeriodUnit.toDisplayString(resources, period),
                        formatPrice(resources, selectedOption))

        // Turns the ARGB colour int into hex for the HTML markup, alpha included; for example,
        // 0xFF112233 becomes "#ff112233".
        val htmlString = "#" + Integer.toHexString(ContextCompat.getColor(termsText.context, R.color.cta))

        // Recurring options use the trial terms template and one-time options use the payment
        // grant template. Both receive five arguments in the order text, colour, terms URL,
        // colour, privacy URL, so both arrays below must keep that order.
        val formatId = if (!period.isNullOrEmpty()) R.string.start_trial_part_1_terms_txt else R.string.purchase_progress_payment_grant_terms_line

        val replacements = if (!period.isNullOrEmpty())
            arrayOf(termsPrice, htmlString, getTermsUrl(), htmlString, getPrivacyUrl())
        else
            arrayOf(selectedOption.price ?: "Undefined", htmlString, getTermsUrl(), htmlString, getPrivacyUrl())

        val subscriptionDetailsString = resources.getString(formatId, *replacements)

        // Parsing as HTML turns the template's links into spans, and LinkMovementMethod is what
        // lets a tap on one of them open its URL.
        termsText.text = Html.fromHtml(subscriptionDetailsString)
        termsText.setMovementMethod(LinkMovementMethod());
        termsText.setLinksClickable(true);
    }

    /**
     * Uses the same emptiness test as onOptionChanged: a row without a subscription period goes to
     * startTrial, any other row to startPurchase. Nothing happens while the row's details are
     * missing.
     */
    private fun onSubscribeClicked(selectedIndex: Int, view: View) {
        val selectedOption = subscriptionOptionsAdapter.getDetailsAt(selectedIndex)

        selectedOption?.let { details ->
            if (details.subscriptionPeriod.isNullOrEmpty()) {
                startTrial(details.sku)
            } else {
                startPurchase(details.sku)
            }
        }
    }

    /**
     * The wiring order matters: the adapter and its listener exist before the SKU sources are
     * attached, the sources are attached before the mediator is observed, and only then is the
     * adapter attached to its RecyclerView.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_buy_wall, container, false) as ViewGroup

        root.findViewById<View>(R.id.close_txt).setOnClickListener {
            setSolneZoVisible(false)
        }

        // Read into a local once, so every lookup below uses the same instance even if the
        // abstract getter builds a new one on each call.
        val config = this.config

        root.findViewById<ImageView>(R.id.buy_wall_icon).setImageResource(config.iconRes)
        root.findViewById<TextView>(R.id.buy_wall_header).setText(config.title)

        val perksRecycler = root.findViewById<RecyclerView>(R.id.perks_recycler)

        perksRecycler.adapter = PerksAdapter(config.perks)
        perksRecycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        subscriptionOptionsAdapter = SubscriptionOptionsAdapter()

        // setListener runs this block at once with index 0, so the CTA gets a handler before any
        // details exist. Each later selection sets a new click listener in place of the old one,
        // so the button buys the row selected last.
        subscriptionOptionsAdapter.setListener { selectedIndex ->
            onOptionChanged(selectedIndex)
            val cta = root.findViewById<View>(R.id.subscribe_cta)

            cta.setOnClickListener {
                onSubscribeClicked(selectedIndex, it)
            }
        }

        Log.d("SolneZo", "getting ${config.oneTimeSku}, ${config.yearlySku} ${config.weeklySku} ${config.title}")
        // Combines the three sources; its value is set only by publishSubscriptionTypes. The three
        // boxes below start with a null element and are filled by the update handlers.
        val allSkuDetails = MediatorLiveData<SubscriptionTypeSkuDetails>()
        val oneTimeSkuDetails = Ref.ObjectRef<SkuDetails2>()
        val weeklySkuDetails = Ref.ObjectRef<SkuDetails2>()
        val yearlySkuDetails = Ref.ObjectRef<SkuDetails2>()

        // The one-time SKU uses observeOneTimeSku, while the weekly and yearly SKUs use
        // observeSku. A null LiveData leaves its box empty, and then the combined value is never
        // emitted.
        observeOneTimeSku(config.oneTimeSku)?.let { allSkuDetails.addSource(it, { skuDetails: SkuDetails2? ->
            onOneTimeSkuUpdated(oneTimeSkuDetails, weeklySkuDetails, yearlySkuDetails, allSkuDetails, root, skuDetails)
        }) }

        observeSku(config.weeklySku)?.let { allSkuDetails.addSource(it, { skuDetails: SkuDetails2? ->
            onWeeklySkuUpdated(weeklySkuDetails, oneTimeSkuDetails, yearlySkuDetails, allSkuDetails, root, skuDetails)
        }) }

        observeSku(config.yearlySku)?.let { allSkuDetails.addSource(it, { skuDetails: SkuDetails2? ->
            onYearlySkuUpdated(yearlySkuDetails, oneTimeSkuDetails, weeklySkuDetails, allSkuDetails, root, skuDetails)
        }) }

        // Observed with the view lifecycle, so this observer is removed together with the view
        // that root refers to.
        allSkuDetails.observe(viewLifecycleOwner) { onSubscriptionTypeSelected(it) }

        // On a newly created adapter both indices are already 0, so these calls change nothing and
        // notify nothing.
        subscriptionOptionsAdapter.setHighlightedIndex(0)
        subscriptionOptionsAdapter.setSelectedIndex(0)

        val subscriptionOptions = root.findViewById<RecyclerView>(R.id.subscription_options)
        subscriptionOptions.adapter = subscriptionOptionsAdapter
        subscriptionOptions.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        root.findViewById<View>(R.id.fade_out_background).startAnimation(AnimationUtils.loadAnimation(root.context, R.anim.fade_out_anim))

        return root
    }


    /**
     * Binds one perk row: the pair's first value is a drawable for the check icon, and the second
     * is a string resource for its text.
     */
    class PerkViewHolder(private val root: ViewGroup) : RecyclerView.ViewHolder(root) {
        fun bindPerk(perk: Pair<Int, Int>) {
            root.findViewById<ImageView>(R.id.perk_check).setImageResource(perk.first)
            root.findViewById<TextView>(R.id.perk_text).setText(root.resources.getText(perk.second))
        }

        companion object {
            fun create(parent: ViewGroup): PerkViewHolder {
                return PerkViewHolder(
                        LayoutInflater.from(parent.context)
                                .inflate(R.layout.listitem_subscription_perk, parent, false) as ViewGroup)
            }
        }

    }

    /**
     * This adapter populates the perks recycler view with data provided to its constructor
     */
    class PerksAdapter(private val perks: List<Pair<Int, Int>>) : RecyclerView.Adapter<PerkViewHolder>() {
        override fun onBindViewHolder(holder: PerkViewHolder, position: Int) {
            holder.bindPerk(perks[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PerkViewHolder {
            return PerkViewHolder.create(parent)
        }

        override fun getItemCount(): Int {
            return perks.size
        }
    }

    /**
     * Renders one of the three product rows. A selected row shows a long label plus a price
     * summary; an unselected row shows a short unit-and-price label.
     */
    class SubscriptionOptionViewHolder(val root: ViewGroup) : RecyclerView.ViewHolder(root) {
        companion object {
            fun create(parent: ViewGroup): SubscriptionOptionViewHolder {
                return SubscriptionOptionViewHolder(
                        LayoutInflater.from(parent.context)
                                .inflate(R.layout.listitem_subscription_option, parent, false) as ViewGroup)
            }
        }

        /**
         * The label uses only the first unit parsed from the subscription period. The one-time
         * product has no period and is labelled "Lifetime" instead.
         */
        fun bind(details: SkuDetails2, isSelected: Boolean, isHighlighted: Boolean) {
            val res = root.resources
            val formattedPrice = formatPrice(res, details)

            root.findViewById<TextView>(R.id.subscription_name_txt).text = (
                    if (isSelected) {
                        val lifetimeUnit =
                                if (!details.subscriptionPeriod.isNullOrEmpty())
                                    // Uses the plural resource with quantity 1, which gives the
                                    // single-unit form for the price/unit label.
                                    res.getQuantityText(PeriodUnit.parsePeriod(details.subscriptionPeriod).first().first.pluralRes, 1)
                                else "Lifetime"

                        // With a non-empty free trial, the label goes through the s_trial format
                        // with the trial length and "price / unit"; otherwise it is just
                        // price/unit.
                        if (details.freeTrialPeriod?.isEmpty() != false)
                            "${details.price}/$lifetimeUnit"
                        else
                            String.format(
                                    res.getString(R.string.s_trial),
                                    PeriodUnit.toDisplayString(res, details.freeTrialPeriod, true),
                                    details.price + " / " + lifetimeUnit
                            )
                    } else {
                        val unit =
                                if (!details.subscriptionPeriod.isNullOrEmpty())
                                    res.getString(PeriodUnit.parsePeriod(details.subscriptionPeriod).first().first.singularRes)
                                else "Lifetime"

                        String.format("%s: %s", unit, details.price)
                    })

            // Background 0 removes the gradient from rows that are not selected, because a
            // recycled holder keeps whatever background it was given before.
            root.findViewById<View>(R.id.circle_container).setBackgroundResource(
                    if (isSelected) R.drawable.customgradient_subscription_checkbox else 0)

            // Setting isChecked can fire the check listener set in onCreateViewHolder. For the
            // selected row that calls setSelectedIndex with the current index, which the equality
            // guard turns into a no-op.
            root.findViewById<RadioButton>(R.id.subscription_check)
                    .isChecked = isSelected

            root.findViewById<TextView>(R.id.subscription_name_txt)
                    .layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    if (isSelected) {
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    } else LinearLayout.LayoutParams.MATCH_PARENT
            )

            root.findViewById<TextView>(R.id.subscription_price_summary_txt).run {
                visibility = if (isSelected) View.VISIBLE else View.GONE

                // Recurring products get the recurring summary, built from the singular unit and
                // the formatPrice output, with an empty unit if parsing yields nothing. One-time
                // products get the once summary with the bare price.
                text = if (!details.subscriptionPeriod.isNullOrEmpty()) {
                    res.getString(
                            R.string.payment_subscription_price_summary_recurring,
                            if (!details.subscriptionPeriod.isNullOrEmpty())
                                PeriodUnit.parsePeriod(details.subscriptionPeriod).firstOrNull()?.first?.singularRes?.let { res.getString(it) } ?: ""
                            else "Undefined",
                            formattedPrice)

                } else
                    res.getString(
                            R.string.payment_subscription_price_summary_once,
                            details.price)

            }

            // The bullets show only on the highlighted row, and the fragment only ever sets that
            // index to 0. clearAnimation stops a fade that may still be running on a recycled
            // holder.
            root.findViewById<LinearLayout>(R.id.bullet_layout).run {
                visibility = if (isHighlighted) View.VISIBLE else View.GONE
                if (isHighlighted) {
                    startAnimation(AnimationUtils.loadAnimation(root.context, R.anim.fade_in_anim))
                } else {
                    clearAnimation()
                }
            }
        }
    }

    /**
     * Holds the selection and the published details for a fixed list of three rows. Both indices
     * start at 0, and every change that affects the rows calls notifyDataSetChanged, which rebinds
     * all three.
     */
    class SubscriptionOptionsAdapter : RecyclerView.Adapter<SubscriptionOptionViewHolder>() {
        private var optionListener: ((Int) -> Unit)? = null
        /**
         * Null until the mediator first emits; while it is null, every row is skipped in
         * onBindViewHolder.
         */
        private var selectedDetails: SubscriptionTypeSkuDetails? = null
        private var selectedPosition = 0
        private var highlightedPosition = 0

        // Forwards selection changes to whichever listener is set at the time of the change
        private val onSelectionChanged: (Int) -> Unit = { index ->
            getListener()?.invoke(index)
        }

        fun getListener(): ((Int) -> Unit)? {
            return optionListener
        }

        fun getHighlightedIndex(): Int {
            return highlightedPosition
        }

        fun getSelectedIndex(): Int {
            return selectedPosition
        }

        /**
         * A row without details is left as it was inflated, which is what the user sees until all
         * three products arrive.
         */
        override fun onBindViewHolder(holder: SubscriptionOptionViewHolder, position: Int) {
            val details = getDetailsAt(position)
            if (details != null) {
                holder.bind(details, position == getSelectedIndex(), position == getHighlightedIndex())
            }
        }

        /**
         * Both a tap on the row and checking its radio button select it. adapterPosition is read
         * at click time, so a recycled holder reports the row it currently shows.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionOptionViewHolder {
            val holder = SubscriptionOptionViewHolder.create(parent)
            holder.root.setOnClickListener {
                setSelectedIndex(holder.adapterPosition)
            }
            holder.root.findViewById<RadioButton>(R.id.subscription_check).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    setSelectedIndex(holder.adapterPosition)
                }
            }
            return holder
        }

        /**
         * Calls the new listener at once with the current selection, so whatever it drives is
         * brought in line straight away.
         */
        fun setListener(listener: ((Int) -> Unit)?) {
            optionListener = listener
            listener?.invoke(selectedPosition)
        }

        fun setHighlightedIndex(index: Int) {
            if (highlightedPosition != index) {
                highlightedPosition = index
                notifyDataSetChanged()
            }
        }

        /**
         * The guard keeps repeated selections of the same row, including those caused by binding
         * isChecked, from notifying the listener and rebinding again.
         */
        fun setSelectedIndex(index: Int) {
            if (selectedPosition != index) {
                selectedPosition = index
                onSelectionChanged(index)
                notifyDataSetChanged()
            }
        }

        /**
         * Unlike setSelectedIndex, this has no guard, so new details always re-run the listener
         * for the current selection.
         */
        fun setSelectedDetails(details: SubscriptionTypeSkuDetails?) {
            selectedDetails = details
            onSelectionChanged(selectedPosition)
            notifyDataSetChanged()
        }

        // Position 0 and any position outside the list show the weekly option
        fun getDetailsAt(position: Int): SkuDetails2? {
            return when (position) {
                0 -> selectedDetails?.weeklySkuDetails
                1 -> selectedDetails?.oneTimeDetails
                2 -> selectedDetails?.yearlySkuDetails
                else -> selectedDetails?.weeklySkuDetails
            }
        }

        /**
         * Fixed at three rows, matching the positions that getDetailsAt maps.
         */
        override fun getItemCount(): Int {
            return 3
        }
    }
}
