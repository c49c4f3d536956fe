package app.ui

import com.yuyakaido.android.cardstackview.CardStackView

class RewindAndRefreshAction(
    private val view: CardStackView,
    private val fragment: OffersFragment
) : () -> Unit {
    /**
     * Moves the stack back one position from the layout manager's current index, then asks the
     * fragment for a super like purchase.
     */
    fun rewindAndRefresh() {
        view.smoothScrollToPosition(fragment.stackLayoutManager.topPosition - 1)
        fragment.purchaseSuperLikes()
    }

    override fun invoke() {
        rewindAndRefresh()
    }
}
