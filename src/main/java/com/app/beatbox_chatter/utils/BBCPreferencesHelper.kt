/*
 * Exposes typed properties over the default SharedPreferences for three tokens, a user id and two
 * flags. After construction each getter serves its in-memory copy. Each setter writes through with
 * apply(). A second helper instance keeps whatever it loaded at its own creation and will not see
 * later writes from this one.
 */
package com.app.beatbox_chatter.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class BBCPreferencesHelper(context: Context?) {

    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    // Values are read once on creation and kept in sync by the setters
    var deviceToken: String = preferences.getString(FFPrefKeys.DEVICE_TOKEN.preferencesKeyValue, "") ?: ""
        set(value) {
            field = value
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the setter does not block.
            preferences.edit().putString(FFPrefKeys.DEVICE_TOKEN.preferencesKeyValue, value).apply()
        }

    var sessionToken: String = preferences.getString(FFPrefKeys.SESSION_TOKEN.preferencesKeyValue, "") ?: ""
        set(value) {
            field = value
            preferences.edit().putString(FFPrefKeys.SESSION_TOKEN.preferencesKeyValue, value).apply()
        }

    /**
     * Reads -1 until an id has been saved.
     */
    var userId: Int = preferences.getInt(FFPrefKeys.USER_ID.preferencesKeyValue, -1)
        set(value) {
            field = value
            preferences.edit().putInt(FFPrefKeys.USER_ID.preferencesKeyValue, value).apply()
        }

    var bearerToken: String = preferences.getString(FFPrefKeys.BEARER_TOKEN.preferencesKeyValue, "") ?: ""
        set(value) {
            field = value
            preferences.edit().putString(FFPrefKeys.BEARER_TOKEN.preferencesKeyValue, value).apply()
        }

    var isStartSearchButtonClicked: Boolean = preferences.getBoolean(FFPrefKeys.START_SEARCH_BUTTON_CLICKED.preferencesKeyValue, false)
        set(value) {
            field = value
            preferences.edit().putBoolean(FFPrefKeys.START_SEARCH_BUTTON_CLICKED.preferencesKeyValue, value).apply()
        }

    /**
     * Defaults to true, so this reads true until something stores false.
     */
    var needFirstRequest: Boolean = preferences.getBoolean(FFPrefKeys.FIRST_REQUEST.preferencesKeyValue, true)
        set(value) {
            field = value
            preferences.edit().putBoolean(FFPrefKeys.FIRST_REQUEST.preferencesKeyValue, value).apply()
        }

    /**
     * These strings are the stored key names; changing one leaves values saved under the old name
     * unreachable. FIRST_LAUNCH has no property in this class.
     */
    enum class FFPrefKeys(val preferencesKeyValue: String) {
        DEVICE_TOKEN("data.source.prefs.DEVICE_TOKEN"),
        SESSION_TOKEN("data.source.prefs.SESSION_TOKEN"),
        USER_ID("data.source.prefs.USER_ID"),
        BEARER_TOKEN("data.source.prefs.BEARER_TOKEN"),

        FIRST_LAUNCH("data.source.prefs.FIRST_LAUNCH"),
        START_SEARCH_BUTTON_CLICKED("data.source.prefs.START_SEARCH_BUTTON_CLICKED"),
        FIRST_REQUEST("data.source.prefs.FIRST_REQUEST")

    }
}
