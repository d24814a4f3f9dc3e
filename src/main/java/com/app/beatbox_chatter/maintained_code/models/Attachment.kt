/*
 * Sealed base for attachments; Gson maps JSON media_url to url and file_type to type.
 */
package com.app.beatbox_chatter.maintained_code.models

import com.google.gson.annotations.SerializedName

sealed class Attachment(
    @SerializedName( "media_url")
    val url: String,
    @SerializedName("file_type")
    val type: String
)
