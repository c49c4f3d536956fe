/*
 * Runs a runtime-permission flow for the screens that extend it. A subclass passes a map from
 * permission to explanation to requestMissingPermissions, and any missing entries go to the system
 * prompt. onRequestPermissionsResult then does one of three things: it reports the outcome through
 * permissionsGranted or permissionsDenied, it shows a dialog explaining the refusal, or it shows a
 * dialog pointing to app settings. Button presses on those dialogs come back through the
 * application's dialog event listeners bound in onCreate, and the request code tells them apart.
 * The permissions and permissionExplanations arrays are kept index-matched and saved across
 * recreation, and requestPending keeps a second request out while one is under way.
 */
package fi.jalriria.localdating

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import fi.jalriria.localdating.MainApplication.DialogEventType
import fi.jalriria.localdating.R.string as AppStrings
import app.ui.ButtonDialogFragment
import app.ui.DialogResultFragment
import app.ui.ProfileFlags
import app.ui.showDialog

abstract class ActivityBase : AppCompatActivity(), ProfileFlags {
    /**
     * Filled only when the user declines the settings dialog, with whatever was still missing at
     * that moment; nothing here removes entries.
     */
    val deniedPermissions = mutableSetOf<String>()
    /**
     * Once a request goes out, this holds only the permissions that were missing, in the same
     * order as permissionExplanations, so position i in one is explained by position i in the
     * other; the dialog texts depend on that match.
     */
    var permissions: Array<String>? = null
    var permissionExplanations: Array<String>? = null
    /**
     * Blocks a new request while a system prompt or dialog is still under way; each branch of the
     * flow sets or clears it. A settings visit clears it, so the screen asks again on its return.
     */
    var requestPending = false

    /** The flow's outcome: granted goes to [isMatched], denied to [isEnabled]. */
    fun permissionsGranted() {
        isMatched()
    }

    fun permissionsDenied() {
        isEnabled()
    }

    /**
     * Recomputed on each read from the current permissions array, so it sees grants made meanwhile
     * in the prompt or in settings.
     */
    private val missingPermissions: List<String>
        get() = findMissingPermissions(permissions)

    /**
     * Keeps the entries not yet granted, in input order; for example [CAMERA,
     * ACCESS_FINE_LOCATION] with only the camera granted gives [ACCESS_FINE_LOCATION]. A null
     * array gives an empty list, which callers read as nothing missing.
     */
    fun findMissingPermissions(permissions: Array<String>?): List<String> {
        AppLog.logDebug(
            "LocalDating",
            "getting missing permissions for $permissions")

        return permissions
            ?.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            ?: emptyList()
    }

    fun requestMissingPermissions(permissionsWithExplanations: Map<String, String>) {
        // A call made while a flow is pending is dropped with no callback at all.
        if (requestPending) return

        AppLog.logDebug("LocalDating", "requesting permissions $permissionsWithExplanations")

        // Both arrays come from one map, so keys and values keep matching positions.
        permissions = permissionsWithExplanations.keys.toTypedArray()
        permissionExplanations = permissionsWithExplanations.values.toTypedArray()
        val missingPermissions = findMissingPermissions(permissions)
        if (missingPermissions.isNotEmpty()) {
            AppLog.logDebug("LocalDating", "missing $missingPermissions - requesting them")
            requestPending = true
            // The !! holds because every missing entry came from this map's keys; the smaller map
            // built here then replaces both arrays.
            requestPermissionsDirectly(missingPermissions.associateWith { permissionsWithExplanations[it]!! })
        } else {
            AppLog.logDebug("LocalDating", "none missing, calling granted instantly")
            permissionsGranted()
        }
    }

    fun requestPermissionsDirectly(permissionsWithExplanations: Map<String, String>) {
        AppLog.logDebug("LocalDating", "requesting directly $permissionsWithExplanations")
        permissionExplanations = permissionsWithExplanations.values.toTypedArray()
        val permissions = permissionsWithExplanations.keys.toTypedArray()
        // An empty map shows no prompt, so no result and no callback follow from this call.
        if (permissions.isNotEmpty())
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_ID)
        this.permissions = permissions
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the index-matched arrays so a result or dialog answer arriving after
            // recreation still finds its explanations; the keys match those written in
            // onSaveInstanceState.
            permissions = savedInstanceState.getStringArray("permissons")
            permissionExplanations = savedInstanceState.getStringArray("permissions_explanations")
        }

        // The same listener receives answers from both the settings dialog and the explanation
        // dialog, so requestCode names the dialog that was answered.
        val app = application as LocalDatingApplication?
        app?.dialogEventListeners?.bindToLifecycle(this) { event ->
            when (event.type) {
                DialogEventType.POSITIVE ->
                    when (event.requestCode) {
                        SHOW_PERMISSION_EXPLANATION_REQUEST_CODE -> {
                            // Open the app settings so the user can grant the permissions there
                            try {
                                requestPending = false
                                AppLog.logDebug("LocalDating", "showing permissions settings")
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data = Uri.parse("package:" + applicationContext.packageName)
                                // The settings screen opens outside this task's history; the screen
                                // that asked checks again when the user comes back.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                // Reached when no activity handles the app details settings
                                // intent.
                                Toast.makeText(this, "Please open application settings manually..", Toast.LENGTH_LONG).show()
                            }
                        }
                        // Accepting the explanation asks the system again for what is still
                        // missing, under a second code that onRequestPermissionsResult handles in
                        // the same branch.
                        PERMISSIONS_REQUEST_ID -> {
                            // Proceed to android permissions request
                            requestPending = true
                            AppLog.logDebug("LocalDating", "willing to grant permissions after all?")
                            val missingPermissions = this.missingPermissions
                            if (missingPermissions.isNotEmpty())
                                ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), PERMISSIONS_REQUEST_ID_WITH_EXPLANATION)
                        }
                        else -> {
                        }
                    }
                DialogEventType.NEGATIVE ->
                    when (event.requestCode) {
                        // Declining the explanation reports denial without recording anything in
                        // deniedPermissions, unlike the settings case below.
                        PERMISSIONS_REQUEST_ID -> {
                            requestPending = false
                            AppLog.logDebug("LocalDating", "unwilling user - permission missing!")
                            permissionsDenied()
                        }
                        SHOW_PERMISSION_EXPLANATION_REQUEST_CODE -> {
                            requestPending = false
                            AppLog.logDebug("LocalDating", "unwilling user - permission missing!")
                            deniedPermissions.addAll(missingPermissions)
                            permissionsDenied()
                        }
                    }
                else -> {}
            }
        }
    }

    /**
     * The checks run in a fixed order: first approximate-location acceptance, then permissions
     * that will not be prompted again, then ordinary refusals, and finally a fresh check when
     * nothing was refused.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        AppLog.logDebug(
            "LocalDating",
            "onRequestPermissionsResult permissions: " + permissions.joinToString(",") + " - " + grantResults.joinToString(","))
        when (requestCode) {
            PERMISSIONS_REQUEST_ID, PERMISSIONS_REQUEST_ID_WITH_EXPLANATION -> {
                // grantResults runs parallel to permissions; for [CAMERA, ACCESS_FINE_LOCATION]
                // with results [GRANTED, DENIED] this gives [ACCESS_FINE_LOCATION].
                val missingPermissions = permissions.filterIndexed { index, _ -> grantResults[index] != PackageManager.PERMISSION_GRANTED }.toTypedArray()
                // A refused permission for which the system offers no rationale is treated as one
                // it will not prompt for again, so only settings can grant it.
                val neverAskPermissions = missingPermissions.filterNot { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
                AppLog.logDebug("LocalDating", "missingPermissions $missingPermissions, neverAskPermissions $neverAskPermissions")

                // Covers the user choosing approximate location: when fine location is the only
                // refusal and coarse location is held, the flow counts as granted. For example,
                // asking for [ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION] and getting coarse
                // only leaves missing as [ACCESS_FINE_LOCATION], so hasFine and hasCoarse are both
                // true.
                val hasFine = missingPermissions.firstOrNull()?.contains(Manifest.permission.ACCESS_FINE_LOCATION) == true
                val hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (missingPermissions.size == 1 && hasFine && hasCoarse) {
                    AppLog.logDebug("LocalDating", "requested coarse and fine, user granted coarse")
                    requestPending = false
                    permissionsGranted()
                } else if (neverAskPermissions.isNotEmpty()) {
                    // Stays true while the settings dialog is up; a single permission that cannot
                    // be prompted again is enough to pick this dialog over the explanation one.
                    requestPending = true
                    AppLog.logDebug("LocalDating", "has permissions which should never be asked, $neverAskPermissions")
                    // Each explanation is found by the permission's position in this.permissions,
                    // which relies on the two arrays still matching.
                    showDialog(DialogResultFragment.FACTORY.newInstance(
                        ButtonDialogFragment.ArgumentBuilder(
                            getString(AppStrings.permissions_required),
                            getString(AppStrings.permissions_settings_message, neverAskPermissions.map { permissionExplanations?.get(this.permissions!!.indexOf(it)) }.joinToString("\n")),
                            getString(AppStrings.permissions_settings_positive),
                            getString(AppStrings.permissions_settings_negative),
                            null,
                            SHOW_PERMISSION_EXPLANATION_REQUEST_CODE)), this)
                } else if (missingPermissions.isNotEmpty()) {
                    requestPending = true
                    AppLog.logDebug("LocalDating", "misses permissions  $missingPermissions")
                    // The dialog reuses PERMISSIONS_REQUEST_ID as its code, so its buttons reach
                    // the PERMISSIONS_REQUEST_ID branches in onCreate.
                    showDialog(DialogResultFragment.FACTORY.newInstance(
                        ButtonDialogFragment.ArgumentBuilder(
                            getString(AppStrings.permissions_required),
                            missingPermissions.map { permissionExplanations?.get(this.permissions!!.indexOf(it)) }.joinToString(", "),
                            getString(AppStrings.permissions_request_positive),
                            getString(AppStrings.permissions_request_negative),
                            null,
                            PERMISSIONS_REQUEST_ID)), this)
                } else {
                    // An interrupted prompt answers with empty arrays, so what is still missing is
                    // checked again.
                    if (this.missingPermissions.isEmpty()) {
                        AppLog.logDebug("LocalDating", "no missing permissions, calling grant callback")
                        requestPending = false
                        permissionsGranted()
                    } else {
                        AppLog.logDebug("LocalDating", "still missing permissions, calling missing callback")
                        requestPending = false
                        permissionsDenied()
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Stores the arrays, so a recreated activity can still match explanations to the result.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArray("permissons", permissions)
        outState.putStringArray("permissions_explanations", permissionExplanations)

        super.onSaveInstanceState(outState)
    }

    /**
     * Separate codes for the first prompt, the repeat prompt and the settings dialog;
     * PERMISSIONS_REQUEST_ID also serves as the explanation dialog's code.
     */
    companion object {
        private const val PERMISSIONS_REQUEST_ID = 9190
        private const val PERMISSIONS_REQUEST_ID_WITH_EXPLANATION = 9191
        private const val SHOW_PERMISSION_EXPLANATION_REQUEST_CODE = 9192
    }
}
