// Stand-in for the ActionCable client library (com.hosopy.actioncable): no registry serves it (see ActionCable.kt).
package com.hosopy.actioncable

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * One WebSocket to the cable at [uri]. Subscriptions made before the server's welcome are sent on it.
 * A socket opened again soon after a drop waits [RETRY_DELAY_MS], so callers that reconnect from their
 * callbacks don't spin while the server is away.
 */
class Consumer internal constructor(private val uri: URI, private val options: Options) {

    class Options {
        class Connection { var reconnection = false }
        val connection = Connection()
    }

    val subscriptions = Subscriptions(this)

    private var socket: WebSocket? = null
    /** Bumped by every open, drop and disconnect; events of an older socket are ignored. */
    private var generation = 0
    private var active = false
    private var wanted = false
    private var welcomed = false
    private var lastDropAt = 0L
    private val sent = HashSet<Any>()
    private val confirmed = HashSet<Any>()

    @Synchronized
    fun connect() {
        wanted = true
        if (active) return
        active = true
        val gen = ++generation
        val wait = lastDropAt + RETRY_DELAY_MS - System.currentTimeMillis()
        if (wait > 0) scheduler.schedule(Runnable { open(gen) }, wait, TimeUnit.MILLISECONDS) else open(gen)
    }

    /** Closes the socket; the subscriptions stay and are sent again on the next connect. No callback runs. */
    @Synchronized
    fun disconnect() {
        wanted = false
        generation++
        socket?.close(1000, null)
        reset()
    }

    @Synchronized
    private fun open(gen: Int) {
        if (gen != generation) return
        val request = Request.Builder().url(uri.toString()).build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = received(gen, text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                dropped(gen, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(gen, null)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                dropped(gen, t as? Exception ?: Exception(t))
        })
    }

    private fun reset() {
        socket = null
        active = false
        welcomed = false
        sent.clear()
        confirmed.clear()
    }

    internal fun subscribe(subscription: Subscription) {
        val alreadyConfirmed = synchronized(this) {
            if (welcomed && sent.add(subscription.key)) socket?.send(command("subscribe", subscription.identifier))
            subscription.key in confirmed
        }
        if (alreadyConfirmed) fire { subscription.onConnected?.invoke() }
    }

    @Synchronized
    internal fun unsubscribe(subscription: Subscription) {
        subscription.pending.clear()
        // Another subscription to the same channel keeps the server-side one.
        if (subscriptions.list.any { it.key == subscription.key } || !sent.remove(subscription.key)) return
        confirmed.remove(subscription.key)
        socket?.send(command("unsubscribe", subscription.identifier))
    }

    @Synchronized
    internal fun perform(subscription: Subscription, text: String) {
        if (subscription.key in confirmed) socket?.send(text) else subscription.pending.add(text)
    }

    private fun received(gen: Int, text: String) {
        val json = try { parseJson(text) as? JsonObject } catch (e: RuntimeException) { null } ?: return
        val type = json["type"]
        val key = json.string("identifier")?.let { identifierKey(it) }
        val targets = synchronized(this) {
            if (gen != generation) return
            when (type) {
                "welcome" -> {
                    welcomed = true
                    for (s in subscriptions.list) if (sent.add(s.key)) socket?.send(command("subscribe", s.identifier))
                }
                "confirm_subscription" -> confirmed.add(key ?: return)
                "reject_subscription" -> sent.remove(key ?: return)
                "disconnect" -> if (json["reconnect"] == false) wanted = false
            }
            val targets = subscriptions.list.filter { it.key == key }
            for (s in targets) {
                if (type == "confirm_subscription") s.pending.forEach { socket?.send(it) }
                if (type == "confirm_subscription" || type == "reject_subscription") s.pending.clear()
            }
            targets
        }
        when {
            type == "confirm_subscription" -> targets.forEach { fire { it.onConnected?.invoke() } }
            type == "reject_subscription" -> targets.forEach { fire { it.onRejected?.invoke() } }
            type == null && json.containsKey("message") -> targets.forEach { fire { it.onReceived?.invoke(json["message"]) } }
        }
    }

    private fun dropped(gen: Int, error: Exception?) {
        val targets = synchronized(this) {
            if (gen != generation) return
            generation++
            reset()
            lastDropAt = System.currentTimeMillis()
            subscriptions.list.toList()
        }
        for (s in targets) fire { if (error != null) s.onFailed?.invoke(error) else s.onDisconnected?.invoke() }
        synchronized(this) { if (options.connection.reconnection && wanted && !active) connect() }
    }

    /** A callback that throws must not take the socket down with it. */
    private inline fun fire(callback: () -> Unit) {
        try { callback() } catch (e: Exception) { e.printStackTrace() }
    }

    private companion object {
        /**
         * Every retry waits this same fixed second after a drop, and retries go on for as long as
         * reconnection is on and a connection is wanted. The real library takes its delays and its
         * limit on attempts from the connection options.
         */
        const val RETRY_DELAY_MS = 1000L
        val client: OkHttpClient = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ActionCable retry").apply { isDaemon = true } }
    }
}

internal fun parseJson(text: String): Any? = Parser.default().parse(StringBuilder(text))
