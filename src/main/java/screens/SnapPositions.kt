package screens

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

object SnapPositions {
    /** The adapter position of the item the list snaps to, or 0 while nothing is laid out. */
    fun findSnapPosition(snapHelper: SnapHelper, list: RecyclerView): Int {
        // Returns 0 both with no layout manager and with no snap view, so callers cannot tell an
        // empty list from the first item.
        val layoutManager = list.layoutManager ?: return 0
        val view = snapHelper.findSnapView(layoutManager) ?: return 0
        return layoutManager.getPosition(view)
    }
}
