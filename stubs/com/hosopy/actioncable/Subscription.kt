// Stand-in for the ActionCable client library (com.hosopy.actioncable): no registry serves it (see ActionCable.kt).
package com.hosopy.actioncable

import com.beust.klaxon.JsonObject
import java.util.concurrent.CopyOnWriteArrayList

/** One subscription to a channel. The callbacks run on OkHttp's WebSocket thread. */
class Subscription internal constructor(private val consumer: Consumer, internal val identifier: String) {
    internal val key: Any = identifierKey(identifier)
    /** Actions performed before the server confirmed the subscription, sent once it does. */
    internal val pending = mutableListOf<String>()

    var onConnected: (() -> Unit)? = null
    var onRejected: (() -> Unit)? = null
    /** Gets the broadcast "message": a Klaxon JsonObject or JsonArray, a String, a number or a Boolean. */
    var onReceived: ((Any?) -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onFailed: ((Exception) -> Unit)? = null

    /** Calls the channel's server-side method [action] with [params]. */
    fun perform(action: String, params: Map<String, Any?> = emptyMap()) {
        val data = JsonObject(linkedMapOf<String, Any?>("action" to action).apply { putAll(params) }).toJsonString()
        consumer.perform(this, command("message", identifier, data))
    }
}

/** The subscriptions of one consumer. */
class Subscriptions internal constructor(private val consumer: Consumer) {
    internal val list = CopyOnWriteArrayList<Subscription>()

    fun create(channel: Channel): Subscription =
        Subscription(consumer, channel.identifier).also { list.add(it); consumer.subscribe(it) }

    fun remove(subscription: Subscription) {
        if (list.remove(subscription)) consumer.unsubscribe(subscription)
    }
}

internal fun command(command: String, identifier: String, data: String? = null): String =
    JsonObject(linkedMapOf<String, Any?>("command" to command, "identifier" to identifier)
        .apply { if (data != null) put("data", data) }).toJsonString()

/** Identifiers are compared as JSON, so the server may echo them with other spacing or key order. */
internal fun identifierKey(identifier: String): Any =
    try { parseJson(identifier) ?: identifier } catch (e: RuntimeException) { identifier }
