/*
 * Runs two network steps of an attachment upload and reports each outcome through a
 * MediaUploaderInteraction. startUploadPhotoFlow asks the API to create an attachment of the given
 * type and hands the JSON reply on. startUploadToAWS sends a local file to a presigned URL and
 * passes the caller's publicUrl back on success. The class does not chain the two steps itself;
 * the caller starts each one. Each step has its own success, request-error and connection-error
 * callbacks.
 */
package com.app.beatbox_chatter.utils

import android.content.Context
import android.util.Log
import com.app.beatbox_chatter.fuel.BBCAPIService
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import org.json.JSONObject

class BBCMediaUploader(private val interact: MediaUploaderInteraction) {

    fun startUploadPhotoFlow(context: Context, userToken: String, mediaType: String) {
        BBCAPIService.createAttachments(innerToken = userToken, fileType = mediaType).responseJson { _, response, result ->
            if (response.statusCode == -1) {
                interact.onCreateAttachmentOnTheServerConnectionError()
                return@responseJson
            }

            when (result) {
                is Result.Success -> {
                    // obj() reads the response body as a JSON object, which is handed on together
                    // with the caller's context.
                    val jsonObject = result.get().obj()
                    interact.onCreateAttachmentOnTheServerRequestSuccess(jsonObject, context)
                }
                is Result.Failure -> {
                    var error = ""

                    // Only 401 and 422 reach the error callback; any other failure status calls
                    // nothing and logs the empty string.
                    when (response.statusCode) {
                        401, 422 -> {
                            error = if (response.statusCode == 401) {
                                response.responseMessage
                            } else {
                                response.responseMessage
                            }
                            interact.onCreateAttachmentOnTheServerRequestError()
                        }
                        else -> {
                        }
                    }

                    Log.i("BeatboxerLog", error)
                }
            }
        }
    }

    fun startUploadToAWS(context: Context, presignedUrl: String, filePath: String, publicUrl: String) {
        BBCAPIService.uploadAttachment(presignedUrl = presignedUrl, filePath = filePath).responseJson { _, response, result ->
            if (response.statusCode == -1) {
                interact.onUploadAttachmentToAWSConnectionError()
                return@responseJson
            }

            when (result) {
                is Result.Success -> {
                    // The URL passed on is the one the caller supplied, not anything read from the
                    // upload response.
                    interact.onUploadAttachmentToAWSRequestSuccess(publicUrl, context)
                }
                is Result.Failure -> {
                    var error = ""

                    // As in the first step, only 401 and 422 call the error callback; other
                    // failure statuses only log.
                    when (response.statusCode) {
                        401, 422 -> {
                            error = if (response.statusCode == 401) {
                                response.responseMessage
                            } else {
                                response.responseMessage
                            }
                            interact.onUploadAttachmentToAWSRequestError()
                        }
                        else -> {
                        }
                    }

                    Log.i("BeatboxerLog", error)
                }
            }
        }
    }

    /**
     * Each start call leads to at most one of its three callbacks, invoked from inside Fuel's
     * response handler.
     */
    interface MediaUploaderInteraction {
        fun onCreateAttachmentOnTheServerRequestSuccess(messageJSONObject: JSONObject, context: Context)

        fun onCreateAttachmentOnTheServerRequestError()

        fun onCreateAttachmentOnTheServerConnectionError()

        fun onUploadAttachmentToAWSRequestSuccess(publicUrl: String, context: Context)

        fun onUploadAttachmentToAWSRequestError()

        fun onUploadAttachmentToAWSConnectionError()
    }
}
