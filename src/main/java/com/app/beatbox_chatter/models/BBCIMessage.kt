/*
 * Wraps a stored BBCMessage as a ChatKit IMessage carrying text, author, creation date and either
 * an image or a voice URL. fromMessage is the conversion path: it reads the attachment type to
 * fill one of the two URLs, builds a BBCIAuthorMessage for the sender and parses the server date.
 * The getters then return those values unchanged. isRead and voiceUrl stay mutable after
 * construction.
 */
package com.app.beatbox_chatter.models

import com.app.beatbox_chatter.maintained_code.models.Image
import com.app.beatbox_chatter.maintained_code.models.VoiceMessage
import com.app.beatbox_chatter.utils.BBCDateUtils
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.MessageContentType

import java.util.Date

data class BBCIMessage(private val id: String = "-1",
                       private val text: String?,
                       private val user: BBCIAuthorMessage,
                       private val createdAt: Date,
                       private val imageUrl: String?,
                       var isRead: Boolean,
                       var voiceUrl: String?): IMessage, MessageContentType.Image,
        MessageContentType {

    companion object {

        /**
         * Requires message.createdAt to be non-null; the !! below throws NullPointerException
         * otherwise.
         */
        fun fromMessage(message: BBCMessage): BBCIMessage {
            var voiceUrl: String? = null
            var imageUrl: String? = null
            val attachment = message.attachment
            // An attachment with no type, or a type matching neither key, leaves both URLs null.
            if (attachment?.type != null) {
                if (attachment.type == VoiceMessage.typeKey) {
                    voiceUrl = attachment.media_url
                } else if (attachment.type == Image.typeKey) {
                    // Null sizes build the image URL without resize edits.
                    imageUrl = attachment.createResultPhotoUrl(null, null)
                }
            }
            // A missing user yields the string "null" as id, because toString on a null value
            // returns that; every author built here is marked as opponent.
            val author = BBCIAuthorMessage(message.user?.id.toString(),
                    message.user?.avatarURLPath, message.user?.name, true)
            return BBCIMessage(message.id.toString(), message.text,
                    author, BBCDateUtils.getDateFromStringUserLocation(message.createdAt!!),
                    imageUrl, message.readStatus, voiceUrl)
        }
    }

    override fun getId(): String {
        return this.id
    }

    override fun getText(): String? {
        return this.text
    }

    override fun getUser(): BBCIAuthorMessage {
        return this.user
    }

    override fun getCreatedAt(): Date {
        return this.createdAt
    }

    override fun getImageUrl(): String? {
        return this.imageUrl
    }
}
