package app.ui

import android.widget.Toast
import fi.jalriria.localdating.ItemsResponse
import fi.jalriria.localdating.LocalDatingDao
import fi.jalriria.localdating.MainApplication
import unnamed.runOnMainThread
import fi.jalriria.localdating.R.string as AppStrings

/**
 * Claims the gift for reaching the daily swipe goal: the items it gives are stored, and the user
 * is told. Blocks, so it runs in the background.
 */
class FetchGiftAction(
    private val app: MainApplication,
    private val itemStore: LocalDatingDao,
    private val fragment: OffersFragment
) : () -> Unit {

    override fun invoke() {
        val response = app.datingService.claimGift().execute()
        // A failed claim stores nothing and leaves the gift unclaimed.
        if (!response.isSuccessful) return
        // A successful answer without items still marks the gift received.
        MainApplication.gson.fromJson(response.body()!!.string(), ItemsResponse::class.java)?.items?.let { items ->
            itemStore.insertItems(items.map { it.toItem() })
        }
        app.userDetails.putBoolean("received_gift", true)
        fragment.refreshGuides()
        runOnMainThread {
            // The fragment may be detached by now; then the toast is skipped.
            fragment.context?.let { Toast.makeText(it, AppStrings.gift_received, Toast.LENGTH_LONG).show() }
        }
    }
}
