/*
 * Runs the details wizard from its first page as the registration flow. When the wizard finishes,
 * it queues registration work in the background unless work tagged "register" is still unfinished.
 */
package fi.jalriria.localdating

import androidx.work.WorkManager
import unnamed.runAsync

class RegistrationFragment : UserDetailsFragment() {

    override fun onWizardFinished() {
        runAsync(EnqueueRegistrationAction)

    }

    /**
     * Registration always starts at page 0 of the wizard.
     */
    override val startPage: Int
        get() = 0

    companion object Factory {
        fun newInstance(): RegistrationFragment {
            return RegistrationFragment()
        }
    }

    private object EnqueueRegistrationAction : () -> Unit {
        override fun invoke() {
            enqueueIfNotPending()
        }

        /**
         * Calling get() on the WorkManager query blocks until the result arrives, which is why
         * this runs through runAsync. Work that is succeeded, failed or cancelled counts as
         * finished, so it does not stop a new registration from being queued.
         */
        private fun enqueueIfNotPending() {
            val infos = WorkManager.getInstance().getWorkInfosByTag("register").get()
            val existingInfo = infos.firstOrNull { info -> !info.state.isFinished }
            if (existingInfo == null) {
                AppLog.logDebug("LocalDating", "registering")
                RegisterWorker.enqueue()

            } else {
                infos.forEach { AppLog.logDebug("LocalDating", "theres work in state ${it.state.name}") }

                AppLog.logDebug("LocalDating", "register already pending..")
            }
        }
    }
}
