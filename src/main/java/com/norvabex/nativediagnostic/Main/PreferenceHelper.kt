package com.norvabex.nativediagnostic.Main

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norvabex.nativediagnostic.history.HistoryFragment
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.models.diagnostics.PDCommandDetails

/**
 * The user's theme choice and the saved diagnostic history, kept in the app's preferences.
 */
class PreferenceHelper private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True once the user has chosen a theme with the switch. */
    val isStateUpdated: Boolean
        get() = prefs.getBoolean(KEY_STATE_UPDATED, false)

    val isDarkMode: Boolean
        get() = prefs.getBoolean(KEY_DARK_MODE, false)

    fun setIsStateUpdated(stateUpdated: Boolean) {
        prefs.edit().putBoolean(KEY_STATE_UPDATED, stateUpdated).apply()
    }

    fun setIsDarkMode(darkMode: Boolean) {
        prefs.edit().putBoolean(KEY_DARK_MODE, darkMode).apply()
    }

    /** Adds one session, with the time it is saved, to the history. A null list saves nothing. */
    fun saveTestDetails(commandDetails: ArrayList<PDCommandDetails>?) {
        if (commandDetails == null) return
        val history = ArrayList(getTestDetails())
        history.add(
            HistoryFragment.CommandResponse(
                commandDetails.map { HistoryFragment.response(it.commandName ?: "", it.testStatus) },
                System.currentTimeMillis()
            )
        )
        prefs.edit().putString(KEY_HISTORY, Gson().toJson(history)).apply()
    }

    /** The saved sessions in the order they were saved. */
    fun getTestDetails(): List<HistoryFragment.CommandResponse> {
        val json = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        val type = object : TypeToken<List<HistoryFragment.CommandResponse>>() {}.type
        return Gson().fromJson(json, type)
    }

    companion object {
        private const val PREFS = "diag_preference_helper"
        private const val KEY_STATE_UPDATED = "is_state_updated"
        private const val KEY_DARK_MODE = "is_dark_mode"
        private const val KEY_HISTORY = "test_history"

        @JvmStatic
        fun getInstance(context: Context?): PreferenceHelper {
            return PreferenceHelper(context ?: APPIDiag.getAppContext())
        }
    }
}
