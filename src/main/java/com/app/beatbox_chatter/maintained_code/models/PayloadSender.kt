/*
 * Sender profile; lat and lon are kept as strings and avatar as untyped Any.
 */
package com.app.beatbox_chatter.maintained_code.models

data class PayloadSender(
    val avatar: Any,
    val certified_teacher: Boolean,
    val email: String,
    val id: Int,
    val lat: String,
    val lon: String,
    val name: String,
    val status: String
)
