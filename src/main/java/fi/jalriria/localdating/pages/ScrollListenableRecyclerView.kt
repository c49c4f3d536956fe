/*
 * A RecyclerView that passes each scroll offset change, with the new and old left and top offsets
 * as received, to an optional RangeListener; when no listener is set, scroll changes are ignored.
 */
package fi.jalriria.localdating.pages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import profile.prefs.RangeListener

class ScrollListenableRecyclerView : RecyclerView {

    var recyclerViewScrollListener: RangeListener? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr)

    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        recyclerViewScrollListener?.apply {
            onRangeChanged(left, top, oldLeft, oldTop)
        }
    }
}
