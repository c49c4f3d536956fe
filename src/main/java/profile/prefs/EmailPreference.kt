/*
 * A screen for entering an email address and ticking an acceptance checkbox, both stored in
 * UserDetails under configurable keys. Both values are read live from the views, so they are null
 * until the base screen has created rootView. createView pre-fills the field from the stored
 * address or defaultEmail, and both the continue button and the keyboard's next action call
 * complete. complete advances only when saveEmail reports a non-empty address.
 */
package profile.prefs

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.UserDetails
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

class EmailPreference(
    val userDetails: UserDetails,
    val defaultEmail: String = "",
    val emailKey: String = "email",
    val acceptEmailKey: String = "accept_email",
    val emailVerifiedKey: String = "mail_verified"
) : BaseScreen() {

    override fun getLayoutId(): Int {
        return Layout.emailScreen
    }

    /**
     * Null when there is no root view, which lets saveEmail tell a missing view apart from an
     * empty field.
     */
    private val emailText: String?
        get() {
            val rootView = rootView
            return if (rootView != null) {
                val editText = rootView.findViewById<View>(Id.emailInput) as EditText?
                editText?.text?.toString()
            } else null
        }

    private val acceptChecked: Boolean?
        get() {
            val rootView = rootView
            return if (rootView != null) {
                val checkBox = rootView.findViewById<View>(Id.acceptCheckBox) as CheckBox?
                checkBox?.isChecked
            } else null
        }

    /**
     * Saves the checkbox first, then the address; a changed address is written and also marked
     * unverified by storing false under emailVerifiedKey. Returns true whenever the field has
     * text, even if nothing was written. An empty field or a missing view returns false, which
     * keeps complete from advancing.
     */
    fun saveEmail(): Boolean {

        AppLog.logDebug("LocalDating", "email saveInternal")

        if (isAcceptChanged()) {
            val acceptChecked = acceptChecked
            // With no checkbox, acceptChecked is null and isAcceptChanged counts that as a change,
            // so this guard keeps null from being written.
            if (acceptChecked != null) {
                AppLog.logDebug(
                    "LocalDating",
                    "userDetails " + this.acceptEmailKey + " " + acceptChecked
                )
                userDetails.putBoolean(this.acceptEmailKey, acceptChecked)
            }
        }

        val emailText = emailText
        if (emailText != null) {
            if (emailText.isNotEmpty()) {
                if (isEmailChanged()) {
                    AppLog.logDebug(
                        "LocalDating",
                        "saving as emailChanged " + this.emailKey + " " + emailText
                    )
                    userDetails.putString(this.emailKey, emailText)
                    userDetails.putBoolean(this.emailVerifiedKey, false)
                } else {
                    AppLog.logDebug(
                        "LocalDating",
                        "Not saving as email not " + this.emailKey
                    )
                }
                return true
            } else {
                AppLog.logDebug(
                    "LocalDating",
                    "Current email is empty, can't save"
                )
            }
        }

        return false
    }

    private fun focusEditText(e: EditText) {
        e.requestFocus()
    }

    override fun hasChanges(): Boolean {
        return isEmailChanged() || isAcceptChanged()
    }

    /**
     * Always reports the screen as skippable.
     */
    override val isSkippable: Boolean
        get() {
            return true
        }

    override fun createView(container: ViewGroup): View {
        val view = super.createView(container)

        val rootView = rootView
        if (rootView != null) {

            // A stored address takes precedence over defaultEmail even when it is empty, and an
            // empty result leaves the field untouched.
            var initialEmail: String?
            if (userDetails.hasKey(emailKey)) {
                initialEmail = userDetails.getString(emailKey)
            } else {
                initialEmail = defaultEmail
            }
            val editText = rootView.findViewById<View>(Id.emailInput) as EditText
            if (initialEmail != null && initialEmail.isNotEmpty()) {
                AppLog.logDebug("LocalDating", "Initial email is $initialEmail")
                editText.setText(initialEmail)
                // Places the cursor after the pre-filled text.
                editText.setSelection(initialEmail.length)
            }
            editText.setOnEditorActionListener { _, actionId, _ ->
                AppLog.logDebug("LocalDating", "actionId $actionId")
                var ret = false
                // Only the next action is consumed. Other actions return false and are left to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    AppLog.logDebug("LocalDating", "Continuing by IME action")
                    complete()
                    ret = true
                }
                ret
            }
            rootView.findViewById<Button>(Id.continueButton).setOnClickListener { v ->
                AppLog.logDebug("LocalDating", "Continuing by proceed action")
                complete()
            }
        }

        return view
    }

    override val isCompleted: Boolean
        get() {
            return userDetails.hasKey(emailKey)
        }

    /**
     * Base completion runs only when the save succeeded, that is, when the field had text.
     */
    override fun complete() {
        if (saveIfChanged()) {
            super.complete()
        }
    }

    override fun saveIfChanged(): Boolean {
        super.saveIfChanged()
        return saveEmail()
    }

    override fun onShow() {
        super.onShow()
        val rootView = rootView
        if (rootView != null) {
            val editText = rootView.findViewById<EditText>(Id.emailInput)
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
            // Focus is requested now and again after 250 ms, through a Handler bound to the
            // current thread's looper.
            val handler = Handler()
            handler.postDelayed({ focusEditText(editText) }, 250)
        }
    }

    /**
     * Compares the stored string with the live text; with no view the text is null, which differs
     * from any non-null stored address.
     */
    fun isEmailChanged(): Boolean {
        return userDetails.getString(emailKey) != emailText
    }

    fun isAcceptChanged(): Boolean {
        return userDetails.getBoolean(acceptEmailKey) != acceptChecked
    }
}
