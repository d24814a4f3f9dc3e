/*
 * Tests the nearby tab's people search against the stub backend: the first fix sent on starting a
 * search, paging and pull-to-refresh of the nearest-first list, the location-off alert, the empty
 * and no-result alerts, the name filter, and opening a chat from a row. Each instance places its
 * people at chosen distances from a random spot of its own, so those distances fix the list's
 * order. openNearby must run before any helper that reads the screen, since it sets the activity
 * they all use. click and switchLocation let the main looper run after each step, and checks wait
 * on the adapter because server answers arrive asynchronously.
 */
package com.app.beatbox_chatter

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.StubBackend
import com.app.beatbox_chatter.maintained_code.api.RestClient
import com.app.beatbox_chatter.ui.nearby.BCNearbyAdapter
import com.google.firebase.analytics.FirebaseAnalytics
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

class BBCNearbyTest : BBCTest() {
    // Each test's people stand around its own spot, far from other tests' users: search lists everyone nearest first.
    private val tag = "n" + System.nanoTime().toString(36)
    /**
     * lat lies between -80 and -60 and lon between -170 and 170, so the offsets below stay within
     * valid coordinates.
     */
    private val lat = -80.0 + Random.nextDouble(20.0)
    private val lon = Random.nextDouble(-170.0, 170.0)
    private val location = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Set by openNearby; any helper that reads the screen throws if called before it.
     */
    private lateinit var activity: BCMainActivity

    /**
     * Dividing by 6371 × π / 180, about 111.2 km per degree of latitude, turns km into degrees:
     * 0.4 km places someone about 0.0036 degrees north of the spot.
     */
    private fun someoneAt(name: String, km: Double) = Account.create(name, lat + km / (6371 * Math.PI / 180), lon)

    private val list get() = activity.findViewById<RecyclerView>(R.id.peoples_rv)
    /**
     * Reads names from the adapter's items rather than from laid-out rows, so rows off screen
     * count too.
     */
    private fun names() = (list.adapter as BCNearbyAdapter).let { a -> (0 until a.itemCount).map { a.getItem(it)!!.name } }
    /**
     * Only laid-out rows have a view holder; for any other position the !! throws.
     */
    private fun row(i: Int) = texts(list.findViewHolderForAdapterPosition(i)!!.itemView)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    private fun shows(text: String) = texts(activity).contains(text)

    /**
     * Both providers switch together, so the app sees location as wholly on or wholly off.
     */
    private fun switchLocation(on: Boolean) {
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
        idle()
    }

    /** Opens the app signed in, location allowed and the device at the spot, on the nearby tab. */
    private fun openNearby(me: Account, locationOn: Boolean = true) {
        signIn(me)
        grantLocation()
        switchLocation(locationOn)
        // The last known fix is at the spot and carries the current time, so the app has a
        // location from the start.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = lon; it.time = System.currentTimeMillis()
        })
        activity = Robolectric.buildActivity(BCMainActivity::class.java).setup().get()
        click(R.id.navigation_nearby)
    }

    /** Starts the search as a user known to be at the spot, so every answer lists the same order. */
    private fun startSearch(nearest: String): Account {
        // Me stands exactly at the spot, so the distances the server knows and those after the
        // first fix agree.
        val me = Account.create("Me$tag", lat, lon)
        openNearby(me)
        click(R.id.search_button)
        // Waiting for the expected nearest name, not just any list, makes sure the answer for this
        // spot has arrived.
        waitUntil("the list") { names().firstOrNull() == nearest }
        return me
    }

    /** Pulls the list down. Robolectric never draws, so the spinner's settling, which tells the listener, is done by hand. */
    private fun pullToRefresh() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        val t = SystemClock.uptimeMillis()
        // The drag from y 10 to 700 goes far past the pull that triggers a refresh, and lifting
        // there leaves the layout refreshing.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_UP to 700f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        // If the drag did not start a refresh, the test stops here instead of calling the listener
        // on an idle layout.
        assertTrue(swipe.isRefreshing)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { it.isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun startSearchSendsTheFirstFixAndListsNearestFirstPageByPage() {
        // Far at 3.7 km, Near at 0.4 km and a hundred fillers from 5.01 to 6.00 km give the order
        // Near, Far, Fill1 to Fill100.
        someoneAt("Far$tag", 3.7)
        someoneAt("Near$tag", 0.4)
        (1..100).forEach { someoneAt("Fill$it$tag", 5 + it / 100.0) }
        // Known to the server a metre west of the device, so answers before and after the first fix agree.
        val me = Account.create("Me$tag", lat, lon - 0.00001 / Math.cos(Math.toRadians(lat)))
        openNearby(me)
        assertTrue(shows("Find the people who are near you.") && shows("Start search"))

        click(R.id.search_button)
        waitUntil("the first fix on the server") {
            // The server holds the device's exact longitude only once the first fix has replaced
            // the one a metre off.
            Math.abs(Backend.call("GET", "/auth/session", token = me.token).second.getJSONObject("user").getDouble("lon") - lon) < 1e-9
        }
        waitUntil("the first page") { names().size >= 100 }
        // 0.4 km shows as 400 m, and 3.7 km as 3 km.
        assertEquals(listOf("400 m", "Near$tag", "Hi there!"), row(0))
        assertEquals(listOf("3 km", "Far$tag", "Hi there!"), row(1))
        // A page holds 100 names: Near, Far and Fill1 to Fill98.
        assertEquals(100, names().size)

        // Scrolling to the last row loads the next page.
        list.scrollToPosition(99)
        waitUntil("the second page") { names().size > 100 }
        // The second page begins where the first stopped, with Fill99 and Fill100.
        assertEquals(listOf("Fill99$tag", "Fill100$tag"), names().subList(100, 102))
        // No one appears on both pages.
        assertEquals(names().distinct(), names())

        // At 0.1 km, Newcomer becomes the nearest once the list is refreshed.
        someoneAt("Newcomer$tag", 0.1)
        // Back at the top, the pull acts as a refresh rather than a scroll of the list.
        list.scrollToPosition(0)
        idle()
        pullToRefresh()
        waitUntil("the refreshed list") { names().firstOrNull() == "Newcomer$tag" }
        assertEquals(listOf("100 m", "Newcomer$tag", "Hi there!"), row(0))
        // The count is still 100, so the refresh replaced the list with a fresh first page instead
        // of adding to it.
        assertEquals(100, names().size)
    }

    @Test
    fun locationOffShowsTheSettingsAlertAndTurnedOnListsEveryoneOnce() {
        someoneAt("Near$tag", 0.3)
        openNearby(Account.create("Me$tag", lat, lon), locationOn = false)
        click(R.id.search_button)
        // With both providers off, the search shows the alert and the app starts the location
        // settings screen.
        assertTrue(shows("Location is off. Turn it on to see who is near you.") && shows("Open settings"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)

        switchLocation(true)
        // With location back on, the settings button runs the search again.
        click(R.id.settings_button)
        waitUntil("the list") { names().firstOrNull() == "Near$tag" }
        assertFalse(shows("Location is off. Turn it on to see who is near you."))

        // Location lost and back again: the list is loaded afresh, not added to itself.
        someoneAt("Newcomer$tag", 0.1)
        switchLocation(false)
        switchLocation(true)
        // Newcomer coming first means the list came from a new search after location returned.
        waitUntil("the reloaded list") { names().firstOrNull() == "Newcomer$tag" }
        assertEquals(names().distinct(), names())
    }

    @Test
    fun noOneNearShowsTheNoNearAlert() {
        // Search lists every located user, so no one is near only on a server of one's own. It stays up, as the
        // shared one does, for the app's live connection; the REST client reads its host once, so it is made first.
        RestClient.messagesRepository
        // Kept so that finally can restore the shared server's address for the tests that follow.
        val shared = Backend.url
        val empty = StubBackend()
        System.setProperty("bbc.server", empty.start())
        try {
            // Signs in by hand on the empty server: a session token for a new email, then the auth
            // code the stub issues for that session.
            val session = Backend.call("POST", "/auth/session_token", JSONObject().put("email", Backend.uniqueEmail())).second
                .getJSONObject("session").getString("session_token")
            val body = JSONObject().put("auth_code", empty.codeFor(session)).put("session_token", session).toString()
            // Built on Backend.url after the property was set, so the request goes to the empty
            // server.
            val request = Request.Builder().url("${Backend.url}/api/v1/auth/session").post(RequestBody.create(MediaType.parse("application/json"), body))
            Backend.http.newCall(request.build()).execute().use { response ->
                val user = JSONObject(response.body()!!.string()).getJSONObject("user")
                // The account is built from the returned user, with the Authorization header as
                // its token.
                openNearby(Account(user.getInt("id"), response.header("Authorization")!!, user))
            }
            click(R.id.search_button)
            // The empty server has no one else to list.
            waitUntil("the no-near alert") { shows("Nobody is near you yet.") }
            assertTrue(names().isEmpty())
        } finally {
            System.setProperty("bbc.server", shared)
        }
    }

    @Test
    fun searchFiltersByNameFromTwoLetters() {
        someoneAt("${tag}Rosalind", 2.0)
        someoneAt("${tag}Rosa", 1.0)
        someoneAt("${tag}Bob", 0.5)
        startSearch(nearest = "${tag}Bob")
        // Opening the search field is itself logged as nearby_search.
        click(R.id.search_button_ic)
        assertEquals(listOf("nearby_search"), FirebaseAnalytics.events.map { it.name })
        val field = activity.findViewById<EditText>(R.id.search_et)

        // A single letter does not filter: the full list, with Bob first, stays.
        field.setText("R")
        idle()
        assertEquals("${tag}Bob", names().first())
        // A proxy's error page is reported, not parsed.
        Backend.server.failNext("GET search/users")
        // The first two-letter text meets the failed request, so the toast shows.
        field.setText("${tag}r")
        waitUntil("the gateway error") { ShadowToast.getTextOfLatestToast() == "Server Error" }
        field.setText("${tag}ro")
        // The match ignores case: lowercase ro finds Rosa and Rosalind, nearest first.
        waitUntil("the matches") { names() == listOf("${tag}Rosa", "${tag}Rosalind") }
        field.setText("${tag}zz")
        waitUntil("the no-result alert") { shows("Nobody near you has this name.") }
        assertTrue(names().isEmpty())

        // Closing the search brings back the unfiltered list and hides the alert.
        click(R.id.search_close_btn)
        waitUntil("everyone again") { names().firstOrNull() == "${tag}Bob" }
        assertFalse(shows("Nobody near you has this name."))
    }

    @Test
    fun tappingSomeoneNearbyOpensTheNewConversation() {
        val other = someoneAt("Chatty$tag", 0.2)
        val me = startSearch(nearest = "Chatty$tag")
        // Tapping the row creates a conversation with that person and opens it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil("the chat screen") { shadowOf(activity).peekNextStartedActivity() != null }

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(BCChatActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("new_nearby_chat"), FirebaseAnalytics.events.map { it.name })
        // The other side's first conversation is the new one, and me is its first user.
        val conversation = Backend.call("GET", "/conversations", token = other.token).second.getJSONArray("conversations").getJSONObject(0)
        assertEquals(conversation.getInt("id"), intent.getIntExtra("chatId", -1))
        assertEquals(me.id, conversation.getJSONArray("users").getJSONObject(0).getInt("id"))
        // The chat screen built from that intent shows the other person's name.
        val chat = Robolectric.buildActivity(BCChatActivity::class.java, intent).setup().get()
        assertTrue(texts(chat).contains("Chatty$tag"))

        // On the second tap, creating the conversation fails, and the app shows the error instead
        // of opening a chat.
        Backend.server.failNext("POST conversations")
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil("the gateway error") { ShadowToast.getTextOfLatestToast() == "Server Error" }
    }
}
