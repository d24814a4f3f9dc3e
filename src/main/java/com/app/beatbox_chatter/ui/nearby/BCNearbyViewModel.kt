/*
 * Loads nearby users and opens conversations through BBCAPIService with the stored bearer token,
 * writes the returned JSON into Realm and hands Gson-parsed models to the UI through LiveData.
 * nearbyUsersFromServer numbers each call so that only the newest request reaches usersResult by
 * way of showResult. createChat has no such guard and publishes every answer to createChatResult.
 * Failures show a Toast whose text depends on the HTTP status, and status -1 is taken as no
 * connection. Both callbacks set LiveData.value directly and use the Context and Realm passed in,
 * so they must run on the main thread while those objects are still usable.
 */
package com.app.beatbox_chatter.ui.nearby

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.app.beatbox_chatter.fuel.BBCAPIService
import com.app.beatbox_chatter.models.BBCChat
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.utils.BBCJsonUtils
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject

class BCNearbyViewModel : ViewModel() {

    private val _usersResult = MutableLiveData<List<BBCUser>>()
    val usersResult : LiveData<List<BBCUser>> = _usersResult
    private val _createChatResult = MutableLiveData<BBCChat>()
    val createChatResult : LiveData<BBCChat> = _createChatResult

    /**
     * Counts nearby requests. For example, calls for page 1 and then page 2 take 1 and 2, and a
     * late answer tagged 1 is dropped once this holds 2.
     */
    private var lastNearbyRequest = 0

    fun nearbyUsersFromServer(context: Context, realm: Realm, userId : Int, pageNumber: Int, userName: String?) {
        val prefs = BBCPreferencesHelper(context)
        // Each successful page replaces usersResult with that page's users only; nothing is
        // appended here. Only the newest request's answer is published: the list appends every
        // page it gets, so an older page 1 still on its way would show twice.
        val request = ++lastNearbyRequest
        BBCAPIService.nearbyUsers(userName, prefs.bearerToken, pageNumber).responseJson {
            _, response, result ->
            if (request != lastNearbyRequest) return@responseJson
            // Fuel reports -1 when no HTTP response came back at all.
            if (response.statusCode == -1) {
                Toast.makeText(context, "no internet",Toast.LENGTH_LONG).show()
            } else {
                if (result is Result.Failure) {
                    val message :String
                    when (response.statusCode) {
                        401 -> {
                            // 401 and 404 expect a JSON body with an "errors" string. A body
                            // without one makes JSONObject or getString throw inside the callback.
                            message = JSONObject(String(response.data)).getString("errors")
                        }
                        403 -> {
                            // 403 shows a Toast with empty text.
                            message = ""
                        }
                        404 -> {
                            message =  JSONObject(String(response.data)).getString("errors")
                        }
                        else -> {
                            // Other failure statuses show the whole JSON body, or the status text
                            // when the body is not JSON (a proxy's error page).
                            message = try { JSONObject(String(response.data)).toString() } catch (e: JSONException) { response.responseMessage }
                        }
                    }
                    Toast.makeText(context, message,Toast.LENGTH_LONG).show()
                } else if(result is Result.Success) {
                    val data = result.get()
                    val message = data.obj()
                    showResult(message, realm)
                }
            }
        }
    }

    /**
     * A null body publishes nothing, so observers keep the previous list.
     */
    private fun showResult(message: JSONObject?, realm: Realm) {
        message?.let {
            val usersJson = BBCJsonUtils.getArrayValue(message,"users")
            realm.executeTransaction(object :Realm.Transaction {
                override fun execute(realm: Realm) {
                    // Realm upserts each user by primary key, so BBCUser must declare one; users
                    // seen on earlier pages are updated rather than duplicated.
                    realm.createOrUpdateAllFromJson(BBCUser::class.java, usersJson)
                }
            })
            val listType = object : TypeToken<List<BBCUser>>() {}.type
            // The same JSON is parsed again with Gson, so the list handed to the UI holds plain
            // objects that are not bound to this Realm or its thread.
            val users : List<BBCUser> = Gson().fromJson(usersJson.toString() ,listType)
            _usersResult.value = users
        }
    }


    fun createChat(context: Context, opponentId: Int, realm: Realm) {
        val prefs = BBCPreferencesHelper(context)
        BBCAPIService.createConversation(prefs.bearerToken, opponentId).responseJson {
            _, response, result ->
            if (response.statusCode == -1) {
                Toast.makeText(context, "no internet",Toast.LENGTH_LONG).show()
            } else {
                if (result is Result.Failure) {
                    val message :String
                    when (response.statusCode) {
                        // Unlike the nearby call, 422 and 403 here also read the "errors" string
                        // from the body.
                        401, 422 -> {
                            message = JSONObject(String(response.data)).getString("errors")
                        }
                        403 -> {
                            message = JSONObject(String(response.data)).getString("errors")
                        }
                        404 -> {
                            message =  JSONObject(String(response.data)).getString("errors")
                        }
                        else -> {
                            message = try { JSONObject(String(response.data)).toString() } catch (e: JSONException) { response.responseMessage }
                        }
                    }
                    Toast.makeText(context, message,Toast.LENGTH_LONG).show()
                } else if(result is Result.Success) {
                    val data = result.get()
                    val message = data.obj()

                    val conversationJson =  BBCJsonUtils.getValue(message, "conversation")
                    // The chat is parsed with Gson before the Realm write, so the published
                    // BBCChat is a plain copy and not the managed row.
                    val chat = Gson().fromJson(conversationJson, BBCChat::class.java)
                    realm.executeTransaction(object :Realm.Transaction {
                        override fun execute(realm: Realm) {
                            realm.createOrUpdateObjectFromJson(BBCChat::class.java, conversationJson)
                        }
                    })
                    Log.i("BeatboxerLog", "")
                    // Every successful answer is posted, even when an earlier createChat call is
                    // still in flight, so observers may receive several chats in the order the
                    // answers arrive.
                    _createChatResult.value = chat
                }
            }
        }
    }
}
