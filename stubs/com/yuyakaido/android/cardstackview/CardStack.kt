// Stand-in for card-stack-view (not served here): a small working card stack. Cards lie on each
// other with the top one at topPosition; a drag past a quarter of the view, in an allowed
// direction, or a call to swipe() moves the top card away, and rewind() brings the last one back.
// The listener hears of a swipe once topPosition has moved on, and of the top card when it
// appears, after a swipe or a new list of cards. A tap, with no drag, goes to the card itself.
package com.yuyakaido.android.cardstackview

import android.animation.TimeInterpolator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

enum class Direction { Left, Right, Top, Bottom }

interface CardStackListener {
    fun onCardDragging(direction: Direction?, ratio: Float)
    fun onCardSwiped(direction: Direction)
    fun onCardRewound()
    fun onCardCanceled()
    fun onCardAppeared(view: View, position: Int)
    fun onCardDisappeared(view: View?, position: Int)
}

class SwipeAnimationSetting private constructor(val direction: Direction, val duration: Int) {
    class Builder {
        private var direction = Direction.Right
        private var duration = 200

        fun setDirection(direction: Direction) = apply { this.direction = direction }
        fun setDuration(duration: Int) = apply { this.duration = duration }
        /**
         * The interpolator is ignored, and the duration is kept but nothing is animated: cards
         * move at once on the next layout, whereas the library animates swipes and rewinds.
         */
        fun setInterpolator(interpolator: TimeInterpolator) = this
        fun build() = SwipeAnimationSetting(direction, duration)
    }
}

class CardStackState {
    var topPosition = 0
}

class CardStackLayoutManager(context: Context?, private val listener: CardStackListener) : RecyclerView.LayoutManager() {
    val cardStackState = CardStackState()
    /**
     * Every direction is allowed until setDirections is called, whereas the library allows only
     * horizontal swipes by default.
     */
    var directions: List<Direction> = Direction.values().toList()
        private set
    var swipeAnimationSetting = SwipeAnimationSetting.Builder().build()
        private set

    val topPosition get() = cardStackState.topPosition

    fun setDirections(directions: List<Direction>) {
        this.directions = directions
    }

    fun setSwipeAnimationSetting(setting: SwipeAnimationSetting) {
        swipeAnimationSetting = setting
    }

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)

    /** The top card and the two below it; the top one is added last, so it lies on top. */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val last = minOf(topPosition + VISIBLE_COUNT, state.itemCount) - 1
        for (position in last downTo topPosition) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            layoutDecoratedWithMargins(view, paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
            val depth = position - topPosition
            view.scaleX = 1f - depth * 0.02f
            view.scaleY = 1f - depth * 0.02f
            view.translationX = 0f
            view.translationY = 0f
        }
        if (state.didStructureChange()) topView()?.let { top -> top.post { listener.onCardAppeared(top, topPosition) } }
    }

    override fun scrollToPosition(position: Int) {
        cardStackState.topPosition = position
        requestLayout()
    }

    internal fun topView(): View? = (0 until childCount).mapNotNull { getChildAt(it) }.firstOrNull { getPosition(it) == topPosition }

    internal fun swiped(direction: Direction, recyclerView: RecyclerView) {
        if (topPosition >= itemCount) return
        val gone = topView()
        cardStackState.topPosition++
        listener.onCardDisappeared(gone, topPosition - 1)
        listener.onCardSwiped(direction)
        recyclerView.post { topView()?.let { listener.onCardAppeared(it, topPosition) } }
        requestLayout()
    }

    internal fun rewound() {
        if (topPosition == 0) return
        cardStackState.topPosition--
        listener.onCardRewound()
        requestLayout()
    }

    internal fun dragged(direction: Direction?, ratio: Float) = listener.onCardDragging(direction, ratio)

    internal fun canceled() = listener.onCardCanceled()

    companion object {
        private const val VISIBLE_COUNT = 3
    }
}

class CardStackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    private var downX = 0f
    private var downY = 0f

    private val stack get() = layoutManager as? CardStackLayoutManager

    /** Swipes the top card in the direction of the layout manager's swipe setting. */
    fun swipe() {
        stack?.swiped(stack!!.swipeAnimationSetting.direction, this)
    }

    fun rewind() {
        stack?.rewound()
    }

    override fun scrollToPosition(position: Int) {
        stack?.scrollToPosition(position)
    }

    /**
     * Jumps at once, whereas the library scrolls to the position with animation.
     */
    override fun smoothScrollToPosition(position: Int) = scrollToPosition(position)

    private fun direction(dx: Float, dy: Float) = when {
        abs(dx) >= abs(dy) -> if (dx > 0) Direction.Right else Direction.Left
        else -> if (dy < 0) Direction.Top else Direction.Bottom
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
        }
        val dragged = abs(event.x - downX) + abs(event.y - downY) > ViewConfiguration.get(context).scaledTouchSlop
        return event.action == MotionEvent.ACTION_MOVE && dragged && stack?.topView() != null || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val stack = stack ?: return false
        val top = stack.topView() ?: return false
        val dx = event.x - downX
        val dy = event.y - downY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // The dragged card only moves here, without the tilt the library gives it.
                top.translationX = dx
                top.translationY = dy
                stack.dragged(direction(dx, dy), maxOf(abs(dx) / width.coerceAtLeast(1), abs(dy) / height.coerceAtLeast(1)))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val direction = direction(dx, dy)
                // Only distance decides here, with a threshold of a quarter of the view, whereas
                // the library defaults to 0.3 and also swipes on a fast fling.
                val far = abs(dx) > width / 4f || abs(dy) > height / 4f
                if (event.action == MotionEvent.ACTION_UP && far && direction in stack.directions) {
                    stack.swiped(direction, this)
                } else {
                    top.translationX = 0f
                    top.translationY = 0f
                    stack.canceled()
                }
            }
        }
        return true
    }
}
