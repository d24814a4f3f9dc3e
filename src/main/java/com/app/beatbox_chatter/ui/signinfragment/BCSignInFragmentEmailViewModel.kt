/*
 * Declares an empty view model with no state or behaviour.
 */
package com.app.beatbox_chatter.ui.signinfragment

import androidx.lifecycle.ViewModel

class BCSignInFragmentEmailViewModel : ViewModel() {
}
