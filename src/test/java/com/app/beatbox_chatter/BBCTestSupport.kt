package com.app.beatbox_chatter

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import backend.StubBackend
import com.app.beatbox_chatter.chat.BBCChatService
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.ui.chats.BCChatsFragment
import com.app.beatbox_chatter.ui.chats.BCChatsViewModel
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

/** One stub backend for the whole run; the app reaches it through the bbc.server setting. */
object Backend {
    val server: StubBackend by lazy { StubBackend().also { System.setProperty("bbc.server", it.start()) } }
    val url: String get() = System.getProperty("bbc.server")
    /** One client for every call the tests make as other clients. */
    val http = OkHttpClient()
    private val counter = AtomicInteger()

    fun uniqueEmail(prefix: String = "user") = "$prefix${counter.incrementAndGet()}-${System.nanoTime()}@test.example"

    /** A call as another client would make it; returns the status and the JSON body. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url(if (path.startsWith("http")) path else "$url/api/v1$path")
            .method(method, body?.let { RequestBody.create(MediaType.parse("application/json"), it.toString()) })
        token?.let { request.header("Authorization", it) }
        http.newCall(request.build()).execute().use { response ->
            val text = response.body()?.string().orEmpty()
            return response.code() to (if (text.startsWith("{")) JSONObject(text) else JSONObject())
        }
    }
}

/** A signed-up account of the stub backend, with its bearer token ("Bearer …"). */
class Account(val id: Int, val token: String, val user: JSONObject) {
    val name: String? get() = user.optString("name").takeIf { user.has("name") && !user.isNull("name") }

    fun put(fields: JSONObject): Pair<Int, JSONObject> = Backend.call("PUT", "/users/$id", fields, token)

    fun conversationWith(other: Account): Int =
        Backend.call("POST", "/conversations", JSONObject().put("user_id", other.id), token).second
            .getJSONObject("conversation").getInt("id")

    fun send(conversationId: Int, text: String): JSONObject =
        Backend.call("POST", "/conversations/$conversationId/messages", JSONObject().put("text", text), token).second
            .getJSONObject("message")

    companion object {
        fun create(name: String? = null, lat: Double? = null, lon: Double? = null, email: String = Backend.uniqueEmail()): Account {
            Backend.server
            val sessionToken = Backend.call("POST", "/auth/session_token", JSONObject().put("email", email)).second
                .getJSONObject("session").getString("session_token")
            val request = Request.Builder().url("${Backend.url}/api/v1/auth/session").post(RequestBody.create(
                MediaType.parse("application/json"),
                JSONObject().put("auth_code", Backend.server.codeFor(sessionToken)).put("session_token", sessionToken).toString()))
            Backend.http.newCall(request.build()).execute().use { response ->
                var user = JSONObject(response.body()!!.string()).getJSONObject("user")
                val account = Account(user.getInt("id"), response.header("Authorization")!!, user)
                if (name != null || lat != null) {
                    val fields = JSONObject().put("name", name ?: "")
                    if (lat != null) fields.put("lat", lat).put("lon", lon)
                    user = account.put(fields).second.getJSONObject("user")
                }
                return Account(account.id, account.token, user)
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class BBCTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUpHost() {
        Backend.server
        // A device starts each app in a new process; this one JVM keeps the last test's singletons.
        BBCChatService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (BBCChatService::class.java.getDeclaredField("activeChatRoomsMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        FirebaseAnalytics.events.clear()
        FirebaseAnalytics.screens.clear()
    }

    /** Signs the app in as the account, as the code step does: tokens, user id and stored user. */
    fun signIn(account: Account) {
        val prefs = BBCPreferencesHelper(app)
        prefs.bearerToken = account.token
        prefs.userId = account.id
        Realm.getDefaultInstance().executeTransaction { it.createOrUpdateObjectFromJson(BBCUser::class.java, account.user.toString()) }
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper while network answers arrive, until the condition holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Opens the app signed in with location allowed, on the chats tab, and runs the main looper until the tab has
     * shown both answers it asks for on opening (onActivityCreated and onResume), so a later answer can't refill
     * the list the test then acts on.
     */
    fun openChats(me: Account): BCMainActivity {
        signIn(me)
        grantLocation()
        val main = Robolectric.buildActivity(BCMainActivity::class.java).setup().get()
        val chats = main.supportFragmentManager.findFragmentByTag(BCChatsFragment::class.java.name)!!
        val result = ViewModelProvider(chats).get(BCChatsViewModel::class.java).chatsResult
        // LiveData counts its values from -1; the count is package-private.
        val version = LiveData::class.java.getDeclaredMethod("getVersion").apply { isAccessible = true }
        waitUntil("both chats answers") { version.invoke(result) == 1 }
        return main
    }

    fun texts(view: View): List<String> {
        val found = mutableListOf<String>()
        if (view is TextView && view.isShown && view.text.isNotBlank()) found.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) found.addAll(texts(view.getChildAt(i)))
        return found
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)
}
