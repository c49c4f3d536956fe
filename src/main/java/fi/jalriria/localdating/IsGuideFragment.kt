/*
 * Matches any offers fragment, whichever guide steps it can show.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.ui.OffersFragment

internal object IsGuideFragment : (Fragment) -> Boolean {

    override fun invoke(fragment: Fragment): Boolean = fragment is OffersFragment
}
