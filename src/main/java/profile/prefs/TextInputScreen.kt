package profile.prefs

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import fi.jalriria.localdating.UserDetails
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

/**
 * A page with one line of text, stored under key; the default fills it until something is stored.
 */
open class TextInputScreen(
    protected val userDetails: UserDetails,
    protected val key: String,
    private val defaultText: String = ""
) : BaseScreen() {

    override fun getLayoutId(): Int = Layout.textInputScreen

    protected val text: String
        get() = rootView?.findViewById<EditText>(Id.textInput)?.text?.toString()?.trim() ?: ""

    override val isCompleted: Boolean
        get() = !userDetails.getString(key).isNullOrEmpty()

    override val isSkippable: Boolean
        get() = true

    /**
     * Nothing stored is a change even when the text is empty, so the first complete on an empty
     * page saves "".
     */
    override fun hasChanges() = text != (userDetails.getString(key) ?: "") || !userDetails.hasKey(key)

    override fun saveIfChanged(): Boolean {
        val changed = hasChanges()
        if (changed) {
            userDetails.putString(key, text)
            userDetails.putBoolean("user_settings_changed", true)
        }
        return changed
    }

    /** Whether the page may be left empty. */
    protected open val allowsEmpty = false

    /** An empty text keeps the user on the page, unless the page allows it. */
    override fun complete() {
        if (text.isEmpty() && !allowsEmpty) return
        saveIfChanged()
        super.complete()
    }

    override fun createView(container: ViewGroup): View {
        val view = super.createView(container)
        view.findViewById<EditText>(Id.textInput).apply {
            // A stored value, even an empty one, wins over the default.
            setText(userDetails.getString(key) ?: defaultText)
            setOnEditorActionListener { _, actionId, _ ->
                (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE).also { if (it) complete() }
            }
        }
        view.findViewById<Button>(Id.continueButton).setOnClickListener { complete() }
        return view
    }
}
