/*
 * Factory that builds a progress fragment. Its message is the activity's logging_in string
 * resource, looked up each time the factory is invoked.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.ui.ProgressFragment
import fi.jalriria.localdating.R.string as AppStrings

internal object CreateLoggingInFragment: (MainActivity) -> Fragment  {

    override fun invoke(activity: MainActivity): Fragment = ProgressFragment.create(activity
        .getString(AppStrings.logging_in))
}
