/*
 * Compares two liker lists for DiffUtil. Rows count as the same liker when their ids match, and as
 * unchanged only when the whole Liker objects are equal.
 */
package app.ui

import androidx.recyclerview.widget.DiffUtil

class LikerDiffCallback(
    private val old: List<Liker>,
    private val new: List<Liker>
) : DiffUtil.Callback() {

    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        old[oldItemPosition] == new[newItemPosition]

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        old[oldItemPosition].id == new[newItemPosition].id
}
