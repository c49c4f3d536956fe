/*
 * A fragment that shows a progress view with a message. create stores the message in the
 * fragment's arguments.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

/**
 * A spinner with a message, while the app waits for the server.
 */
class ProgressFragment : Fragment() {
    companion object {
        /**
         * The message goes into the arguments bundle rather than a field, because the system
         * restores arguments when it re-creates a fragment.
         */
        fun create(message: String) = ProgressFragment().apply {
            arguments = Bundle().apply { putString("message", message) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(Layout.fragment_progress, container, false).also {
            // Without arguments, or without the "message" key, the text is set to null and the
            // view shows nothing.
            it.findViewById<TextView>(Id.progress_message).text = arguments?.getString("message")
        }
}
