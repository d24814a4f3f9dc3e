/*
 * Runs a three-step sign-in made of fragments, showing one at a time in the container: email, then
 * verification code, then, only when the code step gives no username, a username step. Each
 * fragment reports its button presses through the interaction interfaces this activity implements,
 * and each press replaces the current fragment with a fresh instance or opens BCMainActivity.
 * Reaching the main screen always finishes this activity.
 */
package com.app.beatbox_chatter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.app.beatbox_chatter.ui.signinfragment.BCSignInFragmentEmail
import com.app.beatbox_chatter.ui.signinfragment.BCSignInFragmentUserName
import com.app.beatbox_chatter.ui.signinfragment.BCSignInFragmentVerifCode

class BCSignInActivity : AppCompatActivity(),
    BCSignInFragmentEmail.SignInFragmentEmailInteraction,
    BCSignInFragmentVerifCode.SignInFragmentVerifCodeInteraction,
    BCSignInFragmentUserName.SignInFragmentUserNameInteraction {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_in_activity)
        supportActionBar?.hide()
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and the translucent flag cleared, or the
        // transparent statusBarColor below has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.TRANSPARENT

        // Only on a fresh start; after recreation the fragment manager restores whichever step was
        // showing, and adding the email step again would reset it.
        if (savedInstanceState == null) {
            setFragment(BCSignInFragmentEmail.newInstance(), BCSignInFragmentEmail::class.java.name)
        }
    }

    override fun onFirstNextButtonClicked() {
        setFragment(BCSignInFragmentVerifCode.newInstance(), BCSignInFragmentVerifCode::class.java.name)
    }

    /**
     * commitNow applies the replace at once, and no back stack entry is added, so system back
     * leaves the activity instead of going back a step.
     */
    private fun setFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, tag)
            .commitNow()
    }

    /**
     * A null, empty or literal "null" username counts as missing and leads to the username step;
     * any other value goes straight to the main screen.
     */
    override fun onCodeDoneButtonClicked(userName: String?) {
        if (userName == null || userName == "" || userName == "null") {
            setFragment(BCSignInFragmentUserName.newInstance(), BCSignInFragmentUserName::class.java.name)
        } else {
            startActivity(Intent(this, BCMainActivity::class.java))
            finish()

        }
    }

    override fun onCodeBackButtonClicked() {
        setFragment(BCSignInFragmentEmail.newInstance(), BCSignInFragmentEmail::class.java.name)
    }

    override fun onNameDoneButtonClicked() {
        startActivity(Intent(this, BCMainActivity::class.java))
        finish()
    }

    override fun onNameBackButtonClicked() {
        setFragment(BCSignInFragmentVerifCode.newInstance(), BCSignInFragmentVerifCode::class.java.name)
    }

}
