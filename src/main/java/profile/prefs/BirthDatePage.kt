/*
 * A profile wizard page that asks for a birth date and stores it under key in UserDetails.
 * createView caps the picker eighteen years before today and shows either the stored date or that
 * cap. pickedDate turns the picker into a UTC midnight Date, which hasChanges compares with the
 * stored one, and complete saves through saveIfChanged before notifying the listener.
 */
package profile.prefs

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import androidx.fragment.app.FragmentManager
import fi.jalriria.localdating.UserDetails
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

/**
 * The birth date, stored under key; the picker allows only adults.
 */
class BirthDatePage(
    private val userDetails: UserDetails,
    private val key: String,
    fragmentManager: FragmentManager
) : BaseScreen() {

    override fun getLayoutId(): Int = Layout.birthDatePage

    override val isCompleted: Boolean
        get() = userDetails.hasKey(key)

    /**
     * Null before createView, while there is no root view.
     */
    private val pickedDate: Date?
        get() = rootView?.findViewById<DatePicker>(Id.datePicker)?.let {
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                // clear zeroes the time fields, so the same day always gives an equal Date.
                clear()
                set(it.year, it.month, it.dayOfMonth)
            }.time
        }

    /**
     * With nothing stored, any picked date counts as a change.
     */
    override fun hasChanges() = pickedDate?.let { !isCompleted || it != userDetails.getDate(key) } ?: false

    override fun saveIfChanged(): Boolean {
        val date = pickedDate ?: return false
        val changed = hasChanges()
        if (changed) {
            userDetails.putDate(key, date)
            // Also marks that the user's settings changed.
            userDetails.putBoolean("user_settings_changed", true)
        }
        return changed
    }

    override fun complete() {
        saveIfChanged()
        super.complete()
    }

    override fun createView(container: ViewGroup): View {
        val view = super.createView(container)
        val picker = view.findViewById<DatePicker>(Id.datePicker)
        // Local today minus eighteen years, used both as the picker's maximum and as the date
        // shown when nothing is stored.
        val adult = Calendar.getInstance().apply { add(Calendar.YEAR, -18) }
        picker.maxDate = adult.timeInMillis
        val shown = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            time = if (isCompleted) userDetails.getDate(key) else adult.time
        }
        picker.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH))
        view.findViewById<Button>(Id.continueButton).setOnClickListener { complete() }
        return view
    }
}
