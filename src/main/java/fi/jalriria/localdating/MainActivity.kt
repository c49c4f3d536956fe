package fi.jalriria.localdating

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import core.R
import app.ui.MatchDetailFragment
import app.ui.MatchesFragment
import app.ui.OffersFragment

/**
 * Each step delegates to a lambda: fragment filters pick which fragment a guide applies to, and
 * view finders receive the activity and that fragment's root view and return the view to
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
    object BoostGuideFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is OffersFragment && it.canShowGuide(MainActivity.Guide.BOOST_GUIDE) })
    object QuestionFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is MatchChatFragment? })
    object QuestionViewFinder : GuideStep, (MainActivity, View) -> View? by ({ _, view -> view.findViewById(R.id.questionView) })
    object BoostViewFinder : GuideStep, (MainActivity, View) -> View? by ({ _, view -> view.findViewById(R.id.boostView) })
    object GuideMessageFragmentFilter : GuideStep, (Fragment) -> Boolean by({ it is OffersFragment && it.canShowGuide(MainActivity.Guide.MESSAGE_GUIDE) })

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


    object SettingsFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchDetailFragment })
    object DialogFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is OffersFragment })
    object PlainOffersFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is OffersFragment })
    object SecondViewFinder : GuideStep, (MainActivity, View) -> View? by ({ _, view -> view.findViewById(R.id.secondaryButton) })
    object MainFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchChatFragment })
    object HomeFragmentFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchChatFragment })
    object ProfileSettingsFilter : GuideStep, (Fragment) -> Boolean by ({ it is MatchDetailFragment })
}
