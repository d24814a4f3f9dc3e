/*
 * Builds one Fuel Request per messaging API endpoint without sending it; the caller runs it. Most
 * builders first set basePath and the timeout on the shared FuelManager instance, so relative
 * paths resolve to host plus /api/v1. Those settings then hold for every later Fuel call in the
 * process. The two message builders instead build an absolute URL from the host's scheme and
 * authority, and uploadAttachment uses the given URL as is. Authenticated calls send the caller's
 * token string unchanged as the Authorization header.
 */
package com.app.beatbox_chatter.fuel

import android.net.Uri
import com.app.beatbox_chatter.maintained_code.models.Message
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Request
import com.google.gson.Gson
import java.io.File
import org.json.JSONObject

interface BBCAPIService {

    companion object {
        /**
         * A getter, so the bbc.server system property is read again on every use and a change
         * takes effect on the next request.
         */
        private val host get() = System.getProperty("bbc.server") ?: "https://api.messaging-service.example"

        fun sessionToken(userEmail: String): Request {
            FuelManager.instance.basePath = "$host/api/v1"
            // 600000 ms is ten minutes.
            FuelManager.instance.timeoutInMillisecond = 600000
            val jsonBody: JSONObject = JSONObject()
            jsonBody.put("email", userEmail)
            return Fuel.post("/auth/session_token")
                .header("Content-Type" to "application/json")
                .header("accept" to "application/json")
                .body(jsonBody.toString())
        }

        /**
         * Posts the auth code and session token together as one JSON object to /auth/session.
         */
        fun session(authCode: String, sessionToken: String): Request {
            FuelManager.instance.basePath = "$host/api/v1"
            FuelManager.instance.timeoutInMillisecond = 600000
            val jsonBody: JSONObject = JSONObject()
            jsonBody.put("auth_code", authCode)
            jsonBody.put("session_token", sessionToken)
            return Fuel.post("/auth/session")
                .header("Content-Type" to "application/json")
                .header("accept" to "application/json")
                .body(jsonBody.toString())
        }

        fun nearbyUsers(name: String?, authorization: String, pageNumber: Int?): Request {
            FuelManager.instance.basePath = "$host/api/v1"
            FuelManager.instance.timeoutInMillisecond = 600000

            // Page size is fixed at 100 results per request. A null page is left out.
            var searchPath = "/search/users?per_page=100" + if (pageNumber != null) "&page=$pageNumber" else ""
            // A null or empty name adds no filter; otherwise it is percent-encoded, so name "ab
            // cd" with page 2 gives /search/users?per_page=100&page=2&name=ab%20cd.
            if (name != null && name != "") {
                searchPath += "&name=" + Uri.encode(name)
            }
            return Fuel.get(searchPath)
                .header("Content-Type" to "application/json")
                .header("accept" to "application/json")
                .header("Authorization" to authorization)
        }

        /**
         * Sends a PUT to /users/{userId} whose JSON always has name and has status only when it is
         * not null. It has lat and lon only as a pair, so one null coordinate drops both.
         */
        fun updateUser(
            userId: Int,
            userStatus: String?,
            userName: String,
            userLat: Double?,
            userLon: Double?,
            authorization: String
        ): Request {
            FuelManager.instance.basePath = "$host/api/v1"
            FuelManager.instance.timeoutInMillisecond = 600000
            val jsonBody: JSONObject = JSONObject()
            if (userStatus != null) {
                jsonBody.put("status", userStatus)
            }
            jsonBody.put("name", userName)
            if (userLat != null && userLon != null) {
                jsonBody.put("lat", userLat)
                jsonBody.put("lon", userLon)
            }
            return Fuel.put("/users/" + userId)
                .header("Content-Type" to "application/json")
                .header("accept" to "application/json")
                .header("Authorization" to authorization)
                .body(jsonBody.toString())
        }

        /**
         * The file type goes out as the filename parameter, not as JSON, and the token is the only
         * header.
         */
        fun createAttachments(innerToken: String, fileType: String): Request {
            FuelManager.instance.basePath = "$host/api/v1"
            FuelManager.instance.timeoutInMillisecond = 600000

            return Fuel.post("/attachments", parameters = listOf("filename" to fileType))
                .header("Authorization" to innerToken)
        }

        /**
         * Uses the presigned URL as given, with no base path or timeout set here, and sends the
         * file at filePath as the PUT body; the request is also printed to standard output.
         */
        fun uploadAttachment(presignedUrl: String, filePath: String): Request {
            val request = Fuel.upload(presignedUrl, Method.PUT, listOf())
                .body(File(filePath))
            System.out.println(request)
            return request
        }

        /**
         * Sends media_url as a parameter to users/{userId}/avatar, a path without a leading slash.
         */
        fun createUserAvatar(innerToken: String, userId: Int, mediaUrl: String): Request {
            FuelManager.instance.basePath = "$host/api/v1"
            FuelManager.instance.timeoutInMillisecond = 600000
            return Fuel.post(
                "users/" + userId + "/avatar",
                parameters = listOf("media_url" to mediaUrl)
            )
                .header("Authorization" to innerToken)
        }

        fun conversations(innerToken: String, name: String?): Request {
            FuelManager.instance.basePath = "$host/api/v1"
            FuelManager.instance.timeoutInMillisecond = 600000

            // A non-null name, even an empty one, is percent-encoded into a name query; a null
            // name requests the plain conversations path.
            return Fuel.get(if (name!=null) "conversations?name=" + Uri.encode(name) else "conversations", parameters = listOf())
                .header("Authorization" to innerToken)
                .header("Content-Type" to "application/json")
                .header("accept" to "application/json")
        }

        /**
         * Posts the opponent's id as user_id in a JSON body to conversations.
         */
        fun createConversation(innerToken: String, opponentId: Int): Request {
            FuelManager.instance.basePath = "$host/api/v1"
            FuelManager.instance.timeoutInMillisecond = 600000

            val jsonBody = JSONObject()
            jsonBody.put("user_id", opponentId)

            return Fuel.post("conversations", parameters = listOf())
                .header("Content-Type" to "application/json")
                .header("accept" to "application/json")
                .header("Authorization" to innerToken)
                .body(jsonBody.toString())
        }

        fun messagesByConversation(innerToken: String, conversationId: Int?, page: Int?, perPage: Int?): Request {
            FuelManager.instance.timeoutInMillisecond = 600000
            // Only the host's scheme and authority are kept, so basePath is not used; conversation
            // 7 with page 2 and perPage 20 gives
            // /api/v1/conversations/7/messages?page=2&per_page=20.
            val builder: Uri.Builder = Uri.Builder()
            builder
                    .scheme(Uri.parse(host).scheme)
                    .encodedAuthority(Uri.parse(host).encodedAuthority)
                    .appendPath("api")
                    .appendPath("v1")
                    .appendPath("conversations")
                    .appendPath(conversationId.toString())
                    .appendPath("messages")

            // Each null paging value is left out of the query.
            if (page!=null)

                builder.appendQueryParameter("page", page.toString())

            if (perPage!=null)

                builder.appendQueryParameter("per_page", perPage.toString())

            val urlContent = builder.build().toString()
            return Fuel.get(urlContent, parameters = listOf())
                .header("Content-Type" to "application/json")
                .header("accept" to "application/json")
                .header("Authorization" to innerToken)
        }

        fun createMessageByConversation(innerToken: String, conversationId: Int?, message: Message): Request {
            FuelManager.instance.timeoutInMillisecond = 600000
            val builder: Uri.Builder = Uri.Builder()
            builder
                .scheme(Uri.parse(host).scheme)
                .encodedAuthority(Uri.parse(host).encodedAuthority)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("conversations")
                .appendPath(conversationId.toString())
                .appendPath("messages")

            // Gson serializes the message, so the JSON keys follow Message's fields; parsing into
            // JSONObject and printing it again yields the body text.
            val jsonBody = JSONObject(Gson().toJson(message))
            val urlContent = builder.build().toString()
            return Fuel.post(urlContent, parameters = listOf())
                .header("Content-Type" to "application/json")
                .header("accept" to "application/json")
                .header("Authorization" to innerToken)
                .body(jsonBody.toString())
        }

    }
}
