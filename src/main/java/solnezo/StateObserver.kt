package solnezo

import androidx.lifecycle.Observer
import androidx.lifecycle.LifecycleOwner

import billing.SkuDetails2

import kotlin.jvm.internal.Ref

class StateObserver(
    val firstRef: Ref.ObjectRef<*>,
    val secondRef: Ref.ObjectRef<*>,
    val thirdRef: Ref.ObjectRef<*>,
    val fourthRef: Ref.ObjectRef<*>,
    val owner: LifecycleOwner
) :
    Observer<Any> {
    /**
     * Forwards each value, with the four captured refs and owner, to
     * SolneZoFragment2.forwardOneTimeSkuChanged. The value must be a SkuDetails2 or the cast
     * throws.
     */
    override fun onChanged(t: Any) {
        SolneZoFragment2.forwardOneTimeSkuChanged(firstRef, secondRef, thirdRef, fourthRef, owner, t as SkuDetails2)
    }
}
