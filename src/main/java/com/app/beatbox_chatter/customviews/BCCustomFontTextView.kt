/*
 * Provides a text view that, when built with attributes, applies the font named by the layout's
 * typeface attribute through BCTypefaceHelper. The one-argument constructor skips this lookup, and
 * setTypeface(String?) sets a font by name later. BCCustomButton extends this class, which is why
 * it is open.
 */
package com.app.beatbox_chatter.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.app.beatbox_chatter.customviews.typeface.BCTypefaceHelper

open class BCCustomFontTextView : AppCompatTextView {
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
}
