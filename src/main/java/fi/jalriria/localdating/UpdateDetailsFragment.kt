/*
 * Reuses the details wizard for editing an existing profile, opened at a chosen page and shown as
 * a dismissible screen with its own toolbar. Finishing queues the update work, and both finishing
 * and dismissing pop the named back-stack entry.
 */
package fi.jalriria.localdating

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import app.ui.ToolbarHost
import solnezo.Dismissible

class UpdateDetailsFragment : UserDetailsFragment(), ToolbarHost, Dismissible {

    companion object Factory {
        /**
         * The start page is kept in the fragment arguments, so it is restored when the fragment is
         * recreated.
         */
        fun newInstance(startPage: Int): UpdateDetailsFragment {
            return UpdateDetailsFragment().also {
                it.arguments = Bundle().apply {
                    putInt("start_page", startPage)

                }
            }
        }
    }
    /**
     * With the inclusive flag, the named entry itself is popped as well as anything above it; when
     * the fragment is detached and activity is null, nothing is popped.
     */
    override fun onWizardFinished() {
        AppLog.logDebug("LocalDating", "finished UpdateDetailsFragmetn - enqueing update details work")
        UpdateDetailsWorker.enqueue()
        (activity as MainActivity?)?.supportFragmentManager?.popBackStack("update-details-backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Null when there are no arguments.
     */
    override val startPage: Int?
        get() = arguments?.getInt("start_page")

    /**
     * Reading this property already pops the back stack as a side effect, and it always reports
     * true.
     */
    override val isDismissible: Boolean
        get() {
            onReady()
            return true
        }
    override fun onReady() {
        (activity as MainActivity?)?.supportFragmentManager?.popBackStack("update-details-backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)

    }

    override val toolbarDetails: ToolbarHost.ToolbarDetails
        get() = ToolbarHost.ToolbarDetails("Update profile", null, true, false, true)
}
