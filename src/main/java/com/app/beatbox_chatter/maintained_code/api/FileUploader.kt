/*
 * Uploads a file in two ordered steps: it asks MessagesService for upload links, sends the file to
 * the presigned URL, then returns the public URL.
 */
package com.app.beatbox_chatter.maintained_code.api

import com.app.beatbox_chatter.maintained_code.api.services.MessagesService
import java.io.File
import java.io.FileNotFoundException
import okhttp3.MediaType

class FileUploader(private val service: MessagesService) {

    @Throws(FileNotFoundException::class)
    suspend fun uploadFile(file: File, mediaType: MediaType, userToken: String): String {
        val links = service.getAttachmentUploadLinks(userToken)
        // Any exception from either step propagates, so a URL is returned only after the upload
        // call completes.
        service.uploadAttachment(file, mediaType, links.presigned_url, userToken)
        return links.public_url
    }
}
