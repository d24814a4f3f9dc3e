// Stand-in for the ActionCable client library (com.hosopy.actioncable): no registry serves it (see ActionCable.kt).
package com.hosopy.actioncable

import com.beust.klaxon.JsonObject

/** A channel name with its parameters; the server knows a subscription by their JSON, the identifier. */
class Channel(channel: String, params: Map<String, Any?> = emptyMap()) {
    internal val identifier: String =
        JsonObject(linkedMapOf<String, Any?>("channel" to channel).apply { putAll(params) }).toJsonString()
}
