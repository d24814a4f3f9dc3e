/*
 * Pairs a presigned_url and a public_url, each read from the JSON key of the same name.
 */
package com.app.beatbox_chatter.maintained_code.models

import com.google.gson.annotations.SerializedName

data class AttachmentUploadLinks(
    @SerializedName("presigned_url")
    val presigned_url: String,
    @SerializedName("public_url")
    val public_url: String
)
