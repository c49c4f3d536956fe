/*
 * Factory that builds a fresh offers fragment and does not use the activity argument.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.ui.OffersFragment

internal object CreateGuideFragment: (MainActivity) -> Fragment {

    override fun invoke(activity: MainActivity): Fragment = OffersFragment.create()
}
