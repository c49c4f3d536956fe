/*
 * Factory that returns a new location picker fragment and does not use the activity argument.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.ui.LocationPickerFragment

internal object CreateSettingsFragment : (MainActivity) -> Fragment {

    override fun invoke(activity: MainActivity): Fragment = LocationPickerFragment.newInstance()
}
