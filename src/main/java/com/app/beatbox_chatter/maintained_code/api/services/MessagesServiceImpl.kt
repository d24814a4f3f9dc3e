/*
 * Implements MessagesService on top of the Retrofit MessagesRepository from RestClient and unwraps
 * response wrappers into plain values. Failures in getCurrentUser and markMessageSeen are printed
 * and swallowed, while the other calls let exceptions propagate.
 */
package com.app.beatbox_chatter.maintained_code.api.services

import com.app.beatbox_chatter.maintained_code.api.MessagesRepository
import com.app.beatbox_chatter.maintained_code.api.RestClient
import com.app.beatbox_chatter.maintained_code.models.AttachmentUploadLinks
import com.app.beatbox_chatter.models.BBCUser
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import okhttp3.MediaType
import okhttp3.RequestBody

class MessagesServiceImpl: MessagesService {
    private val repo: MessagesRepository = RestClient.messagesRepository

    override suspend fun getAttachmentUploadLinks(userToken: String): AttachmentUploadLinks {
        // The server is always asked for links under the fixed filename "attachment", and only the
        // inner attachmentUploadLinks is returned.
        return repo.getAttachmentUploadLinks(userToken, hashMapOf("filename" to "attachment")).attachmentUploadLinks
    }

    @Throws(FileNotFoundException::class)
    override suspend fun uploadAttachment(file: File, mediaType: MediaType, url: String, userToken: String) {
        val fis = FileInputStream(file)
        val bytes = ByteArray(fis.available())
        // An empty buffer makes read() return 0 forever, so skip reading then
        while (bytes.isNotEmpty() && fis.read(bytes) != -1) {}
        fis.close()
        val fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), bytes)
        repo.uploadFile(url, fileBody)
    }

    override suspend fun getAudioMessageLink(userToken: String, url: String): String {
        // Only the url field of the DownloadUrl response reaches the caller.
        return repo.getAudioMessageLink(userToken, url).url
    }

    override suspend fun getCurrentUser(userToken: String): BBCUser {
        // On any failure a default-constructed BBCUser is returned instead of an exception.
        return try {
            repo.getCurrentUser(userToken).user
        } catch (ex: Exception) {
            ex.printStackTrace()
            BBCUser()
        }
    }

    override suspend fun markMessageSeen(userToken: String, conversationId: Int, messageId: Int) {
        // A failed read receipt is only logged, and the response body is discarded.
        try {
            repo.markMessageSeen(userToken, conversationId, messageId)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
