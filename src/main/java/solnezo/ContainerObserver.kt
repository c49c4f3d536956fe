package solnezo

import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.t_2

import billing.SkuDetails

import kotlin.jvm.internal.u_2

/**
 * Forwards every emitted value, with the captured refs, owner and container, to
 * SolneZoFragment.dispatchOneTimeSkuUpdate.
 */
class ContainerObserver(val firstRef: u_2, val secondRef: u_2, val thirdRef: u_2, val owner: t_2, val container: ViewGroup) : Observer<Any> {
    override fun onChanged(t: Any) {
        // The emitted value must be a SkuDetails, otherwise this cast throws ClassCastException.
        SolneZoFragment.dispatchOneTimeSkuUpdate(firstRef, secondRef, thirdRef, owner, container, t as SkuDetails)
    }
}
