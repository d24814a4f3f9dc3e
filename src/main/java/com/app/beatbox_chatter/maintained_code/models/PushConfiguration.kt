package com.app.beatbox_chatter.maintained_code.models

import com.google.gson.annotations.SerializedName

/**
 * Push Configuration
 *
 * A model for the parameters to setup the push configuration
 *
 * @property deviceId The device's id
 * @property platform The platform
 * @property pushToken The push token
 */
data class PushConfiguration(@SerializedName("device_id") val deviceId: String, @SerializedName("platform") val platform: String, @SerializedName("push_token") val pushToken: String)
