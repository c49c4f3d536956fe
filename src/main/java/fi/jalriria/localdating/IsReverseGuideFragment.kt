/*
 * Matches only offers fragments that report they can show the reverse guide step.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.ui.OffersFragment

internal object IsReverseGuideFragment : (Fragment) -> Boolean {

    override fun invoke(fragment: Fragment): Boolean =
        fragment is OffersFragment && fragment.canShowGuide(MainActivity.GuideStep.REVERSE_GUIDE)
}
