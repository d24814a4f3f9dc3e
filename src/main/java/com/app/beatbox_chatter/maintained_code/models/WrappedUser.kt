package com.app.beatbox_chatter.maintained_code.models

import com.app.beatbox_chatter.models.BBCUser
import com.google.gson.annotations.SerializedName

/**
 * Wrapped User
 *
 * A model wrapping a user
 *
 * @property user The user
 */
data class WrappedUser(@SerializedName("user") val user: BBCUser)
