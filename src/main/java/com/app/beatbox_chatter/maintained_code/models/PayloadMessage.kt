/*
 * Fields of one message; attachment is typed Any, so callers must check its runtime type before
 * use.
 */
package com.app.beatbox_chatter.maintained_code.models

data class PayloadMessage(
    val attachment: Any,
    val conversation_id: Int,
    val created_at: String,
    val id: Int,
    val read_status: Boolean,
    val text: String,
    val user: PayloadUser,
    val user_id: Int
)
