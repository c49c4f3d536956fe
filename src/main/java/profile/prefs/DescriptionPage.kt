package profile.prefs

import fi.jalriria.localdating.UserDetails
import fi.jalriria.localdating.R.layout as Layout

/**
 * The free-text description of the profile; it may be left empty.
 */
class DescriptionPage(userDetails: UserDetails, key: String) : TextInputScreen(userDetails, key) {

    override fun getLayoutId(): Int = Layout.descriptionPage

    override val allowsEmpty = true

    /**
     * Any stored value, even an empty one, counts as done.
     */
    override val isCompleted: Boolean
        get() = userDetails.hasKey(key)
}
