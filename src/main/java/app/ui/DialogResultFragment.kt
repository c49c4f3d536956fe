/*
 * Turns each dialog button press into a DialogEvent that carries the request code from the
 * fragment's arguments and the button kind. The event is published to the application's dialog
 * listeners.
 */
package app.ui

import androidx.fragment.app.Fragment
import fi.jalriria.localdating.MainApplication

class DialogResultFragment : ButtonDialogFragment() {

    override fun onNegativeClicked() {
        dispatchResult(MainApplication.DialogEventType.NEGATIVE)
    }

    override fun onNeutralClicked() {
        dispatchResult(MainApplication.DialogEventType.NEUTRAL)
    }

    override fun onPositiveClicked() {
        dispatchResult(MainApplication.DialogEventType.POSITIVE)
    }

    /**
     * The request code falls back to -1 when the key is absent and is null when there are no
     * arguments. With no context, nothing is published.
     */
    private fun dispatchResult(eventType: MainApplication.DialogEventType) {
        val app = context?.applicationContext as MainApplication?
        app?.dialogEventListeners?.publish(
                MainApplication.DialogEvent(
                        arguments?.getInt("request_code", -1),
                        eventType,
                )
        )
    }

    companion object {
        val FACTORY get() = this

        fun newInstance(arguments: ButtonDialogFragment.ArgumentBuilder): Fragment {
            return DialogResultFragment().addArguments(arguments.toBundle())
        }
    }
}
