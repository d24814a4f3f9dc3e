/*
 * Checks that an email string is non-empty and matches Android's built-in email address pattern,
 * holding no state.
 */
package com.app.beatbox_chatter.managers

import android.text.TextUtils
import android.util.Patterns

class BCValidators {

    companion object {

        @JvmStatic
        fun isValidEmail(email: String): Boolean {
            if (TextUtils.isEmpty(email)) {
                return false
            }

            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

}
