/*
 * Reports an offer to the dating service and, on success, schedules removal of its card on the
 * main thread.
 */
package app.ui

import android.content.Context
import fi.jalriria.localdating.MainApplication
import unnamed.runOnMainThread

class SendReportAction (private val context : Context,
                        private val offer : Offer,
                        private val report : String,
                        private val fragment : OffersFragment)  : () -> Unit {
    fun sendReport() {
        val app =
            (context.applicationContext as MainApplication)
        // ReportSelectionHandler runs this on a background thread. Only a successful response
        // removes the card; any other response leaves it in place.
        if (app.datingService.reportOffer(offer.offerId, report).execute()
                .isSuccessful
        ) {
            runOnMainThread(RemoveCardIfResumedAction(fragment))
        }
    }

    override fun invoke() {
        sendReport()
    }

}
