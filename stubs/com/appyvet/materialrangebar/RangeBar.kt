// Stand-in for materialrangebar's RangeBar (not served here): a small working range bar with a
// pin at each end of the range, moved by touch to the nearest tick or set by index.
package com.appyvet.materialrangebar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

open class RangeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    fun interface IRangeBarFormatter {
        fun format(value: String): String
    }

    fun interface OnRangeBarChangeListener {
        fun onRangeChangeListener(rangeBar: RangeBar, leftPinIndex: Int, rightPinIndex: Int, leftPinValue: String, rightPinValue: String)
    }

    private var tickStart = 0f
    private var tickEnd = 5f
    private var leftIndex = 0
    private var rightIndex = 5
    private var formatter = IRangeBarFormatter { it }
    private var listener: OnRangeBarChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 8f }

    val tickCount: Int get() = (tickEnd - tickStart).roundToInt() + 1

    fun getTickStart() = tickStart
    fun getTickEnd() = tickEnd
    fun getLeftIndex() = leftIndex
    fun getRightIndex() = rightIndex

    fun setTickStart(start: Float) {
        tickStart = start
        clampPins()
    }

    fun setTickEnd(end: Float) {
        tickEnd = end
        rightIndex = tickCount - 1
        clampPins()
    }

    fun setFormatter(formatter: IRangeBarFormatter) {
        this.formatter = formatter
    }

    fun setOnRangeBarChangeListener(listener: OnRangeBarChangeListener) {
        this.listener = listener
    }

    /** Sets both pins; indices outside the ticks or in the wrong order are ignored. */
    fun setRangePinsByIndices(left: Int, right: Int) {
        // Bad indices return quietly here, unlike materialrangebar's RangeBar, which throws
        // IllegalArgumentException for indices outside the ticks.
        if (left < 0 || right >= tickCount || left > right) return
        leftIndex = left
        rightIndex = right
        changed()
    }

    private fun clampPins() {
        rightIndex = rightIndex.coerceIn(0, tickCount - 1)
        leftIndex = leftIndex.coerceIn(0, rightIndex)
    }

    private fun value(index: Int) = formatter.format((tickStart + index).roundToInt().toString())

    private fun changed() {
        listener?.onRangeChangeListener(this, leftIndex, rightIndex, value(leftIndex), value(rightIndex))
        invalidate()
    }

    private fun x(index: Int) = paddingLeft + index * (width - paddingLeft - paddingRight).toFloat() / (tickCount - 1).coerceAtLeast(1)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || width == 0) return false
        val index = ((event.x - paddingLeft) / (width - paddingLeft - paddingRight) * (tickCount - 1)).roundToInt().coerceIn(0, tickCount - 1)
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            if (abs(index - leftIndex) <= abs(index - rightIndex) && index <= rightIndex) leftIndex = index
            else if (index >= leftIndex) rightIndex = index
            changed()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = Color.LTGRAY
        canvas.drawLine(x(0), y, x(tickCount - 1), y, paint)
        paint.color = Color.rgb(0xC2, 0x18, 0x5B)
        canvas.drawLine(x(leftIndex), y, x(rightIndex), y, paint)
        canvas.drawCircle(x(leftIndex), y, 24f, paint)
        canvas.drawCircle(x(rightIndex), y, 24f, paint)
    }
}
