/*
 * Profile editing state for a screen. It sends name, status and location changes to the server and
 * publishes the saved user, and it runs the avatar upload chain. That chain goes from
 * startUploadPhotoMedia through the uploader's attachment callback and the AWS upload to
 * userAvatar, and ends by linking the new media to the stored user. One Realm instance and the
 * remembered photo path are shared across these steps, so startUploadPhotoMedia must run before
 * its callbacks arrive. needShowProgress is only ever set to false here, once a server request
 * completes.
 */
package com.app.beatbox_chatter.ui.profile

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.app.beatbox_chatter.fuel.BBCAPIService
import com.app.beatbox_chatter.models.BBCMedia
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.utils.BBCJsonUtils
import com.app.beatbox_chatter.utils.BBCMediaUploader
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject

/**
 * Also serves as the callback listener for its own BBCMediaUploader, so each upload step reports
 * back into this class.
 */
class BCProfileViewModel: ViewModel(), BBCMediaUploader.MediaUploaderInteraction {

    /**
     * Holds the Realm-managed user after a profile update or avatar save. The avatar path can emit
     * null when no stored user matches the saved id.
     */
    private val _userResult = MutableLiveData<BBCUser>()
    val userResult: LiveData<BBCUser> = _userResult

    /**
     * Set to true only when a 422 reports that the name is taken, and never reset to false in this
     * class.
     */
    private val _userNameError = MutableLiveData<Boolean>()
    val userNameError: LiveData<Boolean> = _userNameError

    private val _needShowProgress = MutableLiveData<Boolean>()
    val needShowProgress: LiveData<Boolean> = _needShowProgress

    /**
     * Opened once when the view model is created and used for every local write below.
     */
    private var realm:Realm = Realm.getDefaultInstance()

    fun updateUser(context:Context, userName:String, userStatus:String, lat:Double, lon:Double){
        val prefs = BBCPreferencesHelper(context)

        // The user id and bearer token come from preferences. Status is passed ahead of name in
        // this call.
        BBCAPIService.updateUser(prefs.userId,userStatus,userName, lat,lon,prefs.bearerToken).responseJson{ _, response, result ->

            _needShowProgress.value = false
            when{
                // A status of -1 is treated as no connection, so the body is not read at all.
                response.statusCode == -1 -> {
                    Toast.makeText(context, "no internet", Toast.LENGTH_LONG).show()
                }
                else -> {
                    when(result) {
                        is Result.Failure -> when (response.statusCode) {
                            // The 401, 403 and 404 branches expect a JSON object body with a
                            // string field "errors" and show it as the toast text.
                            401 -> {
                                val errorString = String(response.data)
                                val errorMessage = JSONObject(errorString).getString("errors")
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }

                            403 -> {
                                val errorString = String(response.data)
                                val errorMessage = JSONObject(errorString).getString("errors")
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }

                            404 -> {
                                val errorString = String(response.data)
                                val errorMessage = JSONObject(errorString).getString("errors")
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }

                            // Here "errors" is an object of field names mapped to message arrays,
                            // and only the first "name" message is checked. For example,
                            // {"errors":{"name":["has already been taken"]}} raises userNameError.
                            // Any other 422 shows nothing.
                            422 -> {
                                val errorString = String(response.data)
                                val errorsObject = JSONObject(errorString).optJSONObject("errors")
                                val nameValue = errorsObject?.optJSONArray("name")?.get(0)
                                if (nameValue=="has already been taken"){
                                   _userNameError.value = true
                                }
                            }

                            else -> {
                                val errorString = String(response.data)
                                // Unlisted statuses show the whole JSON body as the toast text, or
                                // the status text when the body is not JSON.
                                val errorMessage = try { JSONObject(errorString).toString() } catch (e: JSONException) { response.responseMessage }

                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }
                        }

                        is Result.Success -> {
                            // The successful body is read as a JSON object and may be null, which
                            // showResult ignores.
                            val messageJSONObject = result.get().obj()

                            showResult(messageJSONObject)
                        }
                    }
                }
            }
        }
    }
    /**
     * Turns the server's user JSON into a string with BBCJsonUtils, then upserts it by primary key
     * through createOrUpdateObjectFromJson.
     */
    private fun showResult(message:JSONObject?){
        if (message != null) {
            val userString = BBCJsonUtils.prepareSignUpUserString(message)
            var user: BBCUser? = null
            // executeTransaction runs synchronously, so user is already assigned when it is
            // published on the next statement.
            realm.executeTransaction { r ->
                user = r.createOrUpdateObjectFromJson(BBCUser::class.java, userString)
            }
            _userResult.value = user
        }
    }

    /**
     * The local path of the chosen photo, kept until the attachment callback needs it for the AWS
     * upload.
     */
    private var mediaPhotoPath:String? = null

    private var mediaUploader:BBCMediaUploader? = BBCMediaUploader(this)

    fun startUploadPhotoMedia(userToken:String, mediaUri: Uri?, context: Context){
        // Uri.path takes only the path part of the Uri, and it is null when mediaUri is null. A
        // null path later stops the AWS step.
        mediaPhotoPath = mediaUri?.path
        mediaUploader?.startUploadPhotoFlow(context, userToken, "image.jpg")
    }

    /**
     * Connection and request errors in the upload chain are only logged. They show no toast and
     * leave needShowProgress unchanged.
     */
    override fun onCreateAttachmentOnTheServerConnectionError() {
        Log.i("BeatboxerLog", "onCreateAttachmentOnTheServerConnectionError")
    }

    override fun onCreateAttachmentOnTheServerRequestError() {
        Log.i("BeatboxerLog", "onCreateAttachmentOnTheServerRequestError")
    }

    override fun onCreateAttachmentOnTheServerRequestSuccess(
        messageJSONObject: JSONObject,
        context:Context
    ) {
        // Expects {"attachment":{"presigned_url":…,"public_url":…}} in the server reply.
        val attachmentObject: JSONObject? = messageJSONObject.opt("attachment") as JSONObject?
        val presignedUrl:Any? = attachmentObject?.opt("presigned_url")
        val publicUrl: Any? = attachmentObject?.opt("public_url")

        // The AWS upload starts only when both URLs and the photo path are present. Otherwise the
        // chain stops silently.
        if (presignedUrl!=null && publicUrl!=null && mediaPhotoPath != null){
            mediaUploader?.startUploadToAWS(context, presignedUrl as String, mediaPhotoPath!!, publicUrl as String)
        }
    }

    override fun onUploadAttachmentToAWSConnectionError() {
        Log.i("BeatboxerLog", "onUploadAttachmentToAWSConnectionError")
    }

    override fun onUploadAttachmentToAWSRequestError() {
        Log.i("BeatboxerLog", "onUploadAttachmentToAWSRequestError")
    }

    /**
     * After the file reaches the presigned URL, its public URL is registered as the user's avatar
     * on the server.
     */
    override fun onUploadAttachmentToAWSRequestSuccess(publicUrl: String, context:Context) {
        userAvatar(publicUrl, context)
    }

    private fun userAvatar(publicUrl: String, context:Context){
        val prefs = BBCPreferencesHelper(context)
        // Follows the same status handling as updateUser, with two differences. Error text is read
        // from a field named "error" rather than "errors", 422 shows it as a toast, and a -1
        // status does nothing.
        BBCAPIService.createUserAvatar(prefs.bearerToken, prefs.userId, publicUrl).responseJson{ _, response, result ->
            _needShowProgress.value = false
            when{
                response.statusCode == -1 -> {}
                else -> {
                    when(result) {
                        is Result.Failure -> when (response.statusCode) {
                            401 -> {
                                val errorString = String(response.data)
                                val errorMessage = JSONObject(errorString).getString("error")
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }

                            403 -> {
                                val errorString = String(response.data)
                                val errorMessage = JSONObject(errorString).getString("error")
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }

                            404 -> {
                                val errorString = String(response.data)
                                val errorMessage = JSONObject(errorString).getString("error")
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }

                            422 -> {
                                val errorString = String(response.data)
                                val errorMessage = JSONObject(errorString).getString("error")
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }

                            else -> {
                                val errorString = String(response.data)
                                val errorMessage = try { JSONObject(errorString).toString() } catch (e: JSONException) { response.responseMessage }
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }
                        }

                        is Result.Success -> {
                            val messageJSONObject = result.get().obj()

                            saveAvatarToUser(messageJSONObject, context)
                        }
                    }
                }
            }
        }
    }
    /**
     * Reads the "avatar" object and finds the current user by the id in preferences. It then
     * upserts the media and links it to the user, all in one transaction. If no user matches, the
     * media is still stored but left unlinked.
     */
    private fun saveAvatarToUser(avatarObject:JSONObject?, context: Context){
        if (avatarObject!=null){
            val myId = BBCPreferencesHelper(context).userId
            val avatarJson = BBCJsonUtils.getObjectValue(avatarObject, "avatar")
            var user: BBCUser? = null
            realm.executeTransaction {
                user = it.where(BBCUser::class.java).equalTo("id", myId).findFirst()
                val avatar = it.createOrUpdateObjectFromJson(BBCMedia::class.java, avatarJson)
                user?.avatar = avatar
            }
            _userResult.value = user

        }
    }
}
