/*
 * Tests walk BCSignInActivity through its three steps against the stub backend: e-mail, four-digit
 * code, then user name. The fragment in R.id.container tells which step is showing. The helpers
 * type into fields and click, then run the main looper, so local checks take effect at once;
 * network answers need waitUntil. The expected code is read from the stub using the session token
 * the app saved in preferences. Each step is checked for local validation, server rejection, a
 * failing gateway and success. The last test checks that leaving a step before its answer arrives
 * has no visible effect.
 */
package com.app.beatbox_chatter

import android.view.View
import android.widget.EditText
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.ui.signinfragment.BCSignInFragmentEmail
import com.app.beatbox_chatter.ui.signinfragment.BCSignInFragmentUserName
import com.app.beatbox_chatter.ui.signinfragment.BCSignInFragmentVerifCode
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.google.android.material.textfield.TextInputLayout
import com.github.kittinunf.fuel.core.FuelManager
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executor

class BBCSignInTest : BBCTest() {

    /**
     * A getter, so every use builds a new helper that reads the values stored right now.
     */
    private val prefs get() = BBCPreferencesHelper(app)

    private fun BCSignInActivity.step() = supportFragmentManager.findFragmentById(R.id.container)

    private fun BCSignInActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Idling after the click runs the work posted to the main looper, such as validation errors
     * and fragment changes. Answers from the network still need waitUntil.
     */
    private fun BCSignInActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Opens sign-in and gets past the e-mail step. */
    private fun atCodeStep(email: String = Backend.uniqueEmail()) =
        Robolectric.buildActivity(BCSignInActivity::class.java).setup().get().apply {
            type(R.id.input_email, email)
            click(R.id.next_button)
            waitUntil("code step") { step() is BCSignInFragmentVerifCode }
        }

    /**
     * Spreads the code one character per box; a short code empties the boxes it does not reach.
     * For example, "12" fills the first two boxes and clears the third and fourth. Then it submits
     * the code.
     */
    private fun BCSignInActivity.enterCode(code: String) {
        listOf(R.id.first, R.id.second, R.id.third, R.id.fourth)
            .forEachIndexed { i, id -> type(id, code.getOrNull(i)?.toString() ?: "") }
        click(R.id.done_button)
    }

    /**
     * The code the stub issued for the session token saved at the e-mail step. The !! fails the
     * test if the stub issued none.
     */
    private fun serverCode() = Backend.server.codeFor(prefs.sessionToken)!!

    @Test
    fun emailStepRejectsABadAddressAndGetsASessionTokenForAGoodOne() {
        val activity = Robolectric.buildActivity(BCSignInActivity::class.java).setup().get()
        activity.type(R.id.input_email, "not an address")
        activity.click(R.id.next_button)
        assertEquals("Invalid Email!", activity.findViewById<TextInputLayout>(R.id.input_layout_email).error)
        assertTrue(activity.step() is BCSignInFragmentEmail)
        // A rejected address sends nothing, so no session token is saved.
        assertEquals("", prefs.sessionToken)

        activity.type(R.id.input_email, Backend.uniqueEmail())
        activity.click(R.id.next_button)
        waitUntil("code step") { activity.step() is BCSignInFragmentVerifCode }
        assertEquals(4, serverCode().length)
        // No toast appeared at any point, so the bad address produced no answer to report.
        assertNull("the bad address was never answered", ShadowToast.getTextOfLatestToast())
        // Back from the code step returns to the e-mail step.
        activity.click(R.id.back_verif_button)
        assertTrue(activity.step() is BCSignInFragmentEmail)

        // A proxy's error page is reported, not parsed.
        Backend.server.failNext("POST auth/session_token")
        // A new address, because the stub is told to fail the very next session-token request.
        activity.type(R.id.input_email, Backend.uniqueEmail())
        activity.click(R.id.next_button)
        waitUntil("the gateway error") { ShadowToast.getTextOfLatestToast() == "Server Error" }
        assertTrue(activity.step() is BCSignInFragmentEmail)
    }

    @Test
    fun codeStepChecksTheCodeAndSignsANewUserInToTheNameStep() {
        val email = Backend.uniqueEmail()
        val activity = atCodeStep(email)
        activity.enterCode("12")
        // Only two digits are entered, so the code is refused locally with a toast and no request.
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast())

        // A wrong code that is still four digits: one more than the server's, wrapped and padded.
        // For example, "9999" gives 10000 % 10000 = 0, which is padded to "0000".
        activity.enterCode(((serverCode().toInt() + 1) % 10000).toString().padStart(4, '0'))
        waitUntil("server's error") { ShadowToast.getTextOfLatestToast().contains("is invalid") }
        assertTrue(activity.step() is BCSignInFragmentVerifCode)

        // The right code for a new account with no name leads to the name step.
        activity.enterCode(serverCode())
        waitUntil("name step") { activity.step() is BCSignInFragmentUserName }
        val (status, body) = Backend.call("GET", "/auth/session", token = prefs.bearerToken)
        assertEquals(200, status)
        // The bearer token the app saved works on the server, and the saved user id matches that
        // session's user.
        assertEquals(body.getJSONObject("user").getInt("id"), prefs.userId)
        val stored = Realm.getDefaultInstance().where(BBCUser::class.java).equalTo("id", prefs.userId).findFirst()!!
        assertEquals(email, stored.email)
        // The stored user has the e-mail but no name yet, which is why the name step follows.
        assertNull(stored.name)
        activity.click(R.id.back_name_button)
        assertTrue(activity.step() is BCSignInFragmentVerifCode)
    }

    @Test
    fun codeStepSendsAUserWithANameToTheMainScreen() {
        val account = Account.create("Named" + System.nanoTime())
        val activity = atCodeStep(account.user.getString("email"))
        // This account already has a name, so the code step skips the name step and opens the main
        // screen.
        activity.enterCode(serverCode())
        waitUntil("main screen") { activity.isFinishing }
        assertEquals(BCMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun nameStepSavesTheNameOrExplainsWhyNot() {
        val taken = Account.create("Taken" + System.nanoTime())
        val activity = atCodeStep()
        activity.enterCode(serverCode())
        waitUntil("name step") { activity.step() is BCSignInFragmentUserName }

        // A name of spaces only is refused locally.
        activity.type(R.id.input_name, "   ")
        activity.click(R.id.next_button)
        assertEquals("Invalid Name!", activity.findViewById<TextInputLayout>(R.id.input_layout_name).error)

        activity.type(R.id.input_name, taken.name!!)
        activity.click(R.id.next_button)
        waitUntil("taken dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("This username already exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The dialog is dismissed so the failed retry is reported by toast alone. The field still
        // holds the taken name.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        Backend.server.failNext("PUT users/#")
        activity.click(R.id.next_button)
        waitUntil("the gateway error") { ShadowToast.getTextOfLatestToast() == "Server Error" }

        val name = "Fresh" + System.nanoTime()
        activity.type(R.id.input_name, name)
        activity.click(R.id.next_button)
        waitUntil("main screen") { activity.isFinishing }
        assertEquals(BCMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The new name is held both on the server and in the stored user.
        assertEquals(name, Backend.call("GET", "/auth/session", token = prefs.bearerToken).second.getJSONObject("user").getString("name"))
        assertEquals(name, Realm.getDefaultInstance().where(BBCUser::class.java).equalTo("id", prefs.userId).findFirst()!!.name)
    }

    /** Runs the main looper until the app has handled the answer to the request the action sends. */
    private fun answered(action: () -> Unit) {
        // Wraps Fuel's callback executor so a flag is set after each app callback has run on the
        // original executor, then waits for that flag. The finally block restores the original
        // executor even when the wait times out, so later tests are not wrapped.
        val main = FuelManager.instance.callbackExecutor
        var handled = false
        FuelManager.instance.callbackExecutor = Executor { task -> main.execute { task.run(); handled = true } }
        try {
            action()
            waitUntil("the answer") { handled }
        } finally {
            FuelManager.instance.callbackExecutor = main
        }
    }

    @Test
    fun leavingAStepBeforeItsAnswerIsHarmless() {
        val taken = Account.create("Taken" + System.nanoTime())
        val activity = atCodeStep()
        // Kept so the stub's address can be restored afterwards.
        val server = Backend.url
        // Points the bbc.server setting at a port where the stub does not listen, so the code
        // request inside answered fails instead of reaching it.
        System.setProperty("bbc.server", "http://127.0.0.1:1")
        try {
            answered {
                listOf(R.id.first, R.id.second, R.id.third, R.id.fourth).forEach { activity.type(it, "1") }
                // performClick is used without idling and the step is left straight away, so the
                // failure is handled only after the code step is gone.
                activity.findViewById<View>(R.id.done_button).performClick()
                activity.click(R.id.back_verif_button)
            }
        } finally {
            // Restored in finally, so the rest of this test and later tests reach the stub again.
            System.setProperty("bbc.server", server)
        }

        // The flow still works after the abandoned request: a new address, then a new code.
        activity.type(R.id.input_email, Backend.uniqueEmail())
        activity.click(R.id.next_button)
        waitUntil("code step") { activity.step() is BCSignInFragmentVerifCode }
        activity.enterCode(serverCode())
        waitUntil("name step") { activity.step() is BCSignInFragmentUserName }
        answered {
            activity.type(R.id.input_name, taken.name!!)
            // The taken name is submitted and the name step is left before the refusal comes back.
            activity.findViewById<View>(R.id.next_button).performClick()
            activity.click(R.id.back_name_button)
        }
        // The late refusal opened no dialog on the step that was already left.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
