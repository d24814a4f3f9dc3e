/*
 * Keeps one chat room's ActionCable subscription to "ConversationChannel" open and reports its
 * lifecycle to a ChatRoomInteraction. Construction runs initChat, which builds the consumer once
 * from a websocket URL carrying the bearer token. It then replaces the subscription, wires its
 * callbacks and connects if not already connected. JsonObject payloads are rebroadcast inside the
 * app's package as a "message" extra, and each handled payload type reports onChatRoomReceived.
 * Disconnects and failures call initChat again after 3 seconds on the main looper, while
 * isConnectedToChat is set by the callbacks and cleared by stopSubscription.
 */
package com.app.beatbox_chatter.chat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.hosopy.actioncable.ActionCable
import com.hosopy.actioncable.Channel
import com.hosopy.actioncable.Consumer
import com.hosopy.actioncable.Subscription

import java.math.BigInteger
import java.net.SocketTimeoutException
import java.net.URI

class BBCChatChannel(context: Context?, chatRoomId: Int, chatRoomInteraction: ChatRoomInteraction) {

    /**
     * Created only on the first initChat call and reused across reconnects; stopSubscription
     * disconnects it but keeps the reference, so a later initChat connects the same consumer
     * again.
     */
    private var chatConsumer: Consumer? = null
    private var chatChannel: Channel? = null
    private var conversationSubscription: Subscription? = null
    /**
     * Decides whether initChat calls connect; set true only in onConnected and false on disconnect
     * or stopSubscription.
     */
    private var isConnectedToChat = false
    var chatRoomId: Int? = -1
        private set
    private var receive: String = "receive"
    private var chatRoomInteraction: ChatRoomInteraction? = null
    private var context: Context? = null

    init {
        this.chatRoomInteraction = chatRoomInteraction
        this.chatRoomId = chatRoomId
        this.context = context
        initChat(chatRoomId, context)
    }

    fun stopSubscription() {
        this.chatConsumer?.disconnect()
        this.conversationSubscription?.let { chatConsumer?.subscriptions?.remove(it) }
        this.conversationSubscription = null
        isConnectedToChat = false
    }

    private fun startSubscription() {
        chatConsumer?.connect()
    }

    /**
     * When no subscription exists this only starts a reconnect through initChat, and the message
     * id is not sent; the chatRoomId parameter is used only in the logs, and the reconnect uses
     * the stored id.
     */
    fun senReadStatusMessage(messageId: String, chatRoomId: Int) {
        if (conversationSubscription == null) {
            Log.i("BeatboxerLog", "Try to reconnect to the chat chatRoomId = $chatRoomId")
            initChat(this.chatRoomId!!, context)
        } else {
            // Sends the action named by receive with a payload of {"message_id": messageId}.
            conversationSubscription?.perform(receive, mapOf("message_id" to messageId))
            Log.i("BeatboxerLog", "message_id: $messageId chatRoomId = $chatRoomId")
        }
    }

    private fun initChat(chatRoomId: Int, context: Context?) {
        val tokenHelperService = BBCPreferencesHelper(context)
        // Strips the header prefix so only the raw token goes into the query, e.g. "Bearer abc"
        // becomes "abc".
        val token = tokenHelperService.bearerToken.replace("Bearer ", "")
        val url = URI((System.getProperty("bbc.server")?.replaceFirst("http", "ws") ?: "wss://api.talk-app.example") + "/cable?token=$token")
        if (chatConsumer == null) {
            // If creation throws OutOfMemoryError, chatConsumer stays null and every later safe
            // call on it does nothing.
            try {
                chatConsumer = ActionCable.createConsumer(url)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                Log.i("BeatboxerLog", Unit.toString())
            }
        }
        // Each call replaces the subscription with a new one, and every callback below is bound to
        // that new object.
        chatChannel = Channel("ConversationChannel", mapOf("id" to chatRoomId))

        // Removes the previous subscription from the consumer before creating its replacement, so
        // repeated initChat calls do not leave older subscriptions registered for the same room.
        conversationSubscription?.let { chatConsumer?.subscriptions?.remove(it) }
        conversationSubscription = chatConsumer?.subscriptions?.create(chatChannel!!)

        conversationSubscription?.onConnected = {
            Log.i("BeatboxerLog", "BBCChatChannel subscription.onConnected chatRoomId = $chatRoomId")
            isConnectedToChat = true
            chatRoomInteraction?.onChatRoomConnected(chatRoomId)
        }
        // Rejection stops the whole consumer and notifies the listener, but unlike disconnect and
        // failure it schedules no retry.
        conversationSubscription?.onRejected = {
            Log.i(
                "BeatboxerLog", "BBCChatChannel subscription.onRejected chatRoomId = $chatRoomId"
            )
            stopSubscription()
            chatRoomInteraction?.onChatRoomRejected(chatRoomId)
        }
        // Scalar and array payloads only notify the listener; the when has no else branch, so any
        // other type triggers no callback at all.
        conversationSubscription?.onReceived = { data ->
            Log.i("BeatboxerLog", "BBCChatChannel subscription.onReceived chatRoomId = $chatRoomId")
            when (data) {
                is Int -> {
                    chatRoomInteraction?.onChatRoomReceived(chatRoomId)
                }
                is Long -> {
                    chatRoomInteraction?.onChatRoomReceived(chatRoomId)
                }
                is BigInteger -> {
                    chatRoomInteraction?.onChatRoomReceived(chatRoomId)
                }
                is String -> {
                    chatRoomInteraction?.onChatRoomReceived(chatRoomId)
                }
                is Double -> {
                    chatRoomInteraction?.onChatRoomReceived(chatRoomId)
                }
                is Boolean -> {
                    chatRoomInteraction?.onChatRoomReceived(chatRoomId)
                }
                is JsonObject -> {
                    val str = data.toJsonString()
                    Log.i(
                        "BeatboxerLog",
                        "BBCChatChannel conversationSubscription?.onReceived \n $str"
                    )

                    // Forward the received message to the app as a broadcast
                    val intent = Intent()
                    intent.action = BBCChatIntentService.actionMainIntentService
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    // Restricts the broadcast to this app's package; with a null context nothing
                    // is sent, but the listener is still notified.
                    intent.setPackage(context?.packageName)
                    intent.putExtra("message", str)
                    context?.sendBroadcast(intent)
                    chatRoomInteraction?.onChatRoomReceived(chatRoomId)
                }
                is JsonArray<*> -> {
                    chatRoomInteraction?.onChatRoomReceived(chatRoomId)
                }
            }
        }
        conversationSubscription?.onDisconnected = {
            Log.i(
                "BeatboxerLog", "BBCChatChannel subscription.onDisconnected chatRoomId = $chatRoomId"
            )
            isConnectedToChat = false
            chatRoomInteraction?.onChatRoomDisconnected(chatRoomId)
            // Reconnect a while after the connection was lost, so a lasting failure doesn't
            // reconnect in a tight loop
            Handler(Looper.getMainLooper()).postDelayed({ initChat(chatRoomId, context) }, 3000)
        }
        // Stops, notifies and schedules a retry in that order; SocketTimeoutException or
        // IllegalStateException from these steps is logged instead of escaping the callback.
        conversationSubscription?.onFailed = { error: Exception ->
            try {
                Log.i(
                    "BeatboxerLog",
                    "BBCChatChannel subscription.onFailed chatRoomId = $chatRoomId error = $error"
                )
                stopSubscription()
                chatRoomInteraction?.onChatRoomFailed(chatRoomId)
                // Uses the same 3000 ms (3 s) delay as the disconnect handler before rebuilding
                // the subscription.
                Handler(Looper.getMainLooper()).postDelayed({ initChat(chatRoomId, context) }, 3000)
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                Log.e("BeatboxerLog", "$e")
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                Log.e("BeatboxerLog", "$e")
            }
        }

        // When already connected, the new subscription is added to the open consumer without
        // calling connect again.
        if (!isConnectedToChat) {
            startSubscription()
        }
    }

    /**
     * Every callback receives the room id the channel was created with.
     */
    interface ChatRoomInteraction {
        fun onChatRoomConnected(chatRoomId: Int?)
        fun onChatRoomRejected(chatRoomId: Int?)
        fun onChatRoomReceived(chatRoomId: Int?)
        fun onChatRoomDisconnected(chatRoomId: Int?)
        fun onChatRoomFailed(chatRoomId: Int?)
    }
}
