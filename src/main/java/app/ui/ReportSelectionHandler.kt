/*
 * Takes the chosen report reason and confirms it with a toast right away, before any network work.
 * It then sends the report on a background thread through SendReportAction.
 */
package app.ui

import android.content.Context
import android.widget.Toast
import fi.jalriria.localdating.R.string as AppStrings
import unnamed.runInBackground

class ReportSelectionHandler (private val context : Context,
                                         private val offer : Offer,
                              private val fragment : OffersFragment) : (String) -> Unit {
    fun onReportSelected(report: String) {
        Toast.makeText(context, AppStrings.reportSubmitted, Toast.LENGTH_LONG).show()
        runInBackground(SendReportAction(context, offer, report, fragment))
    }

    override fun invoke(report: String) {
        onReportSelected(report)
    }
}
