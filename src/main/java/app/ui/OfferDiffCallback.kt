package app.ui

import androidx.recyclerview.widget.DiffUtil

class OfferDiffCallback(
        private val old: List<Offer>,
        private val new: List<Offer>
) : DiffUtil.Callback() {

    override fun e() = old.size

    override fun d() = new.size

    override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition] == new[newItemPosition]

    override fun b(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition].id == new[newItemPosition].id
}
