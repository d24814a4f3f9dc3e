/*
 * Smaller user record nested in PayloadMessage: id, name, status and the certified_teacher flag.
 */
package com.app.beatbox_chatter.maintained_code.models

data class PayloadUser(
    val certified_teacher: Boolean,
    val id: Int,
    val name: String,
    val status: String
)
