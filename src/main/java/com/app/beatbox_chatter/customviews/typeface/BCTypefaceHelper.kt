/*
 * Looks up a named typeface through BCTypefaceCache and puts it on a TextView. The attribute
 * overload reads the name from the TypefaceTextView styleable and then calls the name overload.
 */
package com.app.beatbox_chatter.customviews.typeface

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.app.beatbox_chatter.R

class BCTypefaceHelper {

    fun setCustomTypeface(textView: TextView, context: Context?, attrs: AttributeSet?) {
        // The result is null when context is null.
        val typedArray = context?.obtainStyledAttributes(attrs,R.styleable.TypefaceTextView)
        val typeface = typedArray?.getString(R.styleable.TypefaceTextView_typeface)

        setCustomTypeface(textView, typeface, context)

        // Recycled only after the name has been read from it.
        typedArray?.recycle()
    }

    fun setCustomTypeface(textView: TextView, typeface: String?, context: Context?) {
        if (typeface == null) {
            return
        }

        val cachedTypeface = context?.let { BCTypefaceCache.get(typeface, it) }
        // A null context or lookup result leaves the view's current typeface untouched.
        if (cachedTypeface != null) {
            textView.typeface = cachedTypeface
        }
    }
}
