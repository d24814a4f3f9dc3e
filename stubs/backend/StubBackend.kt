// Stand-in for the app's chat backend, which can't be had here. It keeps everything in memory and does
// the real work: users, e-mail code sign-in, bearer sessions, search by distance, conversations,
// messages, read state, uploads, the image host and live ActionCable broadcasts over /cable.
// The launcher and the tests start it on 127.0.0.1 and point the app at it with the bbc.server setting.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Every HTTP request goes through route under one shared lock, which upgrades /cable to a socket,
 * hands paths outside /api/v1 to the upload and image host, or dispatches API calls on the method
 * and a path with numeric ids masked as #. All users, sessions, conversations, messages, uploads
 * and devices live in the maps of one instance. The public hooks (codeFor, certifyTeacher,
 * deviceOwner, failNext, dropCables) read or change that same state directly.
 */
private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

class StubBackend {

    private class User(val id: Int, val email: String) {
        var name: String? = null
        var status: String? = null
        var lat: Double? = null
        var lon: Double? = null
        var avatar: Media? = null
        var teacher = false
    }

    private class Media(val id: Int, val url: String, val type: String)
    private class Pending(val userId: Int, val code: String, var used: Boolean = false)
    private class Conversation(val id: Int, val userIds: Set<Int>, val createdAt: String)
    private class Message(
        val id: Int, val conversationId: Int, val userId: Int, val text: String?, val attachment: Media?,
        val createdAt: String, var read: Boolean = false
    )
    private class Upload(val signature: String, var bytes: ByteArray? = null, var contentType: String? = null)
    private class Device(val userId: Int, val platform: String?, val pushToken: String?)

    /** One open /cable socket: its user and its subscriptions, identifier → conversation id or ANNOUNCEMENTS. */
    private class Connection(val socket: WebSocket, val userId: Int) {
        val subscriptions = LinkedHashMap<String, Int>()
    }

    /** One API request: path after /api/v1, body fields (JSON, form or multipart) and the caller. */
    private class Call(val path: List<String>, val url: HttpUrl, val body: JsonObject, val user: User?) {
        fun str(name: String): String? = body.str(name) ?: url.queryParameter(name)
        fun int(name: String): Int? = str(name)?.trim()?.toDoubleOrNull()?.toInt()
        fun double(name: String): Double? = str(name)?.trim()?.toDoubleOrNull()
    }

    /** Ends a request early with the given answer. */
    private class Halt(val response: MockResponse) : Exception()

    private val lock = Any()
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val pinger = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "stub-backend-ping").apply { isDaemon = true }
    }
    private var baseUrl = ""
    private val ids = HashMap<String, Int>()
    private val users = LinkedHashMap<Int, User>()
    private val pending = HashMap<String, Pending>()
    private val bearers = HashMap<String, Int>()
    private val conversations = LinkedHashMap<Int, Conversation>()
    private val messages = ArrayList<Message>()
    private val uploads = HashMap<String, Upload>()
    private val devices = HashMap<String, Device>()
    private val connections = ArrayList<Connection>()
    private val outages = HashMap<String, Pair<Int, String>>()

    fun start(port: Int = 0): String {
        serverLog.level = Level.WARNING
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop it so a long session doesn't grow.
                server.takeRequest(0, TimeUnit.MILLISECONDS)
                return try {
                    synchronized(lock) { route(request) }
                } catch (e: Halt) {
                    e.response
                } catch (e: Exception) {
                    e.printStackTrace()
                    json(400, obj("errors" to "Bad request: ${e.message}"))
                }
            }
        })
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
        pinger.scheduleAtFixedRate({ ping() }, 3, 3, TimeUnit.SECONDS)
        println("StubBackend: listening on $baseUrl")
        return baseUrl
    }

    fun shutdown() {
        pinger.shutdownNow()
        synchronized(lock) {
            connections.forEach { it.socket.close(1001, "server shutdown") }
            connections.clear()
        }
        server.shutdown()
    }

    fun codeFor(sessionToken: String): String? = synchronized(lock) { pending[sessionToken]?.code }

    /** Certification is an administrator's act, which has no request here. */
    fun certifyTeacher(userId: Int) = synchronized(lock) { users.getValue(userId).teacher = true }

    /** The user a device is registered to, or null; push delivery, which would show it, can't be had. */
    fun deviceOwner(deviceId: String): Int? = synchronized(lock) { devices[deviceId]?.userId }

    /**
     * The next request of this shape (method and path under /api/v1 with ids as #, e.g. "GET conversations") gets
     * this answer, as a failing proxy or gateway in front of the backend gives; by default an HTML error page.
     */
    fun failNext(shape: String, code: Int = 502, body: String = "<html><body><h1>$code Bad Gateway</h1></body></html>") =
        synchronized(lock) { outages[shape] = code to body }

    /** Closes every open /cable socket from the server's side, as a dropped connection does; clients may connect again. */
    fun dropCables() = synchronized(lock) {
        connections.forEach { it.socket.close(1001, "going away") }
        connections.clear()
    }

    // ---- HTTP ----

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl
        val segments = url.pathSegments()
        val parts = segments.filter { it.isNotEmpty() }
        if (parts == listOf("cable")) return cable(url)
        if (parts.size < 2 || parts[0] != "api" || parts[1] != "v1") return files(r, segments.joinToString("/"))
        val path = parts.drop(2)
        val body = fields(r.getHeader("Content-Type"), r.body.readByteArray())
        val call = Call(path, url, body, bearer(r.getHeader("Authorization")))
        val shape = r.method + " " + path.joinToString("/") { if (it.all(Char::isDigit)) "#" else it }
        outages.remove(shape)?.let { (code, text) -> return MockResponse().setResponseCode(code).setBody(text) }
        when (shape) {
            "POST auth/session_token" -> return sessionToken(call)
            "POST auth/session" -> return session(call)
        }
        val me = call.user ?: throw Halt(fail(call, 401, "You need to sign in before continuing"))
        val id = path.getOrNull(1)?.toIntOrNull() ?: 0
        return when {
            shape == "GET auth/session" -> ok(obj("user" to userJson(me)))
            shape == "PUT users/#" -> updateUser(call, me, id)
            shape == "POST users/#/avatar" -> avatar(call, me, id)
            shape == "GET search/users" -> search(call, me)
            shape == "POST attachments" -> attachment(call)
            shape == "GET attachments/download_link" -> downloadLink(call)
            shape == "GET conversations" -> conversationList(call, me)
            shape == "POST conversations" -> createConversation(call, me)
            shape == "GET conversations/#/messages" -> messageList(call, conversationOf(call, me, id))
            shape == "POST conversations/#/messages" -> postMessage(call, me, conversationOf(call, me, id))
            shape == "PUT conversations/#/messages/#/read" ->
                ok(obj("message" to messageJson(markRead(call, me, conversationOf(call, me, id), path[3].toInt()))))
            shape == "POST devices" -> addDevice(call, me)
            r.method == "DELETE" && path.size == 2 && path[0] == "devices" -> removeDevice(call, me, path[1])
            else -> fail(call, 404, "Not found")
        }
    }

    private fun sessionToken(call: Call): MockResponse {
        val email = call.str("email")?.trim()?.lowercase()
        if (email == null || !EMAIL.matches(email)) return fail(call, 422, "Email is invalid")
        val user = users.values.firstOrNull { it.email == email } ?: User(next("user"), email).also { users[it.id] = it }
        val token = token()
        val code = random.nextInt(10000).toString().padStart(4, '0')
        pending[token] = Pending(user.id, code)
        println("StubBackend: sign-in code for $email is $code")
        return ok(obj("session" to obj("session_token" to token)))
    }

    private fun session(call: Call): MockResponse {
        val entry = pending[call.str("session_token") ?: ""]
        if (entry == null || entry.used || entry.code != call.str("auth_code")?.trim()) {
            return json(422, obj("errors" to obj("session_token" to array(listOf(JsonPrimitive("is invalid"))))))
        }
        entry.used = true
        val bearer = token()
        bearers[bearer] = entry.userId
        return ok(obj("user" to userJson(users.getValue(entry.userId)))).setHeader("Authorization", "Bearer $bearer")
    }

    private fun updateUser(call: Call, me: User, id: Int): MockResponse {
        val user = users[id] ?: return fail(call, 404, "User not found")
        if (user !== me) return fail(call, 403, "You can't change another user")
        if (call.body.has("name")) {
            val name = call.str("name")?.trim()
            if (name.isNullOrEmpty()) return nameError("can't be blank")
            if (users.values.any { it !== me && it.name.equals(name, ignoreCase = true) }) {
                return nameError("has already been taken")
            }
            me.name = name
        }
        if (call.body.has("status")) me.status = call.str("status")
        val lat = call.double("lat")
        val lon = call.double("lon")
        if (lat != null && lon != null) {
            me.lat = lat
            me.lon = lon
        }
        return ok(obj("user" to userJson(me)))
    }

    private fun nameError(text: String) = json(422, obj("errors" to obj("name" to array(listOf(JsonPrimitive(text))))))

    private fun avatar(call: Call, me: User, id: Int): MockResponse {
        val user = users[id] ?: return fail(call, 404, "User not found")
        if (user !== me) return fail(call, 403, "You can't change another user")
        val url = call.str("media_url")?.trim()
        if (url.isNullOrEmpty()) return fail(call, 422, "media_url can't be blank")
        me.avatar = Media(next("media"), url, "image")
        return json(201, obj("avatar" to mediaJson(me.avatar)))
    }

    private fun search(call: Call, me: User): MockResponse {
        val name = call.str("name")?.trim()?.takeIf { it.isNotEmpty() }
        val found = users.values
            .filter { it !== me && it.lat != null && it.lon != null }
            .filter { name == null || it.name?.contains(name, ignoreCase = true) == true }
            .map { it to distanceKm(me, it) }
            .sortedWith(compareBy<Pair<User, Double?>> { it.second ?: Double.MAX_VALUE }.thenBy { it.first.id })
        val page = found.page(call).map { (user, km) -> userJson(user).apply { add("distance", value(km)) } }
        return ok(obj("users" to array(page)))
    }

    private fun distanceKm(a: User, b: User): Double? {
        val lat1 = Math.toRadians(a.lat ?: return null)
        val lat2 = Math.toRadians(b.lat ?: return null)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians((b.lon ?: return null) - (a.lon ?: return null))
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    // ---- uploads and the image host ----

    private fun attachment(call: Call): MockResponse {
        val filename = call.str("filename")?.trim()?.replace(Regex("[^A-Za-z0-9._-]"), "_")
        if (filename.isNullOrEmpty()) return fail(call, 422, "filename can't be blank")
        val path = "uploads/${token().take(16)}/$filename"
        val upload = Upload(token())
        uploads[path] = upload
        val links = obj("presigned_url" to "$baseUrl/$path?signature=${upload.signature}", "public_url" to "$baseUrl/$path")
        return json(201, obj("attachment" to links))
    }

    private fun downloadLink(call: Call): MockResponse {
        val url = call.str("url") ?: return fail(call, 422, "url can't be blank")
        val path = HttpUrl.parse(url)?.encodedPath()?.trimStart('/')
        if (uploads[path]?.bytes == null) return fail(call, 404, "Attachment not found")
        return ok(obj("download_url" to url))
    }

    /** Everything outside /api/v1: presigned PUTs, public GETs of uploads, and the image host. */
    private fun files(r: RecordedRequest, path: String): MockResponse {
        val upload = uploads[path]
        if (upload != null && r.method == "PUT") {
            if (r.requestUrl.queryParameter("signature") != upload.signature) {
                return json(403, obj("errors" to "Signature does not match"))
            }
            val type = r.getHeader("Content-Type")
            var bytes = r.body.readByteArray()
            if (type != null && type.startsWith("multipart/", ignoreCase = true)) {
                val parts = multipart(type, bytes)
                (parts.firstOrNull { it.second } ?: parts.firstOrNull())?.let { bytes = it.third }
            }
            upload.bytes = bytes
            upload.contentType = type?.takeUnless { it.startsWith("multipart/") || it.startsWith("application/octet-stream") }
                ?: guessType(path)
            return ok(JsonObject())
        }
        if (r.method != "GET") return json(404, obj("errors" to "Not found"))
        val stored = upload ?: imageKey(path)?.let { uploads[it] }
        val bytes = stored?.bytes ?: return json(404, obj("errors" to "Not found"))
        return MockResponse().setHeader("Content-Type", stored.contentType ?: guessType(path)).setBody(Buffer().write(bytes))
    }

    /** The image host's path is base64 of {"bucket","key","edits"?}; key is the upload's public path. */
    private fun imageKey(path: String): String? {
        for (decoder in listOf(Base64.getDecoder(), Base64.getUrlDecoder(), Base64.getMimeDecoder())) {
            val key = try {
                JsonParser.parseString(String(decoder.decode(path), Charsets.UTF_8)).asJsonObject.str("key")
            } catch (e: Exception) {
                null
            } ?: continue
            // Only key is used: bucket and any edits are ignored, so the stored bytes come back
            // unchanged, whereas an image handler taking this kind of request resizes or otherwise
            // transforms the image as the edits ask.
            return key.substringBefore('?').trimStart('/')
        }
        return null
    }

    private fun guessType(path: String) = when (path.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        else -> "audio/mp4"
    }

    // ---- conversations and messages ----

    private fun conversationList(call: Call, me: User): MockResponse {
        val name = call.str("name")?.trim()?.takeIf { it.isNotEmpty() }
        val list = conversations.values
            .filter { me.id in it.userIds }
            .filter { name == null || other(it, me).name?.contains(name, ignoreCase = true) == true }
            .sortedWith(compareByDescending<Conversation> { lastMessage(it)?.id ?: 0 }.thenByDescending { it.id })
        return ok(obj("conversations" to array(list.map { conversationJson(it, me) })))
    }

    private fun createConversation(call: Call, me: User): MockResponse {
        val otherId = call.int("user_id") ?: return fail(call, 422, "user_id can't be blank")
        val other = users[otherId] ?: return fail(call, 404, "User not found")
        if (other === me) return fail(call, 422, "You can't start a conversation with yourself")
        val members = setOf(me.id, other.id)
        conversations.values.firstOrNull { it.userIds == members }?.let {
            return ok(obj("conversation" to conversationJson(it, me)))
        }
        val conversation = Conversation(next("conversation"), members, now())
        conversations[conversation.id] = conversation
        return json(201, obj("conversation" to conversationJson(conversation, me)))
    }

    private fun conversationOf(call: Call, me: User, id: Int): Conversation {
        val conversation = conversations[id] ?: throw Halt(fail(call, 404, "Conversation not found"))
        if (me.id !in conversation.userIds) throw Halt(fail(call, 403, "You are not a member of this conversation"))
        return conversation
    }

    // Messages come newest first, page 1 holding the newest ones: BBCChatViewModel re-sorts each page by id
    // (newest first) for ChatKit's bottom-up list and marks the opponent's newest message seen, so the
    // wire order only decides which messages a page holds, and a chat screen wants the latest.
    private fun messageList(call: Call, conversation: Conversation): MockResponse {
        val list = messages.filter { it.conversationId == conversation.id }.sortedByDescending { it.id }
        return ok(obj("messages" to array(list.page(call).map { messageJson(it) })))
    }

    private fun postMessage(call: Call, me: User, conversation: Conversation): MockResponse {
        val text = call.str("text")?.takeIf { it.isNotBlank() }
        val attachment = call.body.get("attachment")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
            val url = it.str("media_url")?.trim()
            val type = it.str("file_type")
            if (url.isNullOrEmpty() || type !in setOf("image", "voice")) throw Halt(fail(call, 422, "Attachment is invalid"))
            Media(next("media"), url, type!!)
        }
        if (text == null && attachment == null) return fail(call, 422, "Text can't be blank")
        val message = Message(next("message"), conversation.id, me.id, text, attachment, now())
        messages += message
        val data = messageJson(message)
        val payload = obj("type" to "new_message", "data" to data)
        val recipient = other(conversation, me).id
        broadcast(payload) { _, target -> target == conversation.id }
        broadcast(payload) { c, target -> target == ANNOUNCEMENTS && c.userId == recipient }
        return json(201, obj("message" to data))
    }

    /**
     * Marks the message and its sender's earlier ones in the conversation read, when the reader isn't the sender,
     * and tells the sender's connections: the app reads updated_message as "the opponent read your messages".
     */
    private fun markRead(call: Call?, me: User, conversation: Conversation, messageId: Int): Message {
        val message = messages.firstOrNull { it.id == messageId && it.conversationId == conversation.id }
            ?: throw Halt(if (call != null) fail(call, 404, "Message not found") else MockResponse())
        if (message.userId == me.id) return message
        val unread = messages.filter {
            it.conversationId == conversation.id && it.userId == message.userId && it.id <= message.id && !it.read
        }
        unread.forEach { it.read = true }
        if (unread.isNotEmpty()) {
            val payload = obj("type" to "updated_message", "data" to messageJson(message))
            broadcast(payload) { c, target -> target == conversation.id && c.userId == message.userId }
        }
        return message
    }

    private fun other(conversation: Conversation, me: User): User =
        users.getValue(conversation.userIds.firstOrNull { it != me.id } ?: me.id)

    private fun lastMessage(conversation: Conversation) = messages.lastOrNull { it.conversationId == conversation.id }

    // ---- devices ----

    private fun addDevice(call: Call, me: User): MockResponse {
        val id = call.str("device_id")?.trim()
        if (id.isNullOrEmpty()) return fail(call, 422, "device_id can't be blank")
        val device = Device(me.id, call.str("platform"), call.str("push_token"))
        devices[id] = device
        return json(201, obj("device" to obj("device_id" to id, "platform" to device.platform, "push_token" to device.pushToken)))
    }

    private fun removeDevice(call: Call, me: User, id: String): MockResponse {
        if (devices[id]?.userId != me.id) return fail(call, 404, "Device not found")
        devices.remove(id)
        return ok(JsonObject())
    }

    // ---- live: the ActionCable protocol over /cable ----

    private fun cable(url: HttpUrl): MockResponse {
        val userId = bearers[url.queryParameter("token")?.removePrefix("Bearer ")]
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var connection: Connection? = null

            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (userId == null) {
                    webSocket.send("""{"type":"disconnect","reason":"unauthorized","reconnect":false}""")
                    webSocket.close(1000, "unauthorized")
                    return
                }
                connection = Connection(webSocket, userId).also { synchronized(lock) { connections += it } }
                webSocket.send("""{"type":"welcome"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                connection?.let { synchronized(lock) { command(it, text) } }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                drop()
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()

            private fun drop() {
                connection?.let { synchronized(lock) { connections -= it } }
            }
        })
    }

    private fun command(connection: Connection, text: String) {
        val command = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            return
        }
        val identifier = command.str("identifier") ?: return
        when (command.str("command")) {
            "subscribe" -> subscribe(connection, identifier)
            "unsubscribe" -> connection.subscriptions.remove(identifier)
            "message" -> {
                val target = connection.subscriptions[identifier] ?: return
                val data = try {
                    JsonParser.parseString(command.str("data") ?: "{}").asJsonObject
                } catch (e: Exception) {
                    return
                }
                val messageId = data.str("message_id")?.trim()?.toIntOrNull()
                if (data.str("action") == "receive" && target != ANNOUNCEMENTS && messageId != null) {
                    try {
                        markRead(null, users.getValue(connection.userId), conversations.getValue(target), messageId)
                    } catch (e: Halt) {
                    }
                }
            }
        }
    }

    private fun subscribe(connection: Connection, identifier: String) {
        val params = try {
            JsonParser.parseString(identifier).asJsonObject
        } catch (e: Exception) {
            JsonObject()
        }
        val target = when (params.str("channel")) {
            "AnnouncementChannel" -> ANNOUNCEMENTS
            "ConversationChannel" -> params.str("id")?.trim()?.toDoubleOrNull()?.toInt()
                ?.takeIf { conversations[it]?.userIds?.contains(connection.userId) == true }
            else -> null
        }
        val type = if (target == null) "reject_subscription" else "confirm_subscription"
        if (target != null) connection.subscriptions[identifier] = target
        connection.socket.send(obj("identifier" to identifier, "type" to type).toString())
    }

    /** Sends the payload under every subscription the filter takes (connection, conversation id or ANNOUNCEMENTS). */
    private fun broadcast(payload: JsonObject, filter: (Connection, Int) -> Boolean) {
        for (connection in connections) {
            for ((identifier, target) in connection.subscriptions) {
                if (filter(connection, target)) {
                    connection.socket.send(obj("identifier" to identifier, "message" to payload).toString())
                }
            }
        }
    }

    private fun ping() = synchronized(lock) {
        val ping = obj("type" to "ping", "message" to System.currentTimeMillis() / 1000).toString()
        connections.forEach { it.socket.send(ping) }
    }

    // ---- JSON ----

    private fun userJson(u: User) = obj(
        "id" to u.id, "email" to u.email, "name" to u.name, "status" to u.status, "lat" to u.lat, "lon" to u.lon,
        "certified_teacher" to u.teacher, "avatar" to mediaJson(u.avatar)
    )

    private fun mediaJson(m: Media?) = m?.let { obj("id" to it.id, "media_url" to it.url, "file_type" to it.type) }

    private fun messageJson(m: Message): JsonObject {
        val u = users.getValue(m.userId)
        val author = obj(
            "id" to u.id, "name" to u.name, "email" to u.email, "status" to u.status, "avatar_url" to u.avatar?.url,
            "certified_teacher" to u.teacher
        )
        return obj(
            "id" to m.id, "conversation_id" to m.conversationId, "text" to m.text, "created_at" to m.createdAt,
            "read_status" to m.read, "user_id" to m.userId, "user" to author, "attachment" to mediaJson(m.attachment)
        )
    }

    private fun conversationJson(c: Conversation, me: User) = obj(
        "id" to c.id, "created_at" to c.createdAt,
        "unread_count" to messages.count { it.conversationId == c.id && it.userId != me.id && !it.read },
        "users" to array(listOf(userJson(other(c, me)))),
        "last_message" to lastMessage(c)?.let { messageJson(it) }
    )

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { for ((k, v) in pairs) add(k, value(v)) }

    private fun value(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    /** Request fields from a JSON, form-urlencoded or multipart body, as a JSON object. */
    private fun fields(type: String?, body: ByteArray): JsonObject {
        val out = JsonObject()
        val text = String(body, Charsets.UTF_8).trim()
        when {
            type != null && type.startsWith("multipart/", ignoreCase = true) ->
                multipart(type, body).forEach { (name, _, bytes) -> out.addProperty(name, String(bytes, Charsets.UTF_8)) }
            text.startsWith("{") -> return JsonParser.parseString(text).asJsonObject
            text.isNotEmpty() -> text.split('&').filter { '=' in it }.forEach {
                val (name, value) = it.split('=', limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
                out.addProperty(name, value)
            }
        }
        return out
    }

    /** The parts of a multipart body as (name, has a filename, content). */
    private fun multipart(type: String, body: ByteArray): List<Triple<String, Boolean, ByteArray>> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: return emptyList()
        val text = String(body, Charsets.ISO_8859_1)
        if (!text.startsWith("--$boundary")) return emptyList()
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }
                ?: return@mapNotNull null
            val name = Regex("[; ]name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Triple(name, "filename=" in disposition, content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun <T> List<T>.page(call: Call): List<T> {
        val perPage = (call.int("per_page") ?: 25).coerceAtLeast(1)
        val page = (call.int("page") ?: 1).coerceAtLeast(1)
        return drop(((page - 1).toLong() * perPage).coerceAtMost(size.toLong()).toInt()).take(perPage)
    }

    private fun bearer(header: String?): User? =
        header?.removePrefix("Bearer ")?.trim()?.let { bearers[it] }?.let { users[it] }

    private fun json(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun ok(body: JsonElement) = json(200, body)

    /**
     * Conversations, messages and avatars answer {"error"}, the rest {"errors"}, as their callers read;
     * the conversation list and create answer both, since the chats list reads "error" and the nearby
     * screen's create reads "errors".
     */
    private fun fail(call: Call, status: Int, text: String): MockResponse {
        val p = call.path
        val keys = when {
            p.firstOrNull() == "conversations" && p.size == 1 -> listOf("error", "errors")
            p.firstOrNull() == "conversations" || p.getOrNull(2) == "avatar" -> listOf("error")
            else -> listOf("errors")
        }
        return json(status, JsonObject().apply { keys.forEach { addProperty(it, text) } })
    }

    private fun next(kind: String): Int = ids.merge(kind, 1, Int::plus)!!

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    private fun now(): String = DATE.format(LocalDateTime.now(ZoneOffset.UTC))

    private companion object {
        const val ANNOUNCEMENTS = 0
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        // Held here so the level set in start() isn't lost when the logger is collected.
        val serverLog: Logger = Logger.getLogger(MockWebServer::class.java.name)
    }
}
