/*
 * Factory that returns a new registration fragment and does not use the activity argument.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment

internal object CreateProfileFragment: (MainActivity) -> Fragment {

    override fun invoke(activity: MainActivity): Fragment = RegistrationFragment.newInstance()

}
