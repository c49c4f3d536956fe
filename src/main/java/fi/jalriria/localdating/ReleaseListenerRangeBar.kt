/*
 * Extends the range bar so callers learn when a drag ends. The touch handler calls releaseListener
 * when a finger lifts or a gesture is cancelled, then passes every event to the parent so thumb
 * dragging still works.
 */
package fi.jalriria.localdating

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.appyvet.materialrangebar.RangeBar

class ReleaseListenerRangeBar
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    RangeBar(context, attrs, defStyleAttr) {

    var releaseListener: (() -> Unit)? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled bar neither notifies the listener nor forwards the event to the parent.
        if (!isEnabled) {
            return false
        }

        when (event.action) {
            // the finger leaving the bar and a cancelled gesture both count as a release
            MotionEvent.ACTION_CANCEL -> releaseListener?.invoke()
            MotionEvent.ACTION_UP -> releaseListener?.invoke()
        }
        return super.onTouchEvent(event)
    }
}
