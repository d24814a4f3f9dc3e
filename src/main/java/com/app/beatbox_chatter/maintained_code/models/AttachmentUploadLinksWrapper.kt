/*
 * Unwraps JSON whose upload links sit under an "attachment" key into one AttachmentUploadLinks.
 */
package com.app.beatbox_chatter.maintained_code.models

import com.google.gson.annotations.SerializedName

data class AttachmentUploadLinksWrapper(
    @SerializedName("attachment")
    val attachmentUploadLinks: AttachmentUploadLinks
)
