/*
 * Keeps one Typeface per asset path in a process-wide map, locked on the map itself, so a path
 * that loaded once is never read from assets again.
 */
package com.app.beatbox_chatter.customviews.typeface

import android.content.Context
import android.graphics.Typeface
import android.util.Log

/**
 * Typefaces from the app's assets, loaded once per asset path.
 */
class BCTypefaceCache {

    companion object {
        private val cache = HashMap<String, Typeface>()

        fun get(name: String, context: Context): Typeface? = synchronized(cache) {
            // A path that failed is not stored, so every later call for it tries the asset again
            // and logs again.
            cache[name] ?: try {
                Typeface.createFromAsset(context.assets, name).also { cache[name] = it }
            } catch (e: RuntimeException) {
                Log.i("BeatboxerLog", "BCTypefaceCache: no typeface $name")
                null
            }
        }
    }
}
