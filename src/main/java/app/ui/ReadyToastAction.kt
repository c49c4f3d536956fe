/*
 * Refreshes the guide on the hosting MainActivity and shows a long toast saying matching is ready.
 * Each step is skipped silently if the fragment has no activity or no context.
 */
package app.ui

import android.widget.Toast
import fi.jalriria.localdating.MainActivity

class ReadyToastAction(
    private val fragment: OffersFragment
) : () -> Unit {

    fun notifyMatchingReady() {
        (fragment.activity as MainActivity?)?.updateGuide()

        fragment.context?.let {
            Toast.makeText(
                it,
                "You're ready to match now, have fun!",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun invoke() {
        notifyMatchingReady()
    }
}
