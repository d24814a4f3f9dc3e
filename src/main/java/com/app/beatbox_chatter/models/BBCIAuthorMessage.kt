/*
 * Immutable adapter that exposes a message author's id, avatar, name and opponent flag through the
 * IUser interface, returning the constructor values unchanged.
 */
package com.app.beatbox_chatter.models

import com.stfalcon.chatkit.commons.models.IUser

class BBCIAuthorMessage(private val id: String?, private val avatar: String?, private val name: String?,
                        private val isOpponent: Boolean?): IUser {

    override fun getId(): String? {
        return this.id
    }

    override fun getAvatar(): String? {
        return this.avatar
    }

    override fun getName(): String? {
        return this.name
    }

    override fun isOpponent(): Boolean? {
        return this.isOpponent
    }
}
