/*
 * Android started Service that turns intents into chat connections held by the BBCChatService
 * singleton. The static helpers build an intent whose "action" extra is an ACTIONS name, with an
 * optional chatRoomId and a BBCChatConnectionResultReceiver. onStartCommand hands the intent to
 * onHandleIntent, which adds the matching channel and then sends RESULT_CODE_CREATED to the
 * receiver. onDestroy asks the manager to disconnect the chat rooms, and binding returns a
 * ChatBinder that exposes this service instance.
 */
package com.app.beatbox_chatter.chat

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.ResultReceiver
import android.util.Log

import com.app.beatbox_chatter.interfaces.BBCChatConnectionResultReceiver

class BBCChatIntentService : Service() {

    /**
     * Taken from the singleton in onCreate; the channel map lives in BBCChatService's companion,
     * so entries persist across instances of this service.
     */
    private var chatManager: BBCChatService? = null
    private var chatServiceBinder: ChatBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.i("BeatboxerLog", "FFChatIntentService onCreate")
        chatManager = BBCChatService.getInstance(applicationContext)
    }

    /**
     * Handles the intent synchronously on the main thread, then returns whatever the base Service
     * returns.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onHandleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun onHandleIntent(workIntent: Intent?) {
        Log.i("BeatboxerLog", "BBCChatIntentService onHandleIntent")
        workIntent?.also {
            // Actions are matched by enum name, not by the string passed to the ACTIONS
            // constructor.
            val action = it.getStringExtra("action")
            if (action == BBCChatIntentService.ACTIONS.CONNECT_CHAT.name) {
                // A missing chatRoomId yields -1, which is also the key used for the announcement
                // channel.
                val chatRoomId = it.getIntExtra("chatRoomId", -1)
                chatManager?.addChatChannelToMap(chatRoomId)
            } else if (action == BBCChatIntentService.ACTIONS.CONNECT_ANNOUNCEMENT_CHANNEL.name) {
                chatManager?.addAnnouncementChatChannelToMap()
            }
        }

        // Runs after any action, including an unknown or absent one, so the CREATED code only
        // means the request was handled, not that a connection exists.
        val receiver = workIntent?.getParcelableExtra<ResultReceiver>(PARAM.RESULT_RECEIVER.name)
        val code = BBCChatConnectionResultReceiver.FFReceiverResult.RESULT_CODE_CREATED.getResultType()
        receiver?.send(code, Bundle())
    }

    /**
     * Creates one binder lazily and returns it for every bind.
     */
    override fun onBind(intent: Intent?): IBinder {
        if (this.chatServiceBinder == null) {
            this.chatServiceBinder = ChatBinder()
        }

        return this.chatServiceBinder as IBinder
    }

    override fun onDestroy() {
        Log.i("BeatboxerLog", "BBCChatIntentService onDestroy()")
        // disconnectAllChats stops every chat room's channel and leaves the announcement channel.
        try {
            // A ClassCastException is printed and swallowed so that super.onDestroy still runs.
            chatManager?.disconnectAllChats()
        } catch (ex: ClassCastException) {
            ex.printStackTrace()
        }

        super.onDestroy()
    }

    companion object {

        /**
         * Broadcast action used by BBCChatChannel when it forwards room messages.
         */
        const val actionMainIntentService = "com.app.beatbox_chatter.chat.RESPONSE"
        const val actionAnnouncementMainIntentService = "com.app.beatbox_chatter.chat.ANNOUNCEMENT_RESPONSE"

        @JvmStatic
        fun startAnnouncementServiceForChat(context: Context) {
            // The handler on the main looper makes the result arrive on the main thread.
            val resultReceiver = BBCChatConnectionResultReceiver(Handler(context.mainLooper))

            val intent = Intent(context, BBCChatIntentService::class.java).apply {
                putExtra("action", BBCChatIntentService.ACTIONS.CONNECT_ANNOUNCEMENT_CHANNEL.name)
                // An enum's toString returns its name here, which matches the
                // PARAM.RESULT_RECEIVER.name lookup in onHandleIntent.
                putExtra(BBCChatIntentService.PARAM.RESULT_RECEIVER.toString(), resultReceiver)
            }

            context.startService(intent)
        }

        @JvmStatic
        fun startServiceForChat(context: Context, chatRoomId: Int) {
            val resultReceiver = BBCChatConnectionResultReceiver(Handler(context.mainLooper))

            val intent = Intent(context, BBCChatIntentService::class.java).apply {
                putExtra("chatRoomId", chatRoomId)
                putExtra("action", BBCChatIntentService.ACTIONS.CONNECT_CHAT.name)
                putExtra(BBCChatIntentService.PARAM.RESULT_RECEIVER.toString(),  resultReceiver)
            }

            context.startService(intent)
        }
    }

    private enum class PARAM {
        RESULT_RECEIVER
    }

    /**
     * The constructor string is not stored as a property; only the constant names are used in
     * intents.
     */
    enum class ACTIONS(action: String) {
        CONNECT_CHAT("connect_to_chatroom"),
        CONNECT_ANNOUNCEMENT_CHANNEL("connect_to_announcement_channel")
    }

    inner class ChatBinder : Binder() {
        internal val service: BBCChatIntentService
            get() = this@BBCChatIntentService
    }
}
