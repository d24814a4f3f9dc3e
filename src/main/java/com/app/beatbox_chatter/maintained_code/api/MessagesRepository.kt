/*
 * Declares the Retrofit HTTP API for attachments, the session user, read receipts and push
 * devices, and RestClient builds its implementation. Each suspend method sends an Authorization
 * header built from the token it is given, except uploadFile, which targets an absolute URL.
 */
package com.app.beatbox_chatter.maintained_code.api

import com.app.beatbox_chatter.maintained_code.models.AttachmentUploadLinksWrapper
import com.app.beatbox_chatter.maintained_code.models.DownloadUrl
import com.app.beatbox_chatter.maintained_code.models.PushConfiguration
import com.app.beatbox_chatter.maintained_code.models.WrappedUser
import java.util.HashMap
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface MessagesRepository {
    /**
     * The Gson converter serializes the map into a JSON object, e.g. {"filename":"attachment"} as
     * MessagesServiceImpl sends it.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("/api/v1/attachments")
    suspend fun getAttachmentUploadLinks(@Header("Authorization") authToken: String, @Body fileName: HashMap<String, String>): AttachmentUploadLinksWrapper

    @Headers("Content-Type: audio/mp4")
    @PUT
    suspend fun uploadFile(@Url url: String, @Body file: RequestBody): Unit

    @GET("/api/v1/attachments/download_link")
    suspend fun getAudioMessageLink(@Header("Authorization") authToken: String, @Query("url") url: String): DownloadUrl

    @GET("/api/v1/auth/session")
    suspend fun getCurrentUser(@Header("Authorization") authToken: String): WrappedUser

    /**
     * Path values fill the placeholders, e.g. chatId 5 and messageId 9 give
     * /api/v1/conversations/5/messages/9/read.
     */
    @PUT("/api/v1/conversations/{conversation_id}/messages/{message_id}/read")
    suspend fun markMessageSeen(@Header("Authorization") authToken: String, @Path("conversation_id") chatId: Int, @Path("message_id") messageId: Int): ResponseBody

    @POST("/api/v1/devices")
    suspend fun postPushesToken(@Header("Authorization") authToken: String, @Body config: PushConfiguration): Unit

    @DELETE("api/v1/devices/{device_id}")
    suspend fun deletePushDevice(@Header("Authorization") authToken: String, @Path("device_id") deviceId: String): Unit
}
