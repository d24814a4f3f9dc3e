/*
 * Keeps a live ActionCable subscription to the server's AnnouncementChannel and reports its
 * lifecycle to an AnnouncementInteraction listener. Building the object connects at once: a token
 * is read from preferences, a consumer is created, the channel is subscribed, callbacks are
 * attached and the consumer connects. A JsonObject message is broadcast inside the app as an
 * intent carrying its JSON text, while every other listed type only notifies the listener. A
 * failure tears down and rebuilds after a pause, but a rejection only stops.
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
import java.net.URI

class BBCAnnouncementChannel(private var context: Context?,
                             announcementInteraction: AnnouncementInteraction) {

    private var announcementInteraction: AnnouncementInteraction? = announcementInteraction
    private var isConnectedToChat = false
    private var announcementConsumer: Consumer? = null
    private var conversationSubscription: Subscription? = null
    private var announcementChannel: Channel? = null

    /**
     * Must stay below the field declarations, since Kotlin runs initializers in order and later
     * ones would reset the consumer and subscription to null.
     */
    init {
        initAnnouncement(context)
    }

    /**
     * Disconnects the consumer and drops the current subscription, but keeps the consumer itself,
     * so a later initAnnouncement reuses it.
     */
    fun stopSubscription() {
        announcementConsumer?.disconnect()
        conversationSubscription?.let {

            announcementConsumer?.subscriptions?.remove(it)
        }
        conversationSubscription = null
        // Cleared so the check at the end of initAnnouncement connects again.
        isConnectedToChat = false
    }

    private fun startSubscription() {
        announcementConsumer?.connect()
    }

    private fun initAnnouncement(context: Context?) {
        // Strips the "Bearer " prefix, so a stored "Bearer abc" is sent as abc in the query.
        val token = BBCPreferencesHelper(context).bearerToken.replace("Bearer ", "")
        // When the bbc.server property is set, its first "http" becomes "ws", so an https base
        // turns into wss and an http base into ws; otherwise a fixed wss address is used.
        val uri = URI((System.getProperty("bbc.server")?.replaceFirst("http", "ws") ?: "wss://api.messenger.example") + "/cable?token=$token")
        // Created once per object; retries after a failure reuse the same consumer.
        if(announcementConsumer == null) {
            try {
                val options = Consumer.Options()
                options.connection.reconnection = true

                announcementConsumer = ActionCable.createConsumer(uri, options)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                Log.i("BeatboxerLog", Unit.toString())
            }
        }

        announcementChannel = Channel("AnnouncementChannel")
        // A new subscription is made on each call and replaces the stored reference.
        conversationSubscription = announcementConsumer?.subscriptions?.create(announcementChannel!!)

        // Only this callback sets isConnectedToChat to true.
        conversationSubscription?.onConnected = {
            // Called when subscribed channel
            Log.i("BeatboxerLog", "BBCAnnouncementChannel subscription.onConnected chatRoomId = announcement")
            isConnectedToChat = true
            announcementInteraction?.onAnnouncementConnected()
                    }

        // onRejected callback may be called when subscription is rejected
        conversationSubscription?.onRejected = {
            // Called when subscription is rejected by the server
            Log.i("BeatboxerLog", "BBCAnnouncementChannel subscription.onRejected chatRoomId = announcement")
            stopSubscription()
            announcementInteraction?.onAnnouncementRejected()
        }

        // Each listed payload type notifies the listener; a JsonObject is also serialised and
        // broadcast, and a null or unlisted type notifies nothing.
        conversationSubscription?.onReceived = { data ->
            // Called when the server Broadcasts a message in the channel that this subscription is subscribing
            Log.i("BeatboxerLog", "BBCAnnouncementChannel subscription.onReceived chatRoomId = announcement")
        if (data is Int) {
            announcementInteraction?.onAnnouncementReceived()
        } else if (data is Long) {
            announcementInteraction?.onAnnouncementReceived()
        } else if (data is BigInteger) {
            announcementInteraction?.onAnnouncementReceived()
        } else if (data is String) {
            announcementInteraction?.onAnnouncementReceived()
        } else if (data is Double) {
            announcementInteraction?.onAnnouncementReceived()
        } else if (data is Boolean) {
            announcementInteraction?.onAnnouncementReceived()
        } else if (data is JsonObject) {
            val jsonResponse = data.toJsonString()
            val intent = Intent().apply {
                action = "com.app.beatbox_chatter.chat.ANNOUNCEMENT_RESPONSE"
                addCategory(Intent.CATEGORY_DEFAULT)
                // Keeps delivery inside this app's package; with a null context the broadcast
                // below is skipped as well.
                setPackage(context?.packageName)
                putExtra("message", jsonResponse)
            }
            intent.let { context?.sendBroadcast(it) }
            announcementInteraction?.onAnnouncementReceived()
        } else if (data is JsonArray<*>) {
            announcementInteraction?.onAnnouncementReceived()
        }
    }

        // onDisconnected callback may be called when subscription is successfully unsubscribed
        conversationSubscription?.onDisconnected = {
            // Called when the subscription has been closed
            Log.i("BeatboxerLog", "BBCAnnouncementChannel subscription.onDisconnected chatRoomId = announcement")
            isConnectedToChat = false
            announcementInteraction?.onAnnouncementDisconnected()
        }

        // Each failure tears down, notifies the listener, then rebuilds after a pause with a
        // freshly read token, so a lasting failure doesn't reconnect in a tight loop.
        conversationSubscription?.onFailed = { error: Exception ->
            // Called when the subscription encountered any error
            Log.i("BeatboxerLog", "BBCAnnouncementChannel subscription.onFailed chatRoomId = announcement  error = $error")
            stopSubscription()
            announcementInteraction?.onAnnouncementFailed()
            Handler(Looper.getMainLooper()).postDelayed({ initAnnouncement(context) }, 3000)
        }

        // Connects unless onConnected has fired since the last stop or disconnect; after a retry
        // the flag is false, because stopSubscription clears it.
        if (!isConnectedToChat) {
            startSubscription()
        }
    }

    /**
     * Callbacks carry no data; a listener that needs a message's content must read the message
     * extra of the broadcast intent.
     */
    interface AnnouncementInteraction {
        fun onAnnouncementConnected()
        fun onAnnouncementRejected()
        fun onAnnouncementReceived()
        fun onAnnouncementDisconnected()
        fun onAnnouncementFailed()
    }
}
