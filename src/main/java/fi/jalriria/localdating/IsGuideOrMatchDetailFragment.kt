/*
 * Matches a fragment that is either a match detail fragment or an offers fragment, and rejects any
 * other type.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.ui.MatchDetailFragment
import app.ui.OffersFragment

internal object IsGuideOrMatchDetailFragment : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean = fragment is MatchDetailFragment
            || fragment is OffersFragment
}
