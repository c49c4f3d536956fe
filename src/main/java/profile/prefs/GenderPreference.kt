/*
 * A screen with two buttons that stores a Boolean under isManKey and completes on the tap.
 * setIsMan writes only when the new value differs from what getBoolean returns, and then also sets
 * the user_settings_changed flag. hasChanges always returns false, because the value is written on
 * the tap before complete runs.
 */
package profile.prefs

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import fi.jalriria.localdating.UserDetails
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

class GenderPreference(
    private val userDetails: UserDetails,
    val labelResId: Int,
    private val isManKey: String
) : BaseScreen() {

    override fun getLayoutId(): Int {
        return Layout.genderScreen
    }


    fun setIsMan(isMan: Boolean) {
        if (userDetails.getBoolean(isManKey) != isMan) {
            userDetails.putBoolean("user_settings_changed", true)
            userDetails.putBoolean(isManKey, isMan)
        }
    }

    override fun hasChanges(): Boolean {
        return false
    }

    override fun createView(container: ViewGroup): View {
        val layoutView = super.createView(container)
        val rootView = rootView
        if (rootView != null) {
            (rootView.findViewById<View>(Id.titleText) as TextView).setText(
                labelResId
            )
            rootView.findViewById<Button>(Id.manButton).setOnClickListener { v ->
                setIsMan(true)
                complete()
            }
            rootView.findViewById<Button>(Id.womanButton).setOnClickListener { v ->
                setIsMan(false)
                complete()
            }
        }
        return layoutView
    }

    /**
     * Completed once the key exists, whatever its value.
     */
    override val isCompleted: Boolean
        get() {
            return userDetails.hasKey(isManKey)
        }

    override fun saveIfChanged(): Boolean {
        super.saveIfChanged()
        return true
    }
}
