/*
 * Reads download_url from JSON; toString returns the bare url, so string templates print it.
 */
package com.app.beatbox_chatter.maintained_code.models

import com.google.gson.annotations.SerializedName

data class DownloadUrl(
    @SerializedName("download_url")
    val url: String
) {
    override fun toString() = url
}
