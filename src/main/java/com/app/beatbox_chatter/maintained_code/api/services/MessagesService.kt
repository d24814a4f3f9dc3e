/*
 * Defines the suspend operations callers use for attachments, download links, the session user and
 * read receipts, each taking the user token; FileUploader calls getAttachmentUploadLinks and then
 * uploadAttachment, in that order.
 */
package com.app.beatbox_chatter.maintained_code.api.services

import com.app.beatbox_chatter.maintained_code.models.AttachmentUploadLinks
import com.app.beatbox_chatter.models.BBCUser
import java.io.File
import java.io.FileNotFoundException
import okhttp3.MediaType

interface MessagesService {
    suspend fun getAttachmentUploadLinks(userToken: String): AttachmentUploadLinks
    @Throws(FileNotFoundException::class)
    suspend fun uploadAttachment(file: File, mediaType: MediaType, url: String, userToken: String)
    suspend fun getAudioMessageLink(userToken: String, url: String): String
    suspend fun getCurrentUser(userToken: String): BBCUser
    suspend fun markMessageSeen(userToken: String, conversationId: Int, messageId: Int)
}
