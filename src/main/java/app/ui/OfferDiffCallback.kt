/*
 * Gives DiffUtil the old and new offer lists. Offers match by id, and contents match through
 * Offer.equals, which compares every column.
 */
package app.ui

import androidx.recyclerview.widget.DiffUtil

class OfferDiffCallback(
        private val old: List<Offer>,
        private val new: List<Offer>
) : DiffUtil.Callback() {

    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition] == new[newItemPosition]

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition].id == new[newItemPosition].id
}
