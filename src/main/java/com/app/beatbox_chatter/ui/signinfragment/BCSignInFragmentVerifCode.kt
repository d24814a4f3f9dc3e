/*
 * Collects a four-character verification code from four single-character fields, sends it with the
 * stored session token to the API, and on success saves the returned bearer token, user id and
 * user record before passing the user name to the host activity. The host must implement
 * SignInFragmentVerifCodeInteraction, which onAttach checks. Typing one character into a field
 * moves focus to the next field. A failed request shows a toast chosen by the HTTP status code.
 * The Realm instance opens when the fragment object is built and closes in onDestroy.
 */
package com.app.beatbox_chatter.ui.signinfragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.analitics.BBCAnalytics
import com.app.beatbox_chatter.analitics.BBCAnalyticsCustomValues
import com.app.beatbox_chatter.customviews.BCCustomButton
import com.app.beatbox_chatter.customviews.BCCustomFontEditTextView
import com.app.beatbox_chatter.fuel.BBCAPIService
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.utils.BBCJsonUtils
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import io.realm.Realm
import org.json.JSONObject

class BCSignInFragmentVerifCode() : Fragment() {

    companion object {
        fun newInstance() =
            BCSignInFragmentVerifCode()
    }

    /**
     * Callbacks the hosting activity must provide: one receives the signed-in user's name after a
     * successful verification, and the other handles the back button.
     */
    interface SignInFragmentVerifCodeInteraction {
        fun onCodeDoneButtonClicked(userName: String?)
        fun onCodeBackButtonClicked()
    }

    /**
     * Opened when the fragment object is constructed, used only by the write in showResult, and
     * closed in onDestroy, so it must not be used after that.
     */
    private val realm = Realm.getDefaultInstance()
    private var listener: SignInFragmentVerifCodeInteraction? = null
    private lateinit var viewModel: BCSignInFragmentVerifCodeViewModel
    private lateinit var doneButton: BCCustomButton
    private lateinit var backButton: ImageButton
    private lateinit var firstNumber: BCCustomFontEditTextView
    private lateinit var secondNumber: BCCustomFontEditTextView
    private lateinit var thirdNumber: BCCustomFontEditTextView
    private lateinit var fourthNumber: BCCustomFontEditTextView


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host does not implement the interaction interface, so the listener
        // is set from here on.
        if (context !is SignInFragmentVerifCodeInteraction) {
            throw RuntimeException("$context must implement BCSignInFragmentVerifCode")
        }
        listener = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.sign_in_fragment_verif_code_fragment, container, false)
        // initViews has to run first, because the listeners set up in initListeners read the
        // lateinit view fields it assigns.
        initViews(view)
        initListeners()

        mFirebaseAnalytics =
            FirebaseAnalytics.getInstance(activity!!.applicationContext)
        if (activity != null) {
            BBCAnalytics.screenEvent(
                activity!!,
                BBCAnalyticsCustomValues.VERIFICATION.customTitle,
                mFirebaseAnalytics
            )
        }
        return view
    }

    private fun initViews(view: View) {
        doneButton = view.findViewById(R.id.done_button)
        backButton = view.findViewById(R.id.back_verif_button)
        firstNumber = view.findViewById(R.id.first)
        secondNumber = view.findViewById(R.id.second)
        thirdNumber = view.findViewById(R.id.third)
        fourthNumber = view.findViewById(R.id.fourth)
    }

    private fun initListeners() {
        doneButton.setOnClickListener {
            session()
        }

        backButton.setOnClickListener {
            listener?.onCodeBackButtonClicked()
        }

        // Auto-advance: once a field holds exactly one character, focus jumps to the next field.
        // The fourth field has no watcher, so focus stays there after the last digit.
        firstNumber.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (firstNumber.text.toString().length == 1) {
                    secondNumber.requestFocus()
                }
            }
        })

        secondNumber.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (secondNumber.text.toString().length == 1) {
                    thirdNumber.requestFocus()
                }
            }
        })

        thirdNumber.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (thirdNumber.text.toString().length == 1) {
                    fourthNumber.requestFocus()
                }
            }
        })
    }

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(BCSignInFragmentVerifCodeViewModel::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    /**
     * Builds the code, rejects anything that is not exactly four characters with a toast, then
     * posts the code together with the session token kept in preferences. The asynchronous
     * callback branches on the status code and the Fuel Result.
     */
    private fun session() {
        val preferenceHelper = BBCPreferencesHelper(activity!!.applicationContext)
        val sessionCode = prepareSessionCode()
        if (sessionCode.isNullOrEmpty()) {
            Toast.makeText(activity!!.applicationContext, "Invalid code", Toast.LENGTH_SHORT).show()
            return
        }
        BBCAPIService.session(sessionCode, preferenceHelper.sessionToken).responseJson { _, response, result ->
            if (response.statusCode == -1) {
                activity?.let { Toast.makeText(it.applicationContext, "no internet", Toast.LENGTH_LONG).show() }
            } else {
                when (result) {
                    is Result.Failure -> {
                        if (response.statusCode == 502) {}
                        else {
                            when (response.statusCode) {
                                // Unprocessable request: the message shown is the "session_token"
                                // array taken from the "errors" object of the response body.
                                422 -> {
                                    val jsonasstring = String(response.data)
                                    val json = JSONObject(jsonasstring)
                                    val errorJson = BBCJsonUtils.getObjectValue(json, "errors")
                                    val errorString = BBCJsonUtils.getArrayValue(errorJson, "session_token")
                                    activity?.let { Toast.makeText(it.applicationContext, errorString.toString(), Toast.LENGTH_LONG).show() }
                                }
                                // Forbidden: the whole JSON body is shown as the message.
                                403 -> {
                                    val jsonasstring = String(response.data)
                                    val json = JSONObject(jsonasstring)
                                    activity?.let { Toast.makeText(it.applicationContext, json.toString(), Toast.LENGTH_LONG).show() }
                                }
                                502 -> {
                                    val jsonasstring = String(response.data)
                                    val json = JSONObject(jsonasstring)
                                    Toast.makeText(activity?.applicationContext, json.toString(), Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                    is Result.Success -> {
                        // The callback can arrive after the fragment has been detached, so nothing
                        // is stored unless an activity is still present.
                        if (activity != null) {
                            // The bearer token is the first value of the Authorization response
                            // header. It is saved to preferences before the body is processed, so
                            // later calls can authenticate.
                            val bearerToken = (response.headers["Authorization"] as ArrayList<String>)[0]
                            val preferenceHelperNew = BBCPreferencesHelper(activity!!.applicationContext)
                            preferenceHelperNew.bearerToken = bearerToken
                            val json = result.get().obj()
                            showResult(json)
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the trimmed text of the four fields in order and returns the empty string unless the
     * result is exactly four characters long. For example, "1","2","3","4" gives "1234". If the
     * third field is blank, "124" has length 3, so the method returns "" and session shows
     * "Invalid code".
     */
    private fun prepareSessionCode(): String {
        var sessionCode = ""
        sessionCode += firstNumber.text.toString().trim()
        sessionCode += secondNumber.text.toString().trim()
        sessionCode += thirdNumber.text.toString().trim()
        sessionCode += fourthNumber.text.toString().trim()

        if (sessionCode.length != 4) {
            return ""
        }
        return sessionCode
    }

    /**
     * A null body is ignored. Otherwise the method stores the user id in preferences and writes
     * the user record to Realm. Only after that does it tell the listener, using the "name" value
     * from the same user JSON.
     */
    private fun showResult(json: JSONObject?) {
        if (json == null) return
        val preferences = BBCPreferencesHelper(activity!!.applicationContext)
        val userJson = BBCJsonUtils.prepareSignUpUserJsonObject(json)
        preferences.userId = BBCJsonUtils.getIntValue(userJson, "id")
        val saveJson = BBCJsonUtils.prepareSignUpUserString(json)
        // executeTransaction runs the write synchronously on this thread, so the record is
        // committed before onCodeDoneButtonClicked fires.
        realm.executeTransaction( object: Realm.Transaction {
            override fun execute(realm: Realm) {
                // Inserts the user or updates an existing one that has the same primary key, so
                // signing in again does not create a duplicate.
                realm.createOrUpdateObjectFromJson(BBCUser::class.java, saveJson)
                Log.i("BeatboxerLog", "")
            }
        })
        val userName = BBCJsonUtils.getValue(userJson, "name")
        listener?.onCodeDoneButtonClicked(userName)
    }
}
