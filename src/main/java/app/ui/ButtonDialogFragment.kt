/*
 * Builds an AlertDialog from strings stored in the fragment's arguments and sends button clicks to
 * hooks that subclasses implement. ArgumentBuilder writes the title, message, button labels and
 * request code into a Bundle under the companion's keys, and onCreateDialog reads them back with
 * the same keys. A button is added only when its shouldShow hook returns true and its label key is
 * in the arguments. Cancelling the dialog calls onDismissed before the base class handles the
 * cancel.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import fi.jalriria.localdating.R.style as Style

@SuppressLint("ValidFragment")
abstract class ButtonDialogFragment : DialogFragment() {
    data class ArgumentBuilder constructor(
        val title: String,
        val message: String,
        val positiveButtonText: String?,
        val negativeButtonText: String? = null,
        val neutralButtonText: String? = null,
        val requestCode: Int = 0
    ) {
        /**
         * Every key is written even when its label is null, so a bundle from this builder always
         * passes the containsKey checks in onCreateDialog for all three buttons.
         */
        fun toBundle() : Bundle {
            val bundle = Bundle()
            bundle.putString(TITLE, title)
            bundle.putString(MESSAGE, message)
            bundle.putString(POSITIVE_BUTTON_TEXT, positiveButtonText)
            bundle.putString(NEGATIVE_BUTTON_TEXT, negativeButtonText)
            bundle.putString(NEUTRAL_BUTTON_TEXT, neutralButtonText)
            bundle.putInt(REQUEST_CODE, requestCode)
            return bundle
        }
    }

    /**
     * Bundle keys shared by toBundle and onCreateDialog; renaming one side alone breaks the
     * dialog's lookup.
     */
    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE_BUTTON_TEXT = "positive_button_text"
        private const val NEGATIVE_BUTTON_TEXT = "negative_button_text"
        private const val NEUTRAL_BUTTON_TEXT = "neutral_button_text"
        private const val REQUEST_CODE = "request_code"
    }

    /**
     * Runs only on cancel, such as back press or touching outside; a button click dismisses
     * without cancelling, so onDismissed does not fire then.
     */
    override fun onCancel(dialog: DialogInterface) {
        onDismissed()
        super.onCancel(dialog)
    }

    /**
     * If arguments is null, title and message are null and no button is added, because every
     * lookup goes through arguments?.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext(),
        Style.AlertDialogTheme).setTitle(arguments?.getString(TITLE))
        .setMessage(arguments?.getString(MESSAGE))
        .apply {
            if(shouldShowPositiveButton()) {
                // With no label key in the arguments, the positive button is left out even when
                // shouldShowPositiveButton returns true.
                arguments?.takeIf { it.containsKey(POSITIVE_BUTTON_TEXT) }?.let {
                    setPositiveButton(it.getString(POSITIVE_BUTTON_TEXT)) { _, _ -> onPositiveClicked()}
                }
            }
        }
        .apply {
            if(shouldShowNegativeButton()) {
                arguments?.takeIf { it.containsKey(NEGATIVE_BUTTON_TEXT) }?.let {
                    setNegativeButton(it.getString(NEGATIVE_BUTTON_TEXT)) { _, _ -> onNegativeClicked()}
                }
            }
        }
        .apply {
            if(shouldShowNeutralButton()) {
                arguments?.takeIf { it.containsKey(NEUTRAL_BUTTON_TEXT) }?.let {
                    setNeutralButton(it.getString(NEUTRAL_BUTTON_TEXT)) { _, _ -> onNeutralClicked()}
                }
            }
        }.create()


    abstract fun onPositiveClicked()
    abstract fun onNegativeClicked()
    open fun onDismissed() {}
    open fun onNeutralClicked() {}

    /**
     * Defaults show every button; override to return false to hide one regardless of the
     * arguments.
     */
    open fun shouldShowPositiveButton() : Boolean {
        return true
    }

    open fun shouldShowNeutralButton() : Boolean {
        return true
    }

    open fun shouldShowNegativeButton() : Boolean {
        return true
    }
}
