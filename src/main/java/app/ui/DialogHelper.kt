package app.ui

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.style as Style

/**
 * Distances in the locale's unit (kilometres, or miles where isMetric says so), and the app's
 * small input and choice dialogs.
 */
object DialogHelper {
    /**
     * Exact km in an international mile: 10 km shows as 10 / 1.609344 = 6.21, rounded to "6 mi",
     * and 5 mi is stored as 8.05 km.
     */
    private const val KM_PER_MILE = 1.609344f

    /** A stored distance in km, as the locale shows it: "12 km" or "7 mi". */
    fun formatDistance(locale: Locale, context: Context, distanceKm: Float): String =
        context.getString(
            if (locale.isMetric()) AppStrings.distance_km else AppStrings.distance_miles,
            Math.round(toDisplayValue(locale, distanceKm))
        )

    /** A value shown in the locale's unit, in km for storing. */
    fun fromDisplayValue(locale: Locale, value: Int): Float =
        if (locale.isMetric()) value.toFloat() else value * KM_PER_MILE

    /** A stored value in km, in the locale's unit. */
    fun toDisplayValue(locale: Locale, km: Float): Float =
        if (locale.isMetric()) km else km / KM_PER_MILE

    /**
     * Asks for a line of text; onResponse gets it when the user confirms a non-empty answer.
     */
    fun showDialog(
        context: Context,
        cancelable: Boolean,
        showCancel: Boolean,
        titleRes: Int,
        hintRes: Int,
        onResponse: (String) -> Unit
    ) {
        // Trimmed on confirm; an empty or blank answer closes the dialog without calling
        // onResponse.
        val input = EditText(context).apply { setHint(hintRes) }
        // With cancelable false, back and taps outside do not close it; the cancel button only
        // dismisses.
        AlertDialog.Builder(context, Style.AlertDialogTheme)
            .setTitle(titleRes)
            .setView(input)
            .setCancelable(cancelable)
            .setPositiveButton(AppStrings.send) { _, _ ->
                input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(onResponse)
            }
            .apply { if (showCancel) setNegativeButton(AppStrings.cancel, null) }
            .show()
    }

    /**
     * Takes the same arguments and shows the same dialog as showDialog.
     */
    fun showConfirmDialog(
        context: Context,
        cancelable: Boolean,
        showCancel: Boolean,
        titleRes: Int,
        hintRes: Int,
        onResponse: (String) -> Unit
    ) = showDialog(context, cancelable, showCancel, titleRes, hintRes, onResponse)

    /** Offers the choices of a string array; onChoice gets the chosen text. */
    fun showChoices(
        context: Context,
        cancelable: Boolean,
        showCancel: Boolean,
        titleRes: Int,
        choicesRes: Int,
        onChoice: (String) -> Unit
    ) {
        // Looked up once, so the index from the click picks from the same array the dialog shows.
        val choices = context.resources.getStringArray(choicesRes)
        AlertDialog.Builder(context, Style.AlertDialogTheme)
            .setTitle(titleRes)
            .setCancelable(cancelable)
            .setItems(choices) { _, which -> onChoice(choices[which]) }
            .apply { if (showCancel) setNegativeButton(AppStrings.cancel, null) }
            .show()
    }
}
