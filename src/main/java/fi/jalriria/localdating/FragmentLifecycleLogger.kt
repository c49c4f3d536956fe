/*
 * Receives fragment lifecycle callbacks from a FragmentManager and writes one debug line under the
 * LocalDating tag for each event it overrides. Each override first calls the superclass, then logs
 * the fragment's tag, id and class. Resume is the only event that does more. It also logs every
 * fragment the manager holds and then makes the main activity refresh its toolbar, its state and
 * its guide. Every fragment resume seen by this logger therefore drives those activity updates.
 */
package fi.jalriria.localdating

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragmentLifecycleLogger(private val activity: MainActivity) :
    FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        super.onFragmentAttached(fm, f, context)
        // The tag prints as null for a fragment added without one. The id comes from the layout or
        // container it was added with.
        Logger.logDebug("LocalDating",
            "fragment with tag ${f.tag}, id ${f.id} and class " +
                    "${f.javaClass} attached")
    }

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        super.onFragmentCreated(fm, f, savedInstanceState)
        Logger.logDebug("LocalDating",
            "fragment with tag ${f.tag}, id ${f.id} and class " +
                    "${f.javaClass} created")
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        super.onFragmentDestroyed(fm, f)
        Logger.logDebug("LocalDating",
            "fragment with tag ${f.tag}, id ${f.id} and class " +
                    "${f.javaClass} destroyed")
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        super.onFragmentDetached(fm, f)
        Logger.logDebug("LocalDating",
            "fragment with tag ${f.tag}, id ${f.id} and class " +
                    "${f.javaClass} detached")
    }

    /**
     * Fragment paused.
     */
    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        super.onFragmentPaused(fm, f)
        Logger.logDebug("LocalDating",
            "fragment with tag ${f.tag}, id ${f.id} and class " +
                    "${f.javaClass} paused")
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        super.onFragmentResumed(fm, f)
        Logger.logDebug("LocalDating",
            "fragment with tag ${f.tag}, id ${f.id} and class " +
                    "${f.javaClass} resumed")
        // Lists the manager's whole fragment list, so the log shows which fragments sit alongside
        // the one just resumed.
        fm.fragments.forEach {
            Logger.logDebug(
                "LocalDating", "fragment ${it.tag}, id ${it.id} and class " +
                        "${it.javaClass}"
            )
        }

        // The refresh runs after logging, in this order: the toolbar is matched to the resumed
        // fragment, then the state and the guide are updated without a fragment argument.
        activity.updateToolbarForFragment(f)
        activity.updateStateFromResume()
        activity.updateGuide()
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        super.onFragmentStarted(fm, f)
        Logger.logDebug("LocalDating",
            "fragment with tag ${f.tag}, id ${f.id} and class " +
                    "${f.javaClass} started")
    }

    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        super.onFragmentViewCreated(fm, f, v, savedInstanceState)
        Logger.logDebug("LocalDating",
            "fragment with tag ${f.tag}, id ${f.id} and class " +
                    "${f.javaClass} view created")
    }
}
