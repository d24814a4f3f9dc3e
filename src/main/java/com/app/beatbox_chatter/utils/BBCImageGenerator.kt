/*
 * Builds a cover image URL by Base64-encoding a JSON object's text and appending it as one path
 * segment to a base address.
 */
package com.app.beatbox_chatter.utils

import android.util.Base64
import org.json.JSONObject

class BBCImageGenerator {

    companion object {
        @JvmStatic
        fun getCoverImageUrl(jsonObject: JSONObject): String {
            val jsonString = jsonObject.toString()
            // The base comes from the bbc.server system property, or the fixed host when that
            // property is unset.
            return (System.getProperty("bbc.server") ?: "https://cdn.media-host.example") + "/" + this.getBase64(jsonString)
        }

        private fun getBase64(json: String): String {
            val data = json.toByteArray(Charsets.UTF_8)
            return Base64.encodeToString(data, Base64.NO_WRAP)
        }
    }
}
