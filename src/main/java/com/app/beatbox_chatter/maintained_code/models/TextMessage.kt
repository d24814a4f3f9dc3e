package com.app.beatbox_chatter.maintained_code.models

import com.google.gson.annotations.SerializedName

/**
 * Text Message
 *
 * Custom model for a text message
 *
 * @property text Text of the message
 */
data class TextMessage(@SerializedName("text") val text: String) : Message()
