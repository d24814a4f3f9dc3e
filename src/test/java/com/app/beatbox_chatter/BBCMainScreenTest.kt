/*
 * Exercises the main screen's location flow end to end under Robolectric, with the stub backend
 * answering the app's calls. Each test signs a fresh account in, builds BCMainActivity and
 * switches the bottom navigation to the nearby tab. It then drives the location gate and its
 * permission request, or a search started from a simulated GPS fix and the server's answer to the
 * location update that follows. Server state is read back through Backend.call on /auth/session,
 * and waitUntil polls it because the updates arrive asynchronously.
 */
package com.app.beatbox_chatter

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.app.beatbox_chatter.maintained_code.GiveLocationFragment
import com.app.beatbox_chatter.ui.nearby.BCNearbyFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

class BBCMainScreenTest : BBCTest() {

    @Test
    fun locationGateAsksForLocationAndThenOpensTheChosenTab() {
        // The nano-time suffix keeps the name unique on the backend that other tests also use.
        signIn(Account.create("Gate" + System.nanoTime()))
        val controller = Robolectric.buildActivity(BCMainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_nearby
        idle()
        val container = { activity.supportFragmentManager.findFragmentById(R.id.container) }
        // Location has not been granted yet in this test, so the nearby tab shows the gate instead
        // of BCNearbyFragment.
        assertTrue(container() is GiveLocationFragment)

        activity.findViewById<View>(R.id.give_location_button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toSet())

        // The permission dialog pauses the screen; it resumes with location granted.
        grantLocation()
        // Only the resume after the grant makes the screen check the permission again; without the
        // pause and resume the gate would stay.
        controller.pause().resume()
        assertTrue(container() is BCNearbyFragment)
    }

    /**
     * The fix carries the current time so it counts as fresh.
     */
    private fun fixAt(lat: Double, lon: Double) = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })

    private fun startSearchAt(account: Account): ActivityController<BCMainActivity> {
        grantLocation()
        // Every search starts from this fix, so the server's stored lat can later be compared with
        // 52.52.
        fixAt(52.52, 13.4)
        val controller = Robolectric.buildActivity(BCMainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_nearby
        idle()
        activity.findViewById<View>(R.id.search_button).performClick()
        return controller
    }

    @Test
    fun rejectedLocationUpdateOpensSignIn() {
        // A user without a name: the stub answers the location update with 422 (name can't be blank).
        val account = Account.create()
        signIn(account)
        val activity = startSearchAt(account).get()

        // The app answers the 422 by finishing the main screen and starting sign-in, so finishing
        // is the signal to wait for.
        waitUntil("sign-in opens") { activity.isFinishing }
        assertEquals(BCSignInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedNameOutlivesARestartAndTheLocationUpdateIsAccepted() {
        val account = Account.create("Stay" + System.nanoTime())
        signIn(account)
        // A restart: the application starts again and opens the stored data anew.
        app.onCreate()
        val activity = startSearchAt(account).get()

        // The stored lat matches the fix only once the update has been accepted; a rejected update
        // would have finished the activity instead.
        waitUntil("location stored") { Backend.call("GET", "/auth/session", token = account.token).second.getJSONObject("user").optDouble("lat") == 52.52 }
        idle()
        assertEquals(false, activity.isFinishing)
    }

    @Test
    fun trackingKeepsOneCallbackThroughTabsAndPausesAndOutlivesAGatewayError() {
        val account = Account.create("Track" + System.nanoTime())
        signIn(account)
        // The first fix's update is answered by a gateway's HTML error page.
        Backend.server.failNext("PUT users/#")
        val controller = startSearchAt(account)
        val nav = controller.get().findViewById<BottomNavigationView>(R.id.navigationView)
        // Each tab switch, and the pause and resume below, is a chance for tracking to be started
        // again; the count at the end shows whether a second callback was added.
        for (tab in listOf(R.id.navigation_chatter, R.id.navigation_profile, R.id.navigation_nearby)) {
            nav.selectedItemId = tab
            idle()
        }
        controller.pause().resume()
        idle()

        // Far away (over 500 miles) the fix is sent again, heard by one callback.
        val results = { ShadowLog.getLogsForTag("BeatboxerLog").count { it.msg == "startLocationTracking onLocationResult" } }
        val before = results()
        // Moving from 52.52, 13.4 to 40.42, -3.7 is far beyond the distance at which the app sends
        // a new fix.
        fixAt(40.42, -3.7)
        waitUntil("the new place on the server") {
            Backend.call("GET", "/auth/session", token = account.token).second.getJSONObject("user").optDouble("lat") == 40.42
        }
        // Exactly one more log line means a single callback heard the fix; two registered
        // callbacks would each have logged it.
        assertEquals(before + 1, results())
    }
}
