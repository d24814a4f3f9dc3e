/*
 * Runs the e-mail step of sign-in. The button checks the trimmed address with BCValidators, and
 * only a valid one is sent to BBCAPIService.sessionToken. The response callback sorts the outcome
 * three ways: status -1 as no connection, a failed result shown by the server's "errors" text, and
 * success, which saves the token read from the JSON into BBCPreferencesHelper and then calls the
 * host's onFirstNextButtonClicked. The host must implement SignInFragmentEmailInteraction, which
 * onAttach enforces.
 */
package com.app.beatbox_chatter.ui.signinfragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.analitics.BBCAnalytics
import com.app.beatbox_chatter.analitics.BBCAnalyticsCustomValues
import com.app.beatbox_chatter.customviews.BCCustomButton
import com.app.beatbox_chatter.fuel.BBCAPIService
import com.app.beatbox_chatter.managers.BCValidators
import com.app.beatbox_chatter.utils.BBCJsonUtils
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONException
import org.json.JSONObject

/**
 * First sign-in step: sends the entered e-mail for a session token, stores it and tells the host
 * activity, which then shows the code step.
 */
class BCSignInFragmentEmail : Fragment() {

    private lateinit var viewModel: BCSignInFragmentEmailViewModel

    private lateinit var nextButton: BCCustomButton
    private lateinit var email: EditText
    private lateinit var emailLayout: TextInputLayout
    private var listener: SignInFragmentEmailInteraction? = null
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing at attach means a host without the interface crashes at once instead of silently
        // losing the callback.
        listener = if (context is SignInFragmentEmailInteraction) {
            context
        } else {
            throw RuntimeException("$context must implement SignInFragmentEmailInteraction")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sign_in_fragment_email_fragment, container, false)
        initViews(view)
        initListeners()

        // activity!! holds here because onCreateView runs only while the fragment is attached.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!.applicationContext)
        BBCAnalytics.screenEvent(activity!!, BBCAnalyticsCustomValues.WELCOME.customTitle, mFirebaseAnalytics)

        return view
    }

    private fun initViews(view: View) {
        nextButton = view.findViewById(R.id.next_button)
        email = view.findViewById(R.id.input_email)
        emailLayout = view.findViewById(R.id.input_layout_email)
    }

    private fun initListeners() {
        nextButton.setOnClickListener {
            if (validateEmail()) {
                sessionToken()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(BCSignInFragmentEmailViewModel::class.java)
    }

    private fun sessionToken() {
        BBCAPIService.sessionToken(email.text.toString().trim()).responseJson { _, response, result ->
            when {
                // A status of -1 means no HTTP response was read; it is checked before the failure
                // branch so it gets its own message.
                response.statusCode == -1 -> {
                    activity?.let { Toast.makeText(it.applicationContext, "no internet", Toast.LENGTH_LONG).show() }
                }
                result is Result.Failure -> {
                    val jsonBody = String(response.data)
                    // The server's "errors" field when the body is JSON, or an empty string if the
                    // field is absent. A body that is not JSON, such as an HTML page, falls back
                    // to the HTTP reason phrase.
                    val jObjError = try { JSONObject(jsonBody).optString("errors") } catch (e: JSONException) { response.responseMessage }
                    activity?.let { Toast.makeText(it.applicationContext, jObjError, Toast.LENGTH_LONG).show() }
                }
                result is Result.Success -> {
                    // The answer can arrive after the fragment has left its activity; then the
                    // token is neither saved nor passed on.
                    if (activity != null) {
                        BBCPreferencesHelper(activity!!.applicationContext).sessionToken =
                            BBCJsonUtils.getSessionTokenFromJson(result.get().obj())
                        // Called only after the token is stored, so it is already in preferences
                        // when the host moves on.
                        listener?.onFirstNextButtonClicked()
                    }
                }
            }
        }
    }

    private fun validateEmail(): Boolean {
        // A bad address sets the layout's error and focuses the field; a good one turns error
        // display off, so an old message goes away.
        return if (!BCValidators.isValidEmail(email.text.toString().trim())) {
            emailLayout.error = "Invalid Email!"
            email.requestFocus()
            false
        } else {
            emailLayout.isErrorEnabled = false
            true
        }
    }

    interface SignInFragmentEmailInteraction {
        fun onFirstNextButtonClicked()
    }

    companion object {
        fun newInstance() = BCSignInFragmentEmail()
    }
}
