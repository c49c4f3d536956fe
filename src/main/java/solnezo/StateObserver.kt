package solnezo

import androidx.lifecycle.Observer
import androidx.lifecycle.t_2

import billing.SkuDetails

import kotlin.jvm.internal.u_2

class StateObserver(
    val firstRef: u_2,
    val secondRef: u_2,
    val thirdRef: u_2,
    val fourthRef: u_2,
    val owner: t_2
) :
    Observer<Any> {
    /**
     * Forwards each value, with the four captured refs and owner, to
     * SolneZoFragment2.forwardOneTimeSkuChanged. The value must be a SkuDetails or the cast
     * throws.
     */
    override fun onChanged(t: Any) {
        SolneZoFragment2.forwardOneTimeSkuChanged(firstRef, secondRef, thirdRef, fourthRef, owner, t as SkuDetails)
    }
}
