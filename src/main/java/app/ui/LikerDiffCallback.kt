package app.ui

import androidx.recyclerview.widget.DiffUtil

class LikerDiffCallback(
    private val old: List<Liker>,
    private val new: List<Liker>
) : DiffUtil.Callback() {

    override fun e() = old.size

    override fun d() = new.size

    /**
     * Full equality, so a changed field such as response redraws the cell.
     */
    override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean =
        old[oldItemPosition] == new[newItemPosition]

    /**
     * Items count as the same when ids match, even if other fields differ.
     */
    override fun b(oldItemPosition: Int, newItemPosition: Int): Boolean =
        old[oldItemPosition].id == new[newItemPosition].id
}
