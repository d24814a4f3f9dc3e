package com.app.beatbox_chatter.utils

import org.json.JSONArray
import org.json.JSONObject

class BBCJsonUtils {
    companion object {

        /**
         * The get* helpers throw JSONException when the key is missing or has the wrong type.
         */
        @JvmStatic
        fun prepareSignUpUserString(jsonObject: JSONObject): String = jsonObject.getJSONObject("user").toString()

        @JvmStatic
        fun prepareSignUpUserJsonObject(jsonObject: JSONObject): JSONObject = jsonObject.getJSONObject("user")

        /**
         * Both "session" and its "session_token" must be present.
         */
        @JvmStatic
        fun getSessionTokenFromJson(jsonObject: JSONObject): String = jsonObject.getJSONObject("session").getString(
            "session_token"
        )

        @JvmStatic
        fun getTokenType(jsonObject: JSONObject): String = jsonObject.getString("token_type")

        /**
         * The opt* helpers do not throw: a missing key gives an empty string here, 0 from
         * getIntValue and an empty object or array from the last two.
         */
        @JvmStatic
        fun getValue(jsonObject: JSONObject, key: String): String = jsonObject.optString(key)

        @JvmStatic
        fun getIntValue(jsonObject: JSONObject, key: String): Int = jsonObject.optInt(key)

        @JvmStatic
        fun getObjectValue(jsonObject: JSONObject, key: String): JSONObject = jsonObject.optJSONObject(key) ?: JSONObject()

        @JvmStatic
        fun getArrayValue(jsonObject: JSONObject, key: String): JSONArray = jsonObject.optJSONArray(key) ?: JSONArray()

    }
}
