/*
 * Declares a button view that is the custom-font text view under another name, passing all three
 * standard view constructors through unchanged.
 */
package com.app.beatbox_chatter.customviews

import android.content.Context
import android.util.AttributeSet

class BCCustomButton : BCCustomFontTextView {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}
}
