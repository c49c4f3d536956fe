/*
 * Shows a swipeable onboarding carousel whose pages come from two enums, selected by bit flags in
 * the fragment arguments. Up to two action buttons under the pager are rebound each time a page is
 * selected. Intro pages start Firebase UI sign-in with providers filtered by remote config and
 * device availability, while premium pages start purchases or a subscription through
 * MainApplication. A Handler-posted runnable advances the pager every five seconds while the
 * fragment is resumed. Onboarding ends after a sign-in result with a current user, a successful
 * purchase event, or the close button, and finishOnboarding then closes the host.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.firebase.ui.auth.AuthUI
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.FirebaseAuth
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.color as Color
import fi.jalriria.localdating.R.drawable as Drawables
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout
import app.ui.createSignInUi
import app.ui.isPlayServicesAvailable
import app.ui.logEvent
import java.security.MessageDigest

/**
 * Must be created through newInstance so that the "pages_flags", "start_page" and "paginate"
 * arguments are present.
 */
class OnboardingFragment : Fragment() {
    /**
     * Created in onCreate and shared by autoScroll, the page-change callback, onPause and
     * onResume. Before onCreate it is null, so every one of those calls on it does nothing.
     */
    var handler: Handler? = null
        private set
    /**
     * Assigned at the end of onCreateView, so autoScroll cannot move anything before a view
     * exists.
     */
    var viewPager: ViewPager2? = null
        private set

    /**
     * Reschedules itself only while the fragment is at least RESUMED, so the chain stops on pause
     * and onResume starts it again. When "paginate" is false it returns before rescheduling, so it
     * never loops. With no arguments at all, null == false is false, so it carries on.
     */
    val autoScroll = object : Runnable {
        override fun run() {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (arguments?.getBoolean("paginate") == false) return
                viewPager?.let { pager ->
                    val itemCount = pager.adapter?.itemCount ?: 0
                    if (itemCount > 0) {
                        // Wraps around: with the four intro pages and item 3 showing, (3 + 1) % 4
                        // = 0 goes back to the first page. The itemCount > 0 check keeps the
                        // modulo from dividing by zero when there are no pages.
                        val next = (pager.currentItem + 1) % itemCount
                        pager.setCurrentItem(next, true)
                    }
                }
                // schedule again
                handler?.postDelayed(this, 5000L)
            }
        }
    }

    /**
     * Common shape of a carousel page: the image and text shown by PageFragment, plus the buttons
     * bound below the pager for it.
     */
    interface OnboardPage {
        val imageRes: Int
        val descriptionRes: Int
        fun buttons(context: Context): List<OnboardButton>
    }

    enum class IntroPage(override val imageRes: Int, override val descriptionRes: Int) : OnboardPage {
        DISCOVER(Drawables.onboard_discover, AppStrings.onboard_discover),
        SWIPE_RIGHT(Drawables.onboard_swipe_right, AppStrings.onboard_swipe_right),
        MATCH(Drawables.onboard_match, AppStrings.onboard_match),
        MESSAGE(Drawables.onboard_message, AppStrings.onboard_message);

        override fun buttons(context: Context): List<OnboardButton> {
            val app = context.applicationContext as MainApplication
            val preferred = app.getOptionalRemoteString("preferred_default_login")
            // A missing remote value gives an empty list. Names must match enum names exactly, so
            // "EMAIL,GOOGLE" disables both, but "EMAIL, GOOGLE" leaves GOOGLE enabled because of
            // the space. With preferred "GOOGLE" and disabled "GOOGLE", the default provider falls
            // through to EMAIL.
            val disabled = app.getOptionalRemoteString("disabled_login")?.split(",") ?: listOf()
            // Uses the remote "preferred_default_login" provider only if it is not disabled and is
            // available on this device. Otherwise it falls back to the first usable provider, so
            // the default is among the available ones; EMAIL only when none is usable.
            val provider = LoginProvider.values().firstOrNull { !disabled.contains(it.name) && it.name == preferred && it.isAvailable(context) }
                ?: LoginProvider.values().firstOrNull { !disabled.contains(it.name) && it.isAvailable(context) } ?: LoginProvider.EMAIL
            // Keeps every provider that is both available and not disabled, in enum declaration
            // order. Both sign-in buttons pass this same list to setAvailableProviders.
            val config = LoginProvider.values()
                .filter{ it.isAvailable(context) && !disabled.contains(it.name)}
                .map { it.configFactory() }
            // Both buttons are hidden once a Firebase user exists. Both launch sign-in with
            // request code 17390, which onActivityResult checks for. Only the first one presets
            // the chosen default provider.
            return listOf(
                OnboardButton(
                    provider.labelRes,
                    provider.iconRes,
                    shouldShow = { FirebaseAuth.getInstance().currentUser == null },
                    action = {
                        context.logEvent("onboard_default_login")
                        it.startActivityForResult(
                            createSignInUi(context)
                                .setAvailableProviders(config
                                )
                                .setDefaultProvider(provider.configFactory())
                                .setIsSmartLockEnabled(it.requireContext().isPlayServicesAvailable() && !"play".equals("huawei"), it.requireContext().isPlayServicesAvailable() && !"play".equals("huawei"))
                                .build(),
                            17390
                        )
                    }
                ),
                OnboardButton(
                    AppStrings.onboard_other_options,
                    null,
                    shouldShow = { FirebaseAuth.getInstance().currentUser == null },
                    action = {
                        context.logEvent("onboard_other_options")
                        it.startActivityForResult(
                            createSignInUi(context)
                                .setAvailableProviders(config
                                )
                                .setIsSmartLockEnabled(it.requireContext().isPlayServicesAvailable() && !"play".equals("huawei"), it.requireContext().isPlayServicesAvailable() && !"play".equals("huawei"))
                                .build(),
                            17390
                        )
                    }
                )
            )
        }
    }

    /**
     * Each page builds its buttons through its own lambda on every call, so subscription state is
     * read fresh each time the page is selected.
     */
    enum class PremiumPage(override val imageRes: Int, override val descriptionRes: Int,
                           private val buttonsFactory: (Context) -> List<OnboardButton>)
        : OnboardPage {
        /**
         * The purchase button is always shown. The subscribe button is added only if there was no
         * active subscription when the list was built, and its shouldShow checks again at bind
         * time. Its action uses the MainApplication taken from the build context rather than from
         * the fragment.
         */
        SUPER_LIKE(Drawables.onboard_super_like, AppStrings.onboard_super_like,
            { context -> mutableListOf(
                OnboardButton(AppStrings.buy_super_likes, Drawables.ic_super_like,
                    shouldShow = { true },
                    action = { val app = context.applicationContext as MainApplication
                        app.purchase(app.superLikesSku,
                        17391) },
                )
            ).apply {
                val app = context.applicationContext as MainApplication
                if (!app.hasActiveSubscription()) {
                    add(
                        OnboardButton(AppStrings.subscribe_premium_super_like,
                            shouldShow = { !(it.requireActivity().application as MainApplication).hasActiveSubscription() },
                            drawable = null,
                            action = { app.subscribeSku(
                                app.premiumSku, 13394,
                                allowConsent = true)  }   ) )
                }
            }
            }
        ),
        /**
         * Same layout as SUPER_LIKE, but both actions look up MainApplication from the fragment's
         * context. When the fragment has no context, the safe cast yields null and the tap does
         * nothing.
         */
        BOOST(Drawables.onboard_boost, AppStrings.onboard_boost,
            { context -> mutableListOf(
                OnboardButton(AppStrings.buy_boost, Drawables.ic_boost,
                    shouldShow = { true },
                    action = {
                        (it.context?.applicationContext as MainApplication?)?.let {
                            it.purchase(it.boostSku,
                                17392)
                        }
                    }            )
            ).apply {
                val app = context.applicationContext as MainApplication
                if (!app.hasActiveSubscription()) {
                    add(
                        OnboardButton(AppStrings.subscribe_premium_boost,
                            shouldShow = { !(it.requireActivity().application as MainApplication).hasActiveSubscription() },
                            drawable = null,
                            action = {
                                (it.context?.applicationContext as MainApplication?)?.let {
                                it.subscribeSku(
                                    it.premiumSku, 13394,
                                    allowConsent = true) }}   ) ) }
            }
        }
        ),
        /**
         * Same pattern as BOOST, with messageSku and request code 17394 for the one-off purchase.
         */
        DIRECT_MESSAGE(Drawables.onboard_direct_message, AppStrings.onboard_direct_message,
            { context -> mutableListOf(
                OnboardButton(AppStrings.buy_direct_message, Drawables.ic_direct_message,
                    shouldShow = { true },
                    action = {
                        (it.context?.applicationContext as MainApplication?)?.let {
                            it.purchase(it.messageSku,
                                17394)
                        }
                    }            )
            ).apply {
                val app = context.applicationContext as MainApplication
                if (!app.hasActiveSubscription()) {
                    add(
                        OnboardButton(AppStrings.subscribe_premium_direct_message,
                            shouldShow = { !(it.requireActivity().application as MainApplication).hasActiveSubscription() },
                            drawable = null,
                            action = {
                                (it.context?.applicationContext as MainApplication?)?.let {
                                    it.subscribeSku(
                                        it.premiumSku, 13394,
                                        allowConsent = true)  } }   ) )
                }
            }
            }
        ),
        /**
         * Returns an empty list when a subscription is already active, which leaves both buttons
         * below the pager hidden for this page.
         */
        PREMIUM_REWIND(Drawables.onboard_premium_rewind, AppStrings.onboard_premium_rewind,
            { context -> val app = context.applicationContext as MainApplication
                if (app.hasActiveSubscription()) listOf() else listOf(
                OnboardButton(AppStrings.subscribe_premium, Drawables.ic_premium,
                    shouldShow = { !(it.activity?.application as MainApplication).hasActiveSubscription() },
                    action = {
                        (it.context?.applicationContext as MainApplication?)?.let {
                            it.subscribeSku(
                                it.premiumSku, 13394,
                                allowConsent = true)
                        }
                    }
                ))    }
        ),
        /**
         * Same as PREMIUM_REWIND, except that shouldShow reaches the application through
         * requireActivity.
         */
        PREMIUM_OFFERS(Drawables.onboard_premium_offers, AppStrings.onboard_premium_offers,
            { context -> val app = context.applicationContext as MainApplication
                if (app.hasActiveSubscription()) listOf() else listOf(
                OnboardButton(AppStrings.subscribe_premium, Drawables.ic_premium,
                    shouldShow = { !(it.requireActivity().application as MainApplication).hasActiveSubscription() },
                    action = {
                        (it.context?.applicationContext as MainApplication?)?.let {
                            it.subscribeSku(
                                it.premiumSku, 13394,
                                allowConsent = true)
                        }
                    }
                ))   }
        );

        /**
         * Returns a new list on each call; the page callback calls this twice per selection, once
         * for each button slot.
         */
        override fun buttons(context: Context): List<OnboardButton> {
            return buttonsFactory(context)
        }
    }

    /**
     * Declaration order matters: both the fallback default provider and the provider list follow
     * it, so EMAIL comes before GOOGLE. EMAIL reports itself always available, so the fallback
     * lands on it unless it is disabled.
     */
    enum class LoginProvider(val labelRes: Int, val iconRes: Int,
                             val configFactory: () -> AuthUI.IdpConfig,
                             val isAvailable: (Context) -> Boolean) {

        EMAIL(AppStrings.login_with_email, Drawables.ic_email, { AuthUI.IdpConfig.EmailBuilder().build() }, { true }),
        GOOGLE(AppStrings.login_with_google, Drawables.ic_google, { AuthUI.IdpConfig.GoogleBuilder().build() }, { c -> c.isPlayServicesAvailable() });
    }

    /**
     * label is a string resource and drawable an optional icon resource. shouldShow is evaluated
     * when the button is bound, and action receives the fragment so that it can start activities
     * for a result.
     */
    data class OnboardButton(val label: Int, val drawable: Int?,
                             val shouldShow: (OnboardingFragment) -> Boolean,
                             val action: (OnboardingFragment) -> Unit)

    /**
     * Creates one PageFragment per page, passing only its image and description resources. The
     * buttons are handled by the parent fragment, not by the pages.
     */
    class PagerAdapter(private val pages: List<OnboardPage>, fragment: OnboardingFragment) : androidx.viewpager2.adapter.FragmentStateAdapter(fragment) {
        override fun getItemCount() = pages.size

        override fun createFragment(position: Int): Fragment {
            return PageFragment.newInstance(pages[position].imageRes, pages[position].descriptionRes)
        }
    }

    /**
     * Reads its content from arguments set by newInstance. Without arguments, the inflated layout
     * keeps whatever the XML defines.
     */
    class PageFragment() : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Inflate the layout for this fragment
            val view: View = inflater.inflate(Layout.fragment_onboarding_page, container, false)
            val arguments = arguments
            if(arguments != null) {
                // getInt returns 0 when the key is absent.
                val id = arguments.getInt("image")
                val imageView = view.findViewById<ImageView>(Id.page_image)
                imageView.setImageResource(id)
            }
            if(arguments != null) {
                val id = arguments.getInt("description")
                val label = view.findViewById<TextView>(Id.page_description)
                label.setText(id)
            }
            return view
        }

        companion object {
            /**
             * Packs both resource ids into a Bundle, so the framework can rebuild the page with
             * the same content after recreation.
             */
            fun newInstance(imageRes: Int, descriptionRes: Int): PageFragment {
                val pageFragment = PageFragment()
                val arguments = Bundle()
                arguments.putInt("image", imageRes)
                arguments.putInt("description", descriptionRes)
                pageFragment.arguments = arguments
                return pageFragment
            }
        }

    }

    companion object {
        /**
         * Bit 1 adds the four intro pages and bit 2 adds the five premium pages. For example, 3
         * gives nine pages, intro first, and startPage indexes into that combined list. A paginate
         * value of false stops automatic advancing.
         */
        fun newInstance(pagesFlags: Int, startPage: Int, paginate: Boolean): OnboardingFragment {
            val args = Bundle()
            val fragment = OnboardingFragment()
            args.putInt("pages_flags", pagesFlags)
            args.putInt("start_page", startPage)
            args.putBoolean("paginate", paginate)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Only request code 17390, the sign-in launched by the intro buttons, is handled here; every
     * other code is passed to super. Success is judged by whether a Firebase user now exists, not
     * by resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppLog.logDebug("LocalDating", "onActivityResult $requestCode $resultCode")
        if(requestCode == 17390) {
            if (FirebaseAuth.getInstance().currentUser != null) {
                AppLog.logDebug("LocalDating", "user not null")
                context?.logEvent("firebase_user_authorized")
                finishOnboarding(false)
            } else {
                context?.logEvent("firebase_finished_user_not_authorized")
                AppLog.logDebug("LocalDating", "user still n0ll")
                // When sign-in ended without a user, computes a SHA digest of each signing
                // certificate of the app and logs it Base64-encoded (flag 0 is DEFAULT). Any
                // Throwable is caught and printed, so this step cannot end the fragment.
                try {
                    context?.applicationContext?.let { context ->
                    val info = context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.GET_SIGNATURES
                    )
                    for (signature in info.signatures) {
                        val md = MessageDigest.getInstance("SHA")
                        md.update(signature.toByteArray())
                        val keyHash = Base64.encodeToString(md.digest(), 0)
                        AppLog.logDebug("KeyHash:", keyHash)
                    }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handler() binds to the looper of the calling thread, here the thread running onCreate,
        // so autoScroll runs on that same thread.
        handler = Handler()
        (activity?.application as MainApplication).purchaseEvents.bindToLifecycle(this) {
            // A successful purchase event finishes onboarding with purchased = true, which is the
            // only path that reports RESULT_OK.
            if (it.success) {
                finishOnboarding(true)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(Layout.fragment_onboarding, container, false)
        val closeButton = view.findViewById<ImageView>(Id.close_button)
        closeButton.setOnClickListener {  finishOnboarding(false) }
        // Visibility is computed once, when the view is created: the close button shows only if a
        // user is already signed in.
        closeButton.visibility = if (FirebaseAuth.getInstance().currentUser == null) View.GONE else View.VISIBLE
        val arguments = arguments
        val pages = if (arguments == null) listOf<OnboardPage>() else {
            val pagesFlags = arguments.getInt("pages_flags")
            val pagesList = mutableListOf<OnboardPage>()
            // Bits are tested independently, so intro pages always come before premium pages when
            // both are set.
            if ((pagesFlags and 1) != 0) {
                pagesList.addAll(IntroPage.values())
            }
            if ((pagesFlags and 2) != 0) {
                pagesList.addAll(PremiumPage.values())
            }
            AppLog.logDebug("LocalDating", "flags $pagesFlags")
            pagesList.toList()
        }
        AppLog.logDebug("LocalDating", "pages: $pages")
        // getColor returns an ARGB int, so toHexString includes the alpha digits. For example,
        // 0xFFFF4081 becomes "#ffff4081".
        val textColor = "#" + Integer.toHexString(ContextCompat.getColor(view.context,
            Color.highlight_color
        ))
        val infoText = view.findViewById<TextView>(Id.info_text)
        // The format string receives a colour and a link text twice, once for each link, and each
        // link text embeds the app name.
        infoText.text = Html.fromHtml(resources.getString(AppStrings.onboarding_info_html,
            textColor, getString(AppStrings.info_first_link, getString(AppStrings.app_name)),
            textColor, getString(AppStrings.info_second_link, getString(AppStrings.app_name))
        ))
        // Without a LinkMovementMethod, links in the HTML would be shown but could not be tapped.
        infoText.movementMethod = LinkMovementMethod()
        infoText.linksClickable = true
        infoText.visibility = View.VISIBLE

        val tabLayout = view.findViewById<TabLayout>(Id.tab_layout)
        val viewPager = view.findViewById<ViewPager2>(Id.view_pager)
        val pagerAdapter = PagerAdapter(pages, this)
        viewPager.adapter = pagerAdapter
        // Each selection, whether by swipe or by autoScroll, clears the pending advance and starts
        // a fresh five-second delay, so a manual swipe always gets the full interval. It then
        // rebinds both buttons from the page's current button list.
        val callback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                handler?.removeCallbacks(autoScroll)
                handler?.postDelayed(autoScroll, 5000L)
                val page = pages[position]
                bindButton(view.findViewById(Id.first_button), page.buttons(requireContext()).getOrNull(0))
                bindButton(view.findViewById(Id.second_button), page.buttons(requireContext()).getOrNull(1))
            }
        }
        viewPager.registerOnPageChangeCallback(callback)
        // Falls back to 0 both when the key is missing and when there are no arguments.
        val startPage = arguments?.getInt("start_page", 0) ?: 0
        viewPager.currentItem = startPage
        // Calling the callback directly binds the start page's buttons without depending on the
        // assignment above having fired it. If it did fire, the buttons are simply bound twice.
        callback.onPageSelected(startPage) // force refresh of buttons
        // One tab per page; configureTab leaves each tab with its default appearance.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            configureTab(tab, position)
        }.attach()

        // Stores the local pager in the field so that autoScroll can reach it.
        this.viewPager = viewPager
        return view
    }

    override fun onPause() {
        super.onPause()
        // Dropping the pending advance here stops the autoScroll chain until the fragment resumes.
        handler?.removeCallbacks(autoScroll)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the automatic advance, since autoScroll stops rescheduling itself whenever it
        // runs below RESUMED.
        handler?.postDelayed(autoScroll, 5000L)
    }


    /**
     * Returns early when the fragment is detached, because getString and the shouldShow lambdas
     * need an activity. A slot is hidden when the page has no button for it or when shouldShow
     * returns false.
     */
    private fun bindButton(button: Button, buttonDetails: OnboardButton?) {
        if (activity == null) return
        if (buttonDetails != null && buttonDetails.shouldShow(this)) {
            button.text = getString(buttonDetails.label)

            // Puts the icon at the start of the text; a null drawable clears any icon left over
            // from the previous page.
            button.setCompoundDrawablesWithIntrinsicBounds(buttonDetails.drawable?.let { ContextCompat.getDrawable(button.context,
                it
            ) }, null, null, null)

            button.setOnClickListener { buttonDetails.action(this) }
            button.visibility = View.VISIBLE
        } else {
            button.visibility = View.GONE
        }
    }

    /**
     * Inside DatingOnboardingActivity, the activity finishes with RESULT_OK only after a purchase;
     * sign-in and the close button both give RESULT_CANCELED. In any other host, the fragment is
     * removed by popping the back stack.
     */
    private fun finishOnboarding(purchased: Boolean) {
        if (activity is DatingOnboardingActivity) {
            activity?.let {
                it.setResult(if (purchased) Activity.RESULT_OK else Activity.RESULT_CANCELED)
                // finish activity now
                it.finish()
            }
        } else {
            (activity as AppCompatActivity?)?.let { it.supportFragmentManager.popBackStack() }
        }
    }

    /**
     * Left empty, so the tabs serve only as position indicators.
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
    }
}
