/*
 * Groups a message, its sender, a type string and an unread message count.
 */
package com.app.beatbox_chatter.maintained_code.models

data class Payload(
    val message: PayloadMessage,
    val sender: PayloadSender,
    val type: String,
    val unread_messages_count: Int
)
