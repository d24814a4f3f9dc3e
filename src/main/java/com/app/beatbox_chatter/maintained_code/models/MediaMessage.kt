/*
 * A Message that carries one Attachment, read from the JSON "attachment" key.
 */
package com.app.beatbox_chatter.maintained_code.models

import com.google.gson.annotations.SerializedName

data class MediaMessage(
    @SerializedName("attachment")
    val attachment: Attachment
) : Message()
