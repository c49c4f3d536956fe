/*
 * Fragment helpers for merging arguments and showing a fragment by adding it to a fragment manager
 * under the fixed tag "dialog-fragment".
 */
package app.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Keys already present are overwritten by the incoming bundle; returns the fragment itself so
 * calls can chain.
 */
fun Fragment.addArguments(arguments: Bundle) = this.also {
    val currentArguments = this.arguments
    if(currentArguments != null) {
        currentArguments.putAll(arguments)
        this.arguments = currentArguments
    } else {
        this.arguments = arguments
    }

}
/**
 * The target is set before the transaction; the !! throws if the target fragment has no fragment
 * manager, and commit is not immediate.
 */
fun Fragment.showDialogForTarget(targetFragment: Fragment, requestCode: Int = -1) {
    setTargetFragment(targetFragment, requestCode)
    targetFragment.fragmentManager!!.let {fragmentManager->
        fragmentManager.beginTransaction().add(this, "dialog-fragment").commit()
    }
}
fun Fragment.showDialog(activity: FragmentActivity) {
    activity.let { fragmentActivity ->
        fragmentActivity.supportFragmentManager.beginTransaction().add(this, "dialog-fragment").commit()
    }
}

@JvmName("showDialogFor")
fun showDialog(fragment: Fragment, activity: FragmentActivity) = fragment.showDialog(activity)

/**
 * Shows the receiver, not the argument, in the argument fragment's activity; requireActivity
 * throws if that fragment is detached.
 */
fun Fragment.showDialog(fragment: Fragment) = showDialog(fragment.requireActivity())

@JvmName("showDialogForTargetOf")
fun showDialogForTarget(dialog: Fragment, targetFragment: Fragment, requestCode: Int) = dialog.showDialogForTarget(targetFragment, requestCode)
