/*
 * Media record stored by Realm and mapped by Gson, whose createResultPhotoUrl turns the stored
 * media URL into an image-service URL. It takes the path of media_url, packs it with a fixed
 * bucket name and optional resize settings into a JSON request, and passes that to
 * BBCImageGenerator.
 */
package com.app.beatbox_chatter.models

import android.net.Uri

import com.app.beatbox_chatter.utils.BBCImageGenerator
import com.google.gson.annotations.SerializedName

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.net.URL

import org.json.JSONObject

@RealmClass
open class BBCMedia(

    @SerializedName("id")
    @PrimaryKey
    var id: Int? = null,

    @SerializedName("media_url")
    var media_url: String? = null,

    @SerializedName("file_type")
    var type: String? = null
): RealmModel {

    fun createResultPhotoUrl(width: Int?, height: Int?): String {
        // A missing media URL returns an empty string instead of building a request.
        if (media_url == null) {
            return ""
        }

        val key = URL(Uri.parse(media_url).toString()).file
        // URL.file is the path plus any query, so /photos/a.jpg becomes the key photos/a.jpg once
        // the leading slash is dropped.
        val path = key.substring(1, key.length)
        val json = JSONObject()
        json.put("bucket", "beatbox-storage-prod")
        json.put("key", path)
        // Resize edits are added only when both width and height are given.
        if (width != null && height != null) {
            val edits = JSONObject()
            val resize = JSONObject()
            resize.put("width", width.toFloat())
            resize.put("height", height.toFloat())
            resize.put("fit", "cover")
            edits.put("resize", resize)
            json.put("edits", edits)
        }
        // Line breaks are removed so the returned URL is a single line.
        return BBCImageGenerator.getCoverImageUrl(json).replace("\n", "")
    }
}
