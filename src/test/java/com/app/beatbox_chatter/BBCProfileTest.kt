/*
 * Robolectric tests drive the profile tab of the main activity against the stub backend and check
 * what it shows, what it saves and how logout ends the session. Each test creates fresh accounts
 * through Account and Backend, signs the app in with signIn, builds BCMainActivity and then clicks
 * views. waitUntil pumps the main looper until the network answers have been handled. Server state
 * is read back with the account's own token, so the assertions compare the screen with what the
 * backend really holds. Names carry System.nanoTime() so that accounts left by earlier tests in
 * the same JVM do not clash.
 */
package com.app.beatbox_chatter

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.makeramen.roundedimageview.RoundedDrawable
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class BBCProfileTest : BBCTest() {

    /**
     * Opens the profile tab as the account and returns the activity. The e-mail view starts empty,
     * so its first text marks that the user has been loaded.
     */
    private fun openProfile(me: Account): BCMainActivity {
        signIn(me)
        val main = Robolectric.buildActivity(BCMainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_profile).performClick()
        waitUntil("profile loaded") { main.findViewById<TextView>(R.id.email_tv).text.isNotEmpty() }
        return main
    }

    /**
     * The account's user as the server holds it. The `.second` of the call's pair is the JSON
     * body, and the status is ignored.
     */
    private fun serverUser(me: Account) = Backend.call("GET", "/auth/session", token = me.token).second.getJSONObject("user")

    @Test
    fun profileShowsTheUserAndSavesChanges() {
        // The status, teacher certificate and 120×80 avatar are all set on the server before the
        // profile opens, so the first load must show them all.
        val me = Account.create("Prof${System.nanoTime()}")
        me.put(JSONObject().put("status", "Beats all day"))
        Backend.server.certifyTeacher(me.id)
        Backend.call("POST", "/users/${me.id}/avatar", JSONObject().put("media_url", Photos.upload(me, 120, 80)), me.token)
        // A second account whose name is reused later to trigger the duplicate-name answer.
        val taken = Account.create("Taken${System.nanoTime()}")
        val main = openProfile(me)
        val name = main.findViewById<EditText>(R.id.input_name)
        val status = main.findViewById<EditText>(R.id.input_status)
        val done = main.findViewById<View>(R.id.done_button)

        assertEquals(me.user.getString("email"), main.findViewById<TextView>(R.id.email_tv).text.toString())
        assertEquals(me.name to "Beats all day", name.text.toString() to status.text.toString())
        assertTrue(main.findViewById<View>(R.id.teacher_badge).isShown)
        // Nothing differs from the loaded values yet, so saving is not offered.
        assertFalse(done.isEnabled)
        // The avatar replaces the 48 px placeholder, filling the 96 dp view.
        waitUntil("avatar shown") { (main.findViewById<ImageView>(R.id.user_avatar).drawable as? RoundedDrawable)?.sourceBitmap?.width == 96 }

        // Done follows whether the fields differ from the loaded values, not whether they were
        // edited: typing the original status back disables it again.
        status.setText("Loops at night")
        assertTrue(done.isEnabled)
        status.setText("Beats all day")
        assertFalse(done.isEnabled)
        status.setText("Loops at night")
        // After the save, the server holds the new status. Done turns off because the saved values
        // become the new baseline.
        done.performClick()
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "All changes are saved" }
        assertEquals("Loops at night", serverUser(me).getString("status"))
        assertFalse(done.isEnabled)

        // The other account's name is refused by the server: a dialog opens and the stored name is
        // unchanged.
        name.setText(taken.name)
        done.performClick()
        waitUntil("name dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("This username already exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(me.name, serverUser(me).getString("name"))

        // A proxy's error page is reported, not parsed.
        Backend.server.failNext("PUT users/#")
        // The name field still holds the taken name, so this click sends the edit again, and this
        // time the stub fails it.
        done.performClick()
        waitUntil("the gateway error") { ShadowToast.getTextOfLatestToast() == "Server Error" }
    }

    @Test
    fun leavingTheProfileBeforeTheUserArrivesIsHarmless() {
        val me = Account.create("Gone${System.nanoTime()}")
        me.put(JSONObject().put("status", "Away"))
        signIn(me)
        val main = Robolectric.buildActivity(BCMainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_profile).performClick()
        // The view is taken before leaving so it can still be read once the profile is no longer
        // shown.
        val status = main.findViewById<TextView>(R.id.input_status)
        // Leaves at once, before any answer to the profile's request has been handled.
        main.findViewById<View>(R.id.navigation_chatter).performClick()
        // The late answer fills the left screen's last field, so nothing on its way needed the activity.
        waitUntil("the late user") { status.text.toString() == "Away" }
    }

    @Test
    fun newPhotoBecomesTheAvatarOnServerAndStoredUser() {
        val me = Account.create("Face${System.nanoTime()}")
        val main = openProfile(me)

        main.findViewById<View>(R.id.edit_avatar).performClick()
        // The picked file is 200 wide and 300 high, so a square of the shorter side is 200 high.
        Photos.pickAndCrop(main, Photos.file(app.cacheDir, 200, 300))

        // A lambda, so each call queries Realm afresh and sees the write the app makes later.
        val stored = { Realm.getDefaultInstance().where(BBCUser::class.java).equalTo("id", me.id).findFirst()?.avatar?.media_url }
        waitUntil("avatar stored") { stored() != null }
        val avatar = serverUser(me).getJSONObject("avatar")
        // The stored user and the server agree on the avatar URL.
        assertEquals(avatar.getString("media_url"), stored())
        // The server's avatar is the cropped square that was uploaded.
        assertEquals(200, Photos.download(avatar.getString("media_url")).height)
        // No extra wait: the toast has already been shown by the time the stored avatar appears.
        assertEquals("All changes are saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutAsksThenRemovesDeviceClearsTokensAndOpensSignIn() {
        val me = Account.create("Bye${System.nanoTime()}")
        val main = openProfile(me)
        // "test-device" is the ANDROID_ID that setUpHost sets. Waiting for the registration first
        // makes the later removal a visible change from this id to null.
        waitUntil("device registered") { Backend.server.deviceOwner("test-device") == me.id }

        main.findViewById<View>(R.id.logout_button).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to logout?", shadowOf(dialog).message)
        // Only the dialog's positive button confirms the logout.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil("device removed") { Backend.server.deviceOwner("test-device") == null }
        val prefs = BBCPreferencesHelper(app)
        // Logout leaves an empty bearer token and user id -1.
        assertEquals("" to -1, prefs.bearerToken to prefs.userId)
        assertEquals(BCSignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }
}
