package solnezo

import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.LifecycleOwner

import billing.SkuDetails2

import kotlin.jvm.internal.Ref

/**
 * Forwards every emitted value, with the captured refs, owner and container, to
 * SolneZoFragment.dispatchOneTimeSkuUpdate.
 */
class ContainerObserver(val firstRef: Ref.ObjectRef<*>, val secondRef: Ref.ObjectRef<*>, val thirdRef: Ref.ObjectRef<*>, val owner: LifecycleOwner, val container: ViewGroup) : Observer<Any> {
    override fun onChanged(t: Any) {
        // The emitted value must be a SkuDetails2, otherwise this cast throws ClassCastException.
        SolneZoFragment.dispatchOneTimeSkuUpdate(firstRef, secondRef, thirdRef, owner, container, t as SkuDetails2)
    }
}
