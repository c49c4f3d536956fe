/*
 * Undoes the last swipe on the card stack view. SwipeResponseAction runs it on the main thread.
 */
package app.ui

import com.yuyakaido.android.cardstackview.CardStackView

class RewindCardAction(private val view: CardStackView) : () -> Unit {
    fun rewindCard() {
        view.rewind()
    }

    override fun invoke() {
        rewindCard()
    }
}
