package fi.jalriria.localdating

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.work.WorkManager
import app.ui.ActionListener
import app.ui.LikersFragment
import app.ui.ProfileFlags
import app.ui.SendImageMessageFragment
import app.ui.ToolbarHost
import app.ui.logEvent
import solnezo.Dismissible
import solnezo.Selectable
import com.google.firebase.auth.FirebaseAuth
import com.yuyakaido.android.cardstackview.Direction
import fi.jalriria.localdating.R
import fi.jalriria.localdating.R.string as AppStrings
import app.ui.MatchDetailFragment
import app.ui.MatchesFragment
import app.ui.OffersFragment

/**
 * Each step delegates to a lambda: fragment filters pick which fragment a guide applies to, and
 * view finders receive the activity and the screen's content view and return the view to
 * highlight, or null when it is absent.
 */
private sealed interface GuideStep {

    /**
     * The parameter is non-null, so testing against the nullable type matches exactly the
     * instances of OffersFragment.
     */
    object PlainFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is OffersFragment? })

    object ListViewFinder : GuideStep, (MainActivity, View) -> View? by({ _, view -> view.findViewById(R.id.fragmentList) })

    object ProfileFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is MatchesFragment? })
    object ProfileSearchFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is MatchesFragment? })
    object GenderViewFinder : GuideStep, (MainActivity, View) -> View? by({ _, view -> view.findViewById(R.id.gender) })

    /**
     * Matches only while the offers fragment holds a pending request; with none, this step never
     * selects it.
     */
    object ActiveFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is OffersFragment && it.pendingRequest != null })
    object RequestViewFinder : GuideStep, (MainActivity, View) -> View? by({ _, view -> view.findViewById(R.id.requestView) })

    /**
     * The fragment itself decides whether the boost guide may be shown, so this filter can reject
     * an OffersFragment.
     */
    object BoostGuideFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is OffersFragment && it.canShowGuide(MainActivity.GuideStep.BOOST_GUIDE) })
    object QuestionFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is MatchChatFragment? })
    object QuestionViewFinder : GuideStep, (MainActivity, View) -> View? by ({ _, view -> view.findViewById(R.id.questionView) })
    object BoostViewFinder : GuideStep, (MainActivity, View) -> View? by ({ _, view -> view.findViewById(R.id.boostView) })
    object GuideMessageFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is OffersFragment && it.canShowGuide(MainActivity.GuideStep.MESSAGE_GUIDE) })

    object ToolbarLogoImageFinder : GuideStep, (MainActivity, View) -> View? by ({ mainActivity, _ ->
        val toolbar: Toolbar = mainActivity.findViewById(R.id.toolbar)
        // The drawable is compared by reference; if the toolbar has no logo, an ImageView with no
        // drawable matches.
        toolbar.children.firstOrNull { it is ImageView && it.drawable == toolbar.logo }
    })

    object ToolbarIconFinder : GuideStep, (MainActivity, View) -> View? by ({ mainActivity, _ ->
        val toolbar: Toolbar = mainActivity.findViewById(R.id.toolbar)
        // Returns the first ImageView not showing the logo, so its result depends on the toolbar's
        // child order.
        toolbar.children.firstOrNull { it is ImageView && it.drawable != toolbar.logo }
    })

    object ListFragmentFilter : GuideStep, (Fragment) -> Boolean by { it is OffersFragment }
    object ChatFragmentFilter : GuideStep, (Fragment) -> Boolean by { it is MatchChatFragment }
    object OffersFragmentFilter : GuideStep, (Fragment) -> Boolean by { it is OffersFragment }
    object OfferViewFinder : GuideStep, (MainActivity, View) -> View? by ({ _, view -> view.findViewById(R.id.offerView) })
    object MatchChatFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchChatFragment })
    object ToolbarNonLogoFinder : GuideStep, (MainActivity, View) -> View? by ({ mainActivity, _ ->
        val toolbar: Toolbar = mainActivity.findViewById(R.id.toolbar)
        toolbar.children.firstOrNull { it is ImageView && it.drawable != toolbar.logo }
    })

    object MatchesFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is MatchesFragment })
    object MatchListFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is MatchesFragment })
    object PendingRequestFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is OffersFragment && it.pendingRequest != null })
    // second child of the button group
    object GroupSecondChildFinder : GuideStep, (MainActivity, View) -> View? by({ _, view ->
        view.findViewById<ViewGroup>(R.id.buttonGroup)?.getChildAt(1)
    })

    object SearchFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchChatFragment })
    object ContentViewFinder : GuideStep, (MainActivity, View) -> View? by ({ _, view -> view.findViewById(R.id.content) })


    object MatchDetailFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchDetailFragment })
    object DialogFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is OffersFragment })
    object PlainOffersFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is OffersFragment })
    object SecondViewFinder : GuideStep, (MainActivity, View) -> View? by ({ _, view -> view.findViewById(R.id.secondaryButton) })
    object MainFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchChatFragment })
    object HomeFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchChatFragment })
    object ProfileSettingsFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchDetailFragment })
}



/**
 * The app's one main screen: it picks the root fragment from the login state, hosts the toolbar,
 * the prompt banner and the tutorial guides, and navigates between the app's screens.
 */
class MainActivity : InstallAwareActivity() {

    companion object {
        const val EXTRA_MATCH_ID = "match_id"
        const val EXTRA_SHOW_LIKERS = "show_likers"
        const val EXTRA_AB_NOTIFICATION_ID = "ab_notification_id"

        fun installIntent(context: Context) = Intent(context, MainActivity::class.java)

        /** The root screen is the first whose condition holds. */
        private val rootScreens: List<Pair<(MainActivity) -> Boolean, (MainActivity) -> Fragment>> = listOf(
            IsLoggingIn to CreateLoggingInFragment,
            ShouldRegister to CreateProfileFragment,
            IsRegisterPending to CreateRegisteringFragment,
            IsNotLoggedIn to CreateSettingsFragment,
            AlwaysTrue to CreateGuideFragment
        )
    }

    /**
     * The tutorial, in order: each step names the fragment it shows on, the view it highlights, its
     * text, the swipe directions it opens on the deck, and whether the deck's later steps wait for it.
     */
    enum class GuideStep(
        val fragmentFilter: (Fragment) -> Boolean,
        val viewFinder: (MainActivity, View) -> View?,
        val textRes: Int,
        val swipeDirections: List<Direction> = emptyList(),
        val hidePredicate: (OffersFragment) -> Boolean = { false },
        actionIds: List<Int> = emptyList()
    ) {
        NOPE_GUIDE(IsNopeGuideFragment, FindCardView, AppStrings.guide_nope, listOf(Direction.Left), { true }, listOf(R.id.nope_button)),
        LIKE_GUIDE(IsLikeGuideFragment, FindCardView, AppStrings.guide_like, listOf(Direction.Right), { true }, listOf(R.id.like_button)),
        // on the new-match screen that the like card's match opens, before its chat marks it opened
        KEEP_SWIPING_GUIDE(fi.jalriria.localdating.GuideStep.MatchDetailFragmentFilter, fi.jalriria.localdating.GuideStep.SecondViewFinder, AppStrings.guide_keep_swiping),
        EXTRA_GUIDE(IsExtraGuideFragment, FindCardView, AppStrings.guide_extra, listOf(Direction.Top), { true }, listOf(R.id.extra_button)),
        MATCHES_GUIDE(IsGuideFragment, fi.jalriria.localdating.GuideStep.ToolbarIconFinder, AppStrings.guide_matches),
        OPEN_MATCH_GUIDE(fi.jalriria.localdating.GuideStep.MatchesFragmentFilter, fi.jalriria.localdating.GuideStep.ListViewFinder, AppStrings.guide_open_match),
        TYPE_MESSAGE_GUIDE(fi.jalriria.localdating.GuideStep.ChatFragmentFilter, fi.jalriria.localdating.GuideStep.QuestionViewFinder, AppStrings.guide_type_message),
        SEND_MESSAGE_GUIDE(fi.jalriria.localdating.GuideStep.MatchChatFragmentFilter, FindButtonView, AppStrings.guide_send_message),
        GO_BACK_TO_OFFERS_GUIDE(fi.jalriria.localdating.GuideStep.MatchChatFragmentFilter, FindToolbarView, AppStrings.guide_go_back),
        // the cards after it wait until a profile was opened
        OPEN_PROFILE_GUIDE(IsGuideFragment, fi.jalriria.localdating.GuideStep.OfferViewFinder, AppStrings.guide_open_profile, hidePredicate = { true }),
        REVERSE_GUIDE(IsReverseGuideFragment, fi.jalriria.localdating.GuideStep.RequestViewFinder, AppStrings.guide_reverse, listOf(Direction.Left, Direction.Right), { true }, listOf(R.id.rewind_button)),
        GIFT_GUIDE(IsGiftGuideFragment, fi.jalriria.localdating.GuideStep.GroupSecondChildFinder, AppStrings.guide_gift, listOf(Direction.Left, Direction.Right), { true }, listOf(R.id.gift_button)),
        MESSAGE_GUIDE(fi.jalriria.localdating.GuideStep.GuideMessageFragmentFilter, FindOverlayView, AppStrings.guide_message, listOf(Direction.Left, Direction.Right), { true }, listOf(R.id.message_button)),
        BOOST_GUIDE(fi.jalriria.localdating.GuideStep.BoostGuideFragmentFilter, fi.jalriria.localdating.GuideStep.BoostViewFinder, AppStrings.guide_boost, listOf(Direction.Left, Direction.Right, Direction.Top), { true }, listOf(R.id.boostView));

        /** The deck's buttons that this step opens; they show only once it is available. */
        val actions = actionIds.map { GuideAction(it) }

        /** A step with no buttons of its own on the deck blocks nothing there. */
        val isBlocking get() = actions.isEmpty()

        companion object {
            fun find(name: String?) = values().firstOrNull { it.name == name }
        }
    }

    /** A view a guide step is about, by its id. */
    class GuideAction(private val viewId: Int) {
        fun findView(activity: MainActivity, root: View): View? = root.findViewById(viewId)
    }

    enum class LoginState {
        LOGGED_OUT, LOGGING_IN, LOGGED_IN;

        fun matches(other: LoginState) = this == other
    }

    enum class CommitMethod { ADD, REPLACE }

    /**
     * Once the highlighted view is laid out, places the guide card below or above it.
     */
    inner class HighlightOnGlobalLayoutListener(private val target: View, private val card: View) :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val location = IntArray(2).also { target.getLocationInWindow(it) }
            val half = window.decorView.height / 2
            card.translationY = if (location[1] < half) (location[1] + target.height).toFloat() else (location[1] - card.height).toFloat().coerceAtLeast(0f)
            RunHighlightListener(this)
        }

        fun detach() = target.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    val loginState: LoginState
        get() = when {
            FirebaseAuth.getInstance().currentUser == null -> LoginState.LOGGED_OUT
            app.userDetails.hasKey("access_token") -> LoginState.LOGGED_IN
            hasPendingWorkWithTag("login") -> LoginState.LOGGING_IN
            else -> LoginState.LOGGED_OUT
        }

    var currentGuide: GuideStep? = null
        private set

    private var guideDismissCallback: (() -> Unit)? = null

    private val app get() = application as MainApplication

    private val authStateObserver = AuthStateObserver { updateStateFromResume() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        // a tap on the toolbar goes to the shown screen's own handler
        findViewById<Toolbar>(R.id.toolbar).setOnClickListener { (currentFragment() as? ToolbarHost)?.onReady() }
        supportFragmentManager.registerFragmentLifecycleCallbacks(FragmentLifecycleLogger(this), false)
        lifecycle.addObserver(authStateObserver)
        // the root follows the stored state: a token after registering, a location once the server has it
        app.userDetails.listen(this) { updateStateFromResume() }
        // the root waits for a signed-in user: the wizard takes that user's name and email
        if (FirebaseAuth.getInstance().currentUser == null) {
            startActivity(DatingOnboardingActivity.createIntent(this))
        } else if (savedInstanceState == null) showDefaultScreen()
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** Opens what a notification asked for. */
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        intent.getStringExtra(EXTRA_AB_NOTIFICATION_ID)?.let { logEvent("opened_notification_$it") }
        intent.getStringExtra(EXTRA_MATCH_ID)?.let { openConversation(it) }
        if (intent.getBooleanExtra(EXTRA_SHOW_LIKERS, false)) showLikers()
    }

    private fun rootFragment(): Fragment = rootScreens.first { it.first(this) }.second(this)

    /** Replaces everything with the root screen of the current state. */
    fun showDefaultScreen() {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        commitFragment(CommitMethod.REPLACE, rootFragment(), "root", null)
    }

    /** Shows the first root screen once a user is signed in, and another when the login state has moved on. */
    fun updateStateFromResume() {
        val current = supportFragmentManager.findFragmentByTag("root")
        if (current == null) {
            if (FirebaseAuth.getInstance().currentUser != null) showDefaultScreen()
        } else if (supportFragmentManager.backStackEntryCount == 0) {
            val next = rootFragment()
            if (next.javaClass != current.javaClass) commitFragment(CommitMethod.REPLACE, next, "root", null)
        }
        showPrompt()
    }

    fun commitFragment(method: CommitMethod, fragment: Fragment, tag: String?, backStackName: String?) {
        supportFragmentManager.beginTransaction().apply {
            when (method) {
                CommitMethod.ADD -> add(R.id.fragment_container, fragment, tag)
                CommitMethod.REPLACE -> replace(R.id.fragment_container, fragment, tag)
            }
            if (backStackName != null) addToBackStack(backStackName)
        }.commitAllowingStateLoss()
    }

    fun hasPendingWorkWithTag(tag: String): Boolean = try {
        WorkManager.getInstance(this).getWorkInfosByTag(tag).get().any { !it.state.isFinished }
    } catch (e: Exception) {
        false
    }

    fun showMatches() = commitFragment(CommitMethod.REPLACE, MatchesFragment.create(), "matches", "matches")

    fun popMatchesBackstack() {
        supportFragmentManager.popBackStack("matches", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun showLikers() = commitFragment(CommitMethod.REPLACE, LikersFragment.createFragment(), "likers", "likers")

    fun openConversation(matchId: String) =
        commitFragment(CommitMethod.REPLACE, MatchChatFragment.newInstance(matchId), "chat", "chat")

    fun showMatchDetail(matchId: String) =
        commitFragment(CommitMethod.REPLACE, MatchDetailFragment.newInstance(matchId), "match-detail", "match-detail")

    fun showProfile(id: String, type: ProfileFragment.ProfileFactory.ProfileType) =
        commitFragment(CommitMethod.REPLACE, ProfileFragment.newInstance(id, type), "profile", "profile")

    fun openProfile(id: String, type: ProfileFragment.ProfileFactory.ProfileType) = showProfile(id, type)

    fun openImageComposer(matchId: String, text: String, imageUri: String) =
        commitFragment(CommitMethod.REPLACE, SendImageMessageFragment.newInstance(matchId, text, imageUri), "image-composer", "image-composer")

    fun showUpdateDetails(page: Int) =
        commitFragment(CommitMethod.REPLACE, UpdateDetailsFragment.newInstance(page), "update-details", "update-details-backstack")

    fun showEditProfile() = showUpdateDetails(0)

    fun showOnboarding(pageFlags: Int, startPage: Int, paginate: Boolean) =
        startActivity(DatingOnboardingActivity.createIntent(this, pageFlags, startPage, paginate))

    fun showSolneZo() = startActivity(SolneZoActivity.createIntent(this))

    fun showAnotherChanceScreen() = showOnboarding(4, 0, false)

    /** True when the storage permission is already there; else it is asked for. */
    fun requestStoragePermissionIfNeeded(): Boolean {
        if (Build.VERSION.SDK_INT >= 29) return true
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (findMissingPermissions(arrayOf(permission)).isEmpty()) return true
        requestMissingPermissions(mapOf(permission to getString(AppStrings.storage_permission_rationale)))
        return false
    }

    private fun currentFragment() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Permission results go to the screen that asked. */
    override fun isEnabled() = (currentFragment() as? ProfileFlags)?.isEnabled() ?: false

    override fun isMatched() = (currentFragment() as? ProfileFlags)?.isMatched() ?: false

    /** Title, avatar and back arrow from the shown screen. */
    fun updateToolbarForFragment(fragment: Fragment) {
        if (fragment != currentFragment()) return
        val details = (fragment as? ToolbarHost)?.toolbarDetails
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = if (details?.isVisible == false) View.GONE else View.VISIBLE
        supportActionBar?.title = details?.title ?: getString(R.string.app_name)
        supportActionBar?.setDisplayHomeAsUpEnabled(details?.isBackButton == true)
        findViewById<View>(R.id.matches_button).visibility = if (fragment is OffersFragment) View.VISIBLE else View.GONE
        findViewById<View>(R.id.matches_button).setOnClickListener { showMatches() }
    }

    /** A wizard steps back a page, and a screen that may dismiss itself does; else the back stack pops. */
    override fun onBackPressed() {
        val fragment = currentFragment()
        if (fragment is Selectable && fragment.isSelected) return
        if (fragment is Dismissible && fragment.isDismissible) return
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun showPrompt() {
        val banner = findViewById<View>(R.id.prompt_banner)
        val prompt = if (app.userDetails.hasKey("access_token")) OnboardingPrompt.findFirstMatching(this) else null
        banner.visibility = if (prompt == null) View.GONE else View.VISIBLE
        prompt ?: return
        banner.setBackgroundResource(prompt.colorRes)
        findViewById<TextView>(R.id.prompt_title).text = prompt.titleProvider(this)
        findViewById<TextView>(R.id.prompt_message).text = prompt.messageProvider(this)
        listOf(R.id.prompt_action_1, R.id.prompt_action_2).forEachIndexed { index, id ->
            val button = findViewById<Button>(id)
            val action = prompt.actions.getOrNull(index)
            button.visibility = if (action == null) View.GONE else View.VISIBLE
            action ?: return@forEachIndexed
            button.text = action.actionLabel(this)
            button.setOnClickListener { action.action(this) }
        }
    }

    fun setGuideDismissCallback(callback: (() -> Unit)?) {
        guideDismissCallback = callback
    }

    /**
     * Shows the first unseen guide whose screen is showing and whose view is there, and lets the
     * screen open what the guides allow. The overlay lets touches through: the action a step asks
     * for is what completes it. Once no step shows, the dismiss callback runs.
     */
    fun updateGuide() {
        val fragment = currentFragment()
        // the whole screen: some steps point at the toolbar or its menu
        val root = findViewById<View>(android.R.id.content)
        val overlay = findViewById<View>(R.id.guide_overlay)
        val step = if (fragment?.view == null || !app.userDetails.hasKey("access_token")) null else
            GuideStep.values().firstOrNull { !app.hasSeenGuide(it) && it.fragmentFilter(fragment) && it.viewFinder(this, root) != null }
        if (fragment?.view != null) (fragment as? ActionListener)?.onAction()
        val wasShown = currentGuide != null
        currentGuide = step
        overlay.visibility = if (step == null) View.GONE else View.VISIBLE
        if (step == null) {
            if (wasShown) guideDismissCallback?.invoke()
            return
        }
        val card = findViewById<TextView>(R.id.guide_text)
        card.setText(step.textRes)
        val target = step.viewFinder(this, root)!!
        target.viewTreeObserver.addOnGlobalLayoutListener(HighlightOnGlobalLayoutListener(target, card))
    }
}
