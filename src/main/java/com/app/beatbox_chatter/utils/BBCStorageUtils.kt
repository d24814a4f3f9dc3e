package com.app.beatbox_chatter.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okio.ByteString
import java.io.File

/**
 * Reads images that the chat's image loader (Picasso, over OkHttp's disk cache in
 * cache/picasso-cache) has already downloaded.
 */
class BBCStorageUtils {

    companion object {

        /**
         * OkHttp keeps a response body in "<md5 of the URL>.1"; null when that URL isn't cached.
         */
        fun getBitmapFromCache(context: Context, url: String): Bitmap? {
            val key = ByteString.encodeUtf8(url).md5().hex()
            val file = File(context.cacheDir, "picasso-cache/$key.1")
            return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
        }
    }
}
