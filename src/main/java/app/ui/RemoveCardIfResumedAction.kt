/*
 * Swipes the top card left, but only while the fragment is at least RESUMED, so a late report
 * result after the user left the screen changes nothing.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import com.yuyakaido.android.cardstackview.Direction

class RemoveCardIfResumedAction(private val fragment: OffersFragment) : () -> Unit {
    fun removeCardIfResumed() {
        if (fragment.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED
            )
        ) {
            fragment.swipeCard(Direction.Left)
        }
    }

    override fun invoke() {
        removeCardIfResumed()
    }
}
