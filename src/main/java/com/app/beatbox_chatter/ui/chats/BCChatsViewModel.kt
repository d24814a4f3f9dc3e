package com.app.beatbox_chatter.ui.chats

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.app.beatbox_chatter.fuel.BBCAPIService
import com.app.beatbox_chatter.models.BBCChat
import com.app.beatbox_chatter.utils.BBCJsonUtils
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.realm.Realm
import io.realm.RealmList

import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches conversations, stores them in Realm and publishes them. Failures go to errorResult, and
 * a 401 also sets needLogout.
 */
class BCChatsViewModel : ViewModel() {
    /**
     * Taken once when the ViewModel is created and tied to the creating thread; closed in onCleared.
     */
    private var realm: Realm = Realm.getDefaultInstance()
    private val _chatsResult = MutableLiveData<List<BBCChat>>()
    val chatsResult: LiveData<List<BBCChat>> = _chatsResult

    private val _errorResult = MutableLiveData<String>()
    val errorResult: LiveData<String> = _errorResult

    private val _needLogout = MutableLiveData<Boolean>()
    val needLogout: LiveData<Boolean> = _needLogout

    fun getChatsListFromServer(name: String?, context: Context) {
        val pref = BBCPreferencesHelper(context)
        BBCAPIService.conversations(pref.bearerToken, name)
                .responseJson { _, response, result ->
                    if (response.statusCode == -1){
                        _errorResult.value = "Error connection!"
                        return@responseJson
                    }
                    when (result){
                        is Result.Failure -> {
                            _errorResult.value = try {
                                when(response.statusCode){
                                    401 -> {
                                        // A 401 posts an empty error string together with the logout
                                        // signal.
                                        _needLogout.value = true
                                        ""
                                    }
                                    // These codes are expected to carry an "error" field. Other
                                    // failures post the whole body. A non-JSON body, or one without
                                    // that field, posts the failure's own message instead.
                                    422, 403, 404 -> JSONObject(String(response.data)).getString("error")
                                    else -> JSONObject(String(response.data)).toString()
                                }
                            } catch (e: JSONException) {
                                result.error.message
                            }
                        }
                        is Result.Success -> {
                            val data = result.get().obj()
                            saveChats(data, context)
                        }
                    }
                }
    }

    /**
     * A null response body is ignored, and nothing is published, as is any answer after onCleared.
     */
    private fun saveChats(message: JSONObject?, context: Context) {
        // An answer that arrives after the ViewModel was cleared finds the Realm closed.
        if (realm.isClosed) return
        message?.let {

                val jsonArray = BBCJsonUtils.getValue(message, "conversations")
                val typeChatList = object : TypeToken<List<BBCChat>>() {}.type
                val chats = Gson().fromJson<List<BBCChat>>(jsonArray, typeChatList)
                val results = RealmList<BBCChat>()
                results.addAll(chats)

                // Inserts or updates by primary key and runs synchronously. The Gson objects, not
                // the Realm copies, are published after it commits.
                realm.executeTransaction { it.copyToRealmOrUpdate(results)
                    Log.i("BeatboxerLog", "")}
                _chatsResult.value = chats
        }
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }
}
