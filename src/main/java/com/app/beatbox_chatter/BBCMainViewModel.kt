/*
 * Sends the stored user's id, name, optional coordinates and bearer token to the user update
 * endpoint, then reacts to the reply. The id and token come from preferences, the name from the
 * default Realm, and the request goes through BBCAPIService.updateUser with a JSON response
 * callback. A status of -1 shows a no-connection toast and ends handling. A 422 failure with an
 * "errors" field sets needRelogin to true for observers. No other outcome changes state, and each
 * call opens and closes its own Realm instance.
 */
package com.app.beatbox_chatter

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.app.beatbox_chatter.fuel.BBCAPIService
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject

class BBCMainViewModel: ViewModel() {

    /**
     * Only this view model writes it, and observers get the read-only needRelogin. It is set to
     * true on a qualifying 422 and is never reset to false here.
     */
    private val _needRelogin = MutableLiveData<Boolean>()
    val needRelogin: LiveData<Boolean>
        get() = _needRelogin

    fun updateUser(context: Context, savedLocation: Location?) {

        val preferenceHelper = BBCPreferencesHelper(context)
        val userId = preferenceHelper.userId

        var curUser: BBCUser? = null
        // curUser stays null when no stored user has this id, and the name then falls back to an
        // empty string. The instance is closed once the name is read.
        val defaultRealm = Realm.getDefaultInstance()
        defaultRealm.executeTransaction { realm ->
            curUser = realm.where(BBCUser::class.java).equalTo("id", userId).findFirst()
        }
        val updatedUserName = curUser?.name ?: ""
        defaultRealm.close()

        BBCAPIService.updateUser(
            userId,
            null,
            updatedUserName,
            if (savedLocation != null) {
                // Latitude and longitude are both taken from the same saved location or are both
                // null, so the request never carries one coordinate without the other.
                savedLocation.latitude
            } else{
                null
            },
            if (savedLocation != null) {
                savedLocation.longitude
            } else {
                null
            },
            preferenceHelper.bearerToken
        )
            .responseJson { _, response, result ->

                if (response.statusCode == -1) {
                    // The toast and the setting of _needRelogin below both assume the main thread,
                    // since LiveData.value may only be assigned there.
                    Toast.makeText(context, "No internet connection!", Toast.LENGTH_LONG).show()
                    return@responseJson
                }

                when (result) {
                    is Result.Failure -> {
                        // The raw reply bytes are decoded as UTF-8 before any JSON parsing, so an
                        // empty body becomes an empty string.
                        val responseBody = String(response.data, Charsets.UTF_8)

                        // update failed; a body that is not JSON, such as a gateway's HTML error
                        // page, has no error text to read.
                        try {
                            when (response.statusCode) {
                                422 -> {
                                    // getString throws JSONException when "errors" is absent,
                                    // which skips the next line. A 422 whose body is
                                    // {"message":"x"} therefore does not ask for a new login.
                                    val errorText = JSONObject(responseBody).getString("errors")

                                    _needRelogin.value = true
                                }
                                404 -> {
                                    val errorText = JSONObject(responseBody).getString("errors")
                                }
                                401 -> {
                                    val errorText = JSONObject(responseBody).getString("errors")
                                }
                                403 -> {
                                    val errorText = JSONObject(responseBody).getString("errors")
                                }
                                else -> {
                                    // For other statuses the body is only parsed. A non-JSON body
                                    // throws here and is caught below.
                                    JSONObject(responseBody).toString()
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                    is Result.Success -> {
                        // On success the body is parsed as a JSON object, and needRelogin keeps
                        // whatever value it had.
                        result.get().obj()
                    }
                }
            }
    }
}
