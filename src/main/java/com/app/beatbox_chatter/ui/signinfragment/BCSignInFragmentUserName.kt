/*
 * Runs the sign-in step where the user types a name and sends it to the server as an update of
 * their account. The Next button first checks that the trimmed name is not blank, then calls
 * BBCAPIService.updateUser with the user id and bearer token kept in BBCPreferencesHelper. The
 * reply is sorted by status code into toasts or a duplicate-name dialog. On success the returned
 * user JSON is written to Realm and the host activity is told to move on. The host must implement
 * SignInFragmentUserNameInteraction, and views are bound in onCreateView before their listeners
 * are set.
 */
package com.app.beatbox_chatter.ui.signinfragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.analitics.BBCAnalytics
import com.app.beatbox_chatter.analitics.BBCAnalyticsCustomValues
import com.app.beatbox_chatter.customviews.BCCustomButton
import com.app.beatbox_chatter.fuel.BBCAPIService
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.utils.BBCJsonUtils
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject

class BCSignInFragmentUserName : Fragment() {

    /**
     * Set in onActivityCreated; being lateinit, reading it before then throws.
     */
    private lateinit var viewModel: BCSignInFragmentUserNameViewModel

    private lateinit var nextButton: BCCustomButton
    private lateinit var backButton: ImageButton
    private lateinit var userName: EditText
    private lateinit var nameLayout: TextInputLayout
    /**
     * Host callback set in onAttach; nullable, so every call goes through a safe call.
     */
    private var listener : SignInFragmentUserNameInteraction? = null
    private lateinit var mFirebaseAnalytics : FirebaseAnalytics
    /**
     * Opened when the fragment object is constructed; showResult writes the updated user through
     * it.
     */
    private var realm = Realm.getDefaultInstance()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Adding this fragment to an activity without the interface fails at attach time instead
        // of later on a button press.
        listener = if (context is SignInFragmentUserNameInteraction) {
            context
        } else {
            throw RuntimeException("$context must implement SignInFragmentUserNameInteraction")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.sign_in_fragment_user_name_fragment, container, false)
        // Views must be bound first because the listeners read the lateinit view fields.
        initViews(view)
        initListeners()

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!.applicationContext)

        if (activity != null){
            // Logs a screen view under the USERNAME title.
            BBCAnalytics.screenEvent(activity!!, BBCAnalyticsCustomValues.USERNAME.customTitle, mFirebaseAnalytics)
        }

        return view
    }

    private fun initViews(view: View) {
        nextButton= view.findViewById(R.id.next_button)
        backButton = view.findViewById(R.id.back_name_button)
        userName = view.findViewById(R.id.input_name)
        nameLayout = view.findViewById(R.id.input_layout_name)
    }

    private fun initListeners() {

        nextButton.setOnClickListener {
            // This toast does not stop the handler; validateName below still runs. Input of three
            // spaces gets no toast, because it is not empty, but it fails the trimmed check there.
            if (userName.text.isNullOrEmpty()){
                Toast.makeText(activity!!.applicationContext, "Need enter name", Toast.LENGTH_SHORT).show()
            }

            // Only a name with non-blank content reaches the network call.
            if (validateName()){
                updateUser()
            }
        }

        backButton.setOnClickListener {

            // Back navigation is left entirely to the host.
            listener?.onNameBackButtonClicked()
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same instance survives configuration changes.
        viewModel = ViewModelProvider(this).get(BCSignInFragmentUserNameViewModel::class.java)
    }

    /**
     * Sends only the name; the other updatable fields go as null. The id and token are read from
     * preferences at the time of each click.
     */
    private fun updateUser(){
        val appPreferences = BBCPreferencesHelper(this.activity!!.applicationContext)
        BBCAPIService.updateUser(appPreferences.userId, null, userName.text.toString(), null, null, appPreferences.bearerToken)
            .responseJson { _, response, result ->
                when{
                    // A status of -1 means no HTTP response arrived. It is tested before the
                    // failure branch, so such errors never reach the status-code switch.
                    response.statusCode == -1 -> {
                        activity?.let { Toast.makeText(it.applicationContext, "no internet", Toast.LENGTH_LONG).show() }
                    }
                    result is Result.Failure -> {
                        when(response.statusCode){
                            // Expects {"errors":{"name":[...]}}. The dialog appears only when the
                            // first name error is exactly this text and the screen is still shown;
                            // any other 422 shows nothing.
                            422 -> {
                                val jsonBody = String(response.data)
                                val jObjError = JSONObject(jsonBody).optJSONObject("errors")
                                val jsonString = jObjError?.optJSONArray("name")?.get(0)

                                // jsonString is Any?, so the comparison uses equals: a missing
                                // array, a null or a non-string never matches.
                                if (jsonString == "has already been taken" && context != null){
                                    // create() already returns the dialog, so the calls below
                                    // configure it directly before show(). Because it is not
                                    // cancelable, only the button closes it.
                                    val builder = AlertDialog.Builder(context).create()
                                    builder.setCancelable(false)
                                    builder.setTitle("This username already exists")
                                    builder.setMessage("Please try another one")
                                    builder.setButton(
                                        "Yes"
                                    ) { dialog, _ -> dialog.dismiss() }
                                    builder.show()
                                }

                            }
                            401 -> {
                                val jsonBody = String(response.data)
                                // getString throws JSONException when the body has no "errors"
                                // key. The 404 branch uses optString, which gives an empty message
                                // instead.
                                val jObjError = JSONObject(jsonBody).getString("errors")

                                activity?.let { Toast.makeText(it.applicationContext, jObjError, Toast.LENGTH_LONG).show() }
                            }
                            403 -> {
                                val jsonBody = String(response.data)
                                val jObjError = JSONObject(jsonBody).getString("errors")
                                activity?.let { Toast.makeText(it.applicationContext, jObjError, Toast.LENGTH_LONG).show() }
                            }
                            404 -> {
                                val jsonBody = String(response.data)
                                val jObjError = JSONObject(jsonBody).optString("errors")
                                activity?.let { Toast.makeText(it.applicationContext, jObjError, Toast.LENGTH_LONG).show() }
                            }
                            else -> {
                                val jsonBody = String(response.data)
                                // Any other failure shows the whole response body re-serialised,
                                // or the status text when the body is not JSON.
                                val jObjError = try { JSONObject(jsonBody).toString() } catch (e: JSONException) { response.responseMessage }
                                activity?.let { Toast.makeText(it.applicationContext, jObjError, Toast.LENGTH_LONG).show() }
                            }
                        }

                    }
                    result is Result.Success -> {

                        // obj() parses the body as a JSONObject for showResult.
                        val data = result.get().obj()
                        showResult(data)
                    }
                }
            }
    }

    /**
     * A null body does nothing: nothing is stored and the host is not notified.
     */
    private fun showResult(message: JSONObject?) {
        if (message != null){
            // BBCJsonUtils turns the response into the JSON string that Realm stores as a BBCUser.
            val json = BBCJsonUtils.prepareSignUpUserString(message)

            realm.executeTransaction {
                // createOrUpdate replaces any stored BBCUser with the same primary key. Realm
                // requires BBCUser to declare one for this call.
                it.createOrUpdateObjectFromJson(BBCUser::class.java, json)
            }
            // executeTransaction is synchronous, so the host is notified only after the write has
            // committed.
            listener?.onNameDoneButtonClicked()
        }
    }

    /**
     * Blankness is judged on the trimmed text, but updateUser sends it untrimmed. " Ann " passes
     * and is sent with its spaces.
     */
    private fun validateName(): Boolean {
        val fullName = userName.text.toString()
        return if (fullName.trim().isEmpty()) {
            nameLayout.error = "Invalid Name!"
            requestFocus(userName)
            false

        } else {
            // Clears any error left by an earlier failed attempt.
            nameLayout.isErrorEnabled = false
            true
        }
    }



    private fun requestFocus(view: View) {
        // The keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus()) {
            activity!!.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    interface SignInFragmentUserNameInteraction{
        fun onNameBackButtonClicked()
        fun onNameDoneButtonClicked()
    }

    companion object {
        /**
         * Takes no arguments, so nothing needs to be restored from a Bundle.
         */
        fun newInstance() = BCSignInFragmentUserName()
    }
}
