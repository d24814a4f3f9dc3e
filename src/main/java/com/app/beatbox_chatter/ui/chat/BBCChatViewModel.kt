/*
 * Loads a conversation's messages over HTTP, stores them in Realm and publishes them newest first
 * through LiveData, then marks the newest opponent message as seen. Text, voice and photo messages
 * all go out through sendMessagesToServer, and its failures are reported on separate LiveData. A
 * photo is sent in three steps: startUploadPhotoMedia saves the chat id and file path,
 * BBCMediaUploader first asks the server for an attachment and then uploads the file to its
 * presigned URL, and the success callbacks finally send a message with the public URL. The Realm
 * instance lives from init until onCleared.
 */
package com.app.beatbox_chatter.ui.chat

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.app.beatbox_chatter.fuel.BBCAPIService
import com.app.beatbox_chatter.maintained_code.api.services.MessagesService
import com.app.beatbox_chatter.maintained_code.api.services.MessagesServiceImpl
import com.app.beatbox_chatter.maintained_code.models.Image
import com.app.beatbox_chatter.maintained_code.models.MediaMessage
import com.app.beatbox_chatter.maintained_code.models.Message
import com.app.beatbox_chatter.maintained_code.models.VoiceMessage
import com.app.beatbox_chatter.models.BBCMessage
import com.app.beatbox_chatter.utils.BBCJsonUtils
import com.app.beatbox_chatter.utils.BBCMediaUploader
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.realm.Realm
import io.realm.RealmList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class BBCChatViewModel : ViewModel(), BBCMediaUploader.MediaUploaderInteraction {

    /**
     * Opened in init and closed in onCleared; saveMessages checks isClosed before it writes.
     */
    private var realm: Realm
    /**
     * Stays -1 until startUploadPhotoMedia sets it; onUploadAttachmentToAWSRequestSuccess sends to
     * whatever value is here at that time.
     */
    private var chatId: Int = -1
    /**
     * Read by onCreateAttachmentOnTheServerRequestSuccess as the local file to upload; while it is
     * null, no upload starts.
     */
    private var mediaPhotoPath: String? = null
    /**
     * Holds messages ordered by descending id, with read flags adjusted by saveMessages.
     */
    private val _messagesResult = MutableLiveData<List<BBCMessage>>()
    val messagesResult: LiveData<List<BBCMessage>> = _messagesResult

    /**
     * Gets load failures and also the "No internet connection" text from sendMessagesToServer.
     */
    private val _messagesResultError = MutableLiveData<String>()
    val messagesResultError: LiveData<String> = _messagesResultError

    /**
     * Only failures of sendMessagesToServer that came with a real status code end up here.
     */
    private val _sendMessageResultError = MutableLiveData<String>()
    val sendMessageResultError: LiveData<String> = _sendMessageResultError

    private lateinit var mediaUploader: BBCMediaUploader


    init {
        realm = Realm.getDefaultInstance()
        mediaUploader = BBCMediaUploader(this)
    }

    /**
     * A status of -1 is treated as no response at all. Other failures become an error string, and
     * a success is handed to saveMessages together with the opponent id.
     */
    fun getMessagesFromServer(context: Context, conversationId: Int, page: Int?, perPage: Int?, opponentId: Int) {
        val prefs = BBCPreferencesHelper(context)
        BBCAPIService.messagesByConversation(prefs.bearerToken, conversationId, page, perPage)
            .responseJson { _: Request, response: Response, result: Result<FuelJson, FuelError> ->
                if (response.statusCode == -1) {
                    _messagesResultError.value = "No internet connection"
                } else {
                    when (result) {
                        is Result.Failure -> {
                            var error = ""
                            try {
                                when (response.statusCode) {
                                    // For these statuses the body should be a JSON object with an
                                    // "error" string; other failures show the whole JSON body. A
                                    // body that is not so shows the failure's own message.
                                    401, 422, 403, 404 -> error = JSONObject(response.data.toString(Charsets.UTF_8)).getString("error")
                                    else -> error =
                                        JSONObject(response.data.toString(Charsets.UTF_8)).toString()
                                }
                            } catch (e: JSONException) {
                                // The FuelError message is used if there is one; otherwise the
                                // empty string stays.
                                error = result.error.message ?: error
                            }
                            _messagesResultError.value = error
                        }
                        is Result.Success -> {
                            saveMessages(result.get().obj(), opponentId, context)
                        }
                    }
                }
            }
    }

    private fun saveMessages(message: JSONObject?, opponentId: Int, context: Context) {
        // An answer that arrives after the ViewModel was cleared finds the Realm closed.
        if (message != null && !realm.isClosed) {
            // Gson turns the "messages" value of the response into BBCMessage objects.
            val messagesJson = BBCJsonUtils.getValue(message, "messages")
            val listType = object : TypeToken<List<BBCMessage>>() {}.type
            val messagesList: List<BBCMessage> = Gson().fromJson(messagesJson, listType)

            // copyToRealmOrUpdate takes a collection, so the parsed list is copied into a
            // RealmList.
            val newMessages = RealmList<BBCMessage>()
            for (message in messagesList) {
                newMessages.add(message)
            }

            // This sorts by id with nulls first, then reverses, so the newest id comes first and
            // messages without an id come last.
            val sortedMessagesList = messagesList.sortedBy { it.id }.reversed()

            // Inserts new messages and updates rows whose primary key already exists.
            realm.executeTransaction {
                it.copyToRealmOrUpdate(newMessages)
                Log.i("BeatboxerLog", "")
            }

            // Only the newest read message not sent by the opponent keeps its read flag
            val index = sortedMessagesList.indexOfFirst { !((it.userId != null && it.userId == opponentId) || !it.readStatus) }

            // The flag is changed after the Realm write, on the parsed objects. For example, with
            // [opponent 9, mine 8 read, mine 7 read] the index is 1 and only 7 loses its flag. If
            // no message matches, the index is -1 and every flag is cleared.
            for (i in index +1 until sortedMessagesList.count()){
                sortedMessagesList[i].readStatus = false
            }

            _messagesResult.value = sortedMessagesList

            // If there is no opponent message, the method returns here and nothing is marked seen.
            val lastOpponentMessage = sortedMessagesList.firstOrNull {
                it.userId != null && it.userId == opponentId
            } ?: return


            val prefs = BBCPreferencesHelper(context)
            // The seen call is only made when the message has both a conversation id and an id.
            lastOpponentMessage.conversationId?.let { conversationId ->
                lastOpponentMessage.id?.let { messageId ->
                    markMessageSeen(prefs.bearerToken, conversationId, messageId)
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher in GlobalScope, so it is not cancelled when the ViewModel is
     * cleared. Its result is ignored.
     */
    fun markMessageSeen(userToken: String, conversationId: Int, messageId: Int) {
        val messagesService : MessagesService = MessagesServiceImpl()
        GlobalScope.launch(Dispatchers.IO) {
            messagesService.markMessageSeen(userToken, conversationId, messageId)
        }
    }

    /**
     * Errors are handled as in getMessagesFromServer, but status-based failures go to
     * _sendMessageResultError.
     */
    fun sendMessagesToServer(context: Context, conversationId: Int, message: Message) {
        val prefs = BBCPreferencesHelper(context)
        BBCAPIService.createMessageByConversation(
            prefs.bearerToken,
            conversationId,
            message
        )
            .responseJson { _: Request, response: Response, result: Result<FuelJson, FuelError> ->
                if (response.statusCode == -1) {
                    _messagesResultError.value = "No internet connection"
                } else {
                    when (result) {
                        is Result.Failure -> {
                            var error = ""
                            try {
                                when (response.statusCode) {
                                    401, 422, 403, 404 -> error = JSONObject(response.data.toString(Charsets.UTF_8)).getString("error")
                                    else -> error =
                                        JSONObject(response.data.toString(Charsets.UTF_8)).toString()
                                }
                            } catch (e: JSONException) {
                                error = result.error.message ?: error
                            }
                            _sendMessageResultError.value = error
                        }
                        is Result.Success -> {
                            // A success is only logged. The message list is not reloaded here.
                            Log.i("BeatboxerLog", "createMessageByConversation Result.Success")
                        }
                    }
                }
            }
    }

    /**
     * Here chatId is used as the conversation id of the request.
     */
    fun sendAudioMessage(url: String, chatId: Int, context: Context) {
        val message = MediaMessage(VoiceMessage(url))
        sendMessagesToServer(context, chatId, message)
    }

    /**
     * The chat id and the path are saved first because the uploader callbacks need them later. The
     * uploader always gets the file name "image.jpg".
     */
    fun startUploadPhotoMedia(userToken: String, mediaUri: Uri?, context: Context, chatId: Int) {
        setChatId(chatId)
        mediaPhotoPath = mediaUri?.path.toString()
        mediaUploader.startUploadPhotoFlow(context, userToken, "image.jpg")
    }

    /**
     * Needs the response to hold an "attachment" object with both "presigned_url" and
     * "public_url". If either is missing, the flow stops here without any message.
     */
    override fun onCreateAttachmentOnTheServerRequestSuccess(messageJSONObject: JSONObject, context: Context) {
        messageJSONObject.opt("attachment")?.let { attachment ->
            val attachmentJSONObject = attachment as JSONObject

            attachmentJSONObject.opt("presigned_url")?.let { presignedUrl ->
                attachmentJSONObject.opt("public_url")?.let { publicUrl ->
                    mediaPhotoPath?.let {
                        mediaUploader.startUploadToAWS(context, presignedUrl as String, it, publicUrl as String)
                    }
                }
            }
        }
    }

    /**
     * Server-side attachment failures are ignored here, so no error reaches the LiveData.
     */
    override fun onCreateAttachmentOnTheServerRequestError() {}

    override fun onCreateAttachmentOnTheServerConnectionError() {}

    /**
     * The uploaded file's public URL is sent as an image message to the chat id stored by
     * startUploadPhotoMedia.
     */
    override fun onUploadAttachmentToAWSRequestSuccess(publicUrl: String, context: Context) {
        val message = MediaMessage(
            Image(
                publicUrl
            )
        )
        sendMessagesToServer(context, chatId, message)
    }


    /**
     * Upload failures post nothing either, so the photo is dropped without notice.
     */
    override fun onUploadAttachmentToAWSRequestError() {}

    override fun onUploadAttachmentToAWSConnectionError() {}

    private fun setChatId(chatId: Int) {
        this.chatId = chatId
    }

    /**
     * After this, late responses skip saveMessages because the Realm reports itself closed.
     */
    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

}
