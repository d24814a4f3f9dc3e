/*
 * Empty view model that the user-name sign-in fragment fetches in onActivityCreated.
 */
package com.app.beatbox_chatter.ui.signinfragment

import androidx.lifecycle.ViewModel

class BCSignInFragmentUserNameViewModel : ViewModel() {
}
