/*
 * Purchase confirmation dialog configured through the arguments bundle that newInstance builds.
 * The negative button, shown only when a non-null sku_id is present, buys that SKU; the positive
 * button subscribes to the application's premiumSku instead.
 */
package app.ui

import android.os.Bundle
import fi.jalriria.localdating.MainApplication

class SkuConfirmFragment : ButtonDialogFragment() {
    override fun shouldShowNegativeButton(): Boolean {
        val args = arguments ?: return false
        return args.containsKey("sku_id") && args.getString("sku_id") != null
    }


    override fun onNegativeClicked() {
        val ctx = (context?.applicationContext as MainApplication)
        val sku = requireArguments().getString("sku_id")!!
        // Bundle.getInt returns 0 for a missing key, so -1 results only when arguments are null.
        val source = arguments?.getInt("source") ?: -1

        ctx.purchase(sku, source)
    }

    override fun onPositiveClicked() {
        val ctx = (context?.applicationContext as MainApplication)
        val sku = ctx.premiumSku
        val source = arguments?.getInt("source") ?: -1
        // The optional sku_id is passed along with the premium subscription request.
        ctx.subscribeSku(sku, source, arguments?.getString("sku_id"))
    }

    companion object SkuConfirmFragmentFactory {
        fun newInstance(sku: String?, source: Int?): SkuConfirmFragment {
            val fragment = SkuConfirmFragment()
            fragment.arguments = Bundle().apply {
                if (sku != null) putString("sku_id", sku)
                if (source != null) putInt("source", source)
            }
            return fragment
        }
    }
}
