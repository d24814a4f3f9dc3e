/*
 * Provides an edit field that takes a custom typeface from layout attributes and reports taps on
 * its compound drawables. setCompoundDrawables remembers each drawable, and onTouchEvent tests
 * each finger-down point against those bounds in the order bottom, top, left, right. It tells the
 * listener from setDrawableClickListener about the first hit, and a miss goes on to normal text
 * editing.
 */
package com.app.beatbox_chatter.customviews

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import com.app.beatbox_chatter.customviews.typeface.BCTypefaceHelper

class BCCustomFontEditTextView : AppCompatEditText {
    private var clickListener: DrawableClickListener? = null
    private var drawableLeft: Drawable? = null
    private var drawableRight: Drawable? = null
    private var drawableTop: Drawable? = null
    private var drawableBottom: Drawable? = null
    private var actionX: Int = 0
    private var actionY: Int = 0

    /**
     * Without attributes there is no typeface lookup, so this constructor keeps the default font.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val typefaceHelper = BCTypefaceHelper()
        typefaceHelper.setCustomTypeface(this, context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val typefaceHelper = BCTypefaceHelper()
        typefaceHelper.setCustomTypeface(this, context, attrs)
    }

    fun setTypeface(typefaceName: String?) {
        val typefaceHelper = BCTypefaceHelper()
        typefaceHelper.setCustomTypeface(this, typefaceName, context)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN is hit-tested; moves and releases go straight to the superclass.
        if (event.action == MotionEvent.ACTION_DOWN) {
            actionX = event.x.toInt()
            actionY = event.y.toInt()
            if (drawableBottom != null) {
                if (drawableBottom!!.bounds.contains(actionX, actionY)) {
                    // Top and bottom hits still pass the event on, so normal editing also sees the
                    // press.
                    clickListener?.onClick(DrawableClickListener.DrawablePosition.BOTTOM)
                    return super.onTouchEvent(event)
                }
            }
            if (drawableTop != null) {
                if (drawableTop!!.bounds.contains(actionX, actionY)) {
                    clickListener?.onClick(DrawableClickListener.DrawablePosition.TOP)
                    return super.onTouchEvent(event)
                }
            }
            if (drawableLeft != null) {
                val bounds: Rect? = drawableLeft?.bounds
                val scale: Float = resources.displayMetrics.density
                // Touch slack of 13 dp converted to pixels and rounded; at density 2 it is 26.5
                // truncated to 26.
                val fuzz = (13 * scale + 0.5f).toInt()
                var x: Int
                var y: Int
                if (bounds?.contains(actionX, actionY) == true) {
                    x = actionX
                    y = actionY
                } else {
                    x = actionX - fuzz
                    y = actionY - fuzz
                    if (x <= 0) x = actionX
                    if (y <= 0) y = actionY
                    if (x < y) y = x
                }
                if (bounds?.contains(x, y) == true && clickListener != null) {
                    clickListener?.onClick(DrawableClickListener.DrawablePosition.LEFT)
                    // A left or right hit needs a listener, marks the event cancelled and returns
                    // false without calling the superclass, so the field does not handle this
                    // press.
                    event.action = MotionEvent.ACTION_CANCEL
                    return false
                }
            }
            if (drawableRight != null) {
                val bounds: Rect? = drawableRight?.bounds
                val fuzz = 13
                var x: Int
                var y: Int
                // The x is mirrored from the right edge with a raw 13-pixel slack: width 500 and
                // touch (480, 30) give (7, 17). A touch at x 495 gives -8, which the next line
                // moves to 5.
                x = width - (actionX + fuzz)
                y = actionY - fuzz
                if (x <= 0) x += fuzz
                if (y <= 0) y = actionY
                if (bounds?.contains(x, y) == true && clickListener != null) {
                    clickListener?.onClick(DrawableClickListener.DrawablePosition.RIGHT)
                    event.action = MotionEvent.ACTION_CANCEL
                    return false
                }
                return super.onTouchEvent(event)
            }
        }
        return super.onTouchEvent(event)
    }

    fun setDrawableClickListener(listener: DrawableClickListener) {
        clickListener = listener
    }

    /**
     * A null argument keeps the previously stored drawable, while the superclass still gets the
     * arguments exactly as passed.
     */
    override fun setCompoundDrawables(
        left: Drawable?,
        top: Drawable?,
        right: Drawable?,
        bottom: Drawable?
    ) {
        left?.let { drawableLeft = it }
        right?.let { drawableRight = it }
        top?.let { drawableTop = it }
        bottom?.let { drawableBottom = it }
        super.setCompoundDrawables(left, top, right, bottom)
    }

    interface DrawableClickListener {
        enum class DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        fun onClick(target: DrawablePosition)
    }
}
