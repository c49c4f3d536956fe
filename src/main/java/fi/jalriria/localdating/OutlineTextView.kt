package fi.jalriria.localdating

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.ui.spToPx
import fi.jalriria.localdating.R.styleable as Styleable

/**
 * This class allows to display a border around application text.
 *
 * Border color + width can be changed too.
 *
 * The outline color and width are read from the view's XML attributes.
 * @constructor Main constructor of the TextView.
 *
 * @param context the view's running context
 * @param attrs the attribute set to apply to the TextView
 */

class OutlineTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * The border's color stored by the view.
     */
    private var strokeColor: Int = 0

    /**
     * Value of the stroke-Width attribute. Updated when setStrokeWidth or applyAttributes methods
     * are called.
     */
    private var strokeWidth: Float = 0f
    /**
     * Stays 0, so a missing XML width turns the outline off.
     */
    private var defaultStrokeWidth: Float = 0.0f
    /**
     * True while onDraw changes the text color, so the invalidate calls from setTextColor are
     * skipped and do not loop into a redraw.
     */
    private var drawingOutline: Boolean = false

    /**
     * Apply given attributes in a proper way. Falls back to the current text color
     * and the default width if attributes are null.
     *
     * @param context the application running context
     * @param attrs the application attributes, defined in the XML file.
     */
    private fun applyAttributes(context: Context?, attrs: AttributeSet?) {
        if (attrs != null) {
            // The attribute array is recycled right after reading it and must not be used
            // afterwards.
            context?.obtainStyledAttributes(attrs, Styleable.OutlineTextView)!!.apply {
                strokeColor = getColor(Styleable.OutlineTextView_strokeColor, currentTextColor)
                // Read as a plain float and converted from sp in setStrokeWidth, so 2 becomes 2sp
                // in pixels.
                strokeWidth = getFloat(Styleable.OutlineTextView_strokeWidth, defaultStrokeWidth)
            }.recycle()
        } else {
            strokeColor = currentTextColor
            strokeWidth = defaultStrokeWidth
        }
        // Converts the width to pixels; the field then holds pixels, not the raw value.
        setStrokeWidth(strokeWidth)
    }

    override fun invalidate() {
        if (drawingOutline) return
        super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Draws twice: first the outline in strokeColor, then the normal fill on top so the
        // outline stays only at the edges.
        if (strokeWidth > 0f) {
            drawingOutline = true
            val paint = paint
            val defaultTextColor = currentTextColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            setTextColor(strokeColor)
            super.onDraw(canvas)
            // Restores the text color before the fill pass and for any later reads of
            // currentTextColor.
            setTextColor(defaultTextColor)
            paint.style = Paint.Style.FILL
            super.onDraw(canvas)
            drawingOutline = false
        } else {
            super.onDraw(canvas)
        }
    }

    /**
     * Sets the stroke color, which depends of the given integer.
     *
     * @param strokeColor the integer value of the color.
     *(0x00 is transparent, use Color.RED, Color.BLACK etc.. instead)
     */
    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
    }

    /**
     * Sets the stroke width, converting the given value to pixels.
     */
    fun setStrokeWidth(strokeWidth: Float) {
        // Input is in sp and stored in pixels; no redraw is requested here.
        this.strokeWidth = spToPx(strokeWidth, context)
    }

    /**
     * Main constructor of the class.
     * Apply container attributes defined in the XML file.
     *
     * @param context the view's running context.
     * @param attrs the application attributes, defined in the XML file.
     */
    init {
        // Runs after the field initializers, so defaultStrokeWidth is already set.
        applyAttributes(context, attrs)
    }
}
