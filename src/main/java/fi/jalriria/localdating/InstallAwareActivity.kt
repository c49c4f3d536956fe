/*
 * Base activity that sends instant-app users to install the full app and publishes whether that
 * succeeded. launchInstallActivity starts the Instant Apps prompt under REQUEST_CODE_INSTALL, and
 * onActivityResult turns that result into an install event that ImagePickerFragment listens to.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import fi.jalriria.localdating.R
import com.google.android.gms.instantapps.InstantApps

abstract class InstallAwareActivity : ActivityBase() {
    fun launchInstallActivity() {
        try {
            InstantApps.showInstallPrompt(this, MainActivity.installIntent(this), REQUEST_CODE_INSTALL, null)
        } catch (nic: ActivityNotFoundException) {
            // When no activity can show the prompt, the store link built from app_install_link and
            // this package name is opened; if that also fails, the link is shown in a toast.
            val marketUri =
                Uri.parse(getString(R.string.app_install_link, applicationContext.packageName))
            try {
                startActivity(Intent(Intent.ACTION_VIEW, marketUri))
            } catch (t: Throwable) {
                Toast.makeText(this@InstallAwareActivity, "Install at $marketUri", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK counts as installed; any other result code publishes false.
        if (requestCode == REQUEST_CODE_INSTALL) {
            AppLog.logDebug(TAG, "Install Activity handled result")
            (application as LocalDatingApplication)
                .installEvents()
                .publish(resultCode == Activity.RESULT_OK)
        } else {
            AppLog.logDebug(
                TAG,
                "not handled by install activity, passign it on"
            )
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val TAG = "LocalDating"

        private const val REQUEST_CODE_INSTALL = 2390
    }
}
