/*
 * Empty ViewModel that the verification-code screen creates for its lifecycle.
 */
package com.app.beatbox_chatter.ui.signinfragment

import androidx.lifecycle.ViewModel

class BCSignInFragmentVerifCodeViewModel : ViewModel()
