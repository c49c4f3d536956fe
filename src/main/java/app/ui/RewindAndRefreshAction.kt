package app.ui

import com.yuyakaido.android.cardstackview.CardStackView

class RewindAndRefreshAction(
    private val view: CardStackView,
    private val fragment: OffersFragment
) : () -> Unit {
    /**
     * Moves the stack back one position from the layout manager's current index, then asks the
     * fragment for a boost purchase.
     */
    fun rewindAndRefresh() {
        view.j1(fragment.stackLayoutManager.T1() - 1)
        fragment.onBoostPurchaseRequested()
    }

    override fun invoke() {
        rewindAndRefresh()
    }
}
