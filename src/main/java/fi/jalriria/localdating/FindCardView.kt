/*
 * Looks up the view with id card within the given view hierarchy, or returns null when none
 * exists.
 */
package fi.jalriria.localdating

import android.view.View
import fi.jalriria.localdating.R.id as Id

internal object FindCardView : (MainActivity, View) -> View? {

    override fun invoke(activity: MainActivity, view: View): View? =
        view.findViewById(Id.card)
}
