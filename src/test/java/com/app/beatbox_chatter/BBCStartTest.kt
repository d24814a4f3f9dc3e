/*
 * Launches the app's launcher intent for a signed-in user with location granted and checks that
 * the bottom bar shows Chats, Nearby and Profile in that order. It also checks that the chats tab
 * opens first and that the stub registers "test-device" to the user.
 */
package com.app.beatbox_chatter

import com.app.beatbox_chatter.ui.chats.BCChatsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class BBCStartTest : BBCTest() {

    @Test
    fun launcherOpensChatsTabAndRegistersTheDevice() {
        val me = Account.create("Starter")
        signIn(me)
        grantLocation()
        // The real launch intent from the package manager; the !! fails the test if there is none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(BCMainActivity::class.java, intent).setup().get()

        val nav = activity.findViewById<BottomNavigationView>(R.id.navigationView)
        assertEquals(listOf("Chats", "Nearby", "Profile"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is BCChatsFragment)
        waitUntil("device registered") { Backend.server.deviceOwner("test-device") == me.id }
    }
}
