/*
 * Wraps the Firebase Remote Config singleton in one process-wide manager and offers typed reads of
 * two keys, plus dumps of every value with its source. The first use of remoteConfig applies the
 * settings and the in-code defaults. Once writing the defaults completes, one guarded
 * fetch-and-activate runs and logs all values if it succeeds. Each reader catches exceptions and
 * returns the default, false, a partial map or null.
 */
package com.norvabex.nativediagnostic.api

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.norvabex.nativediagnostic.logging.DLog

class RemoteConfigManager private constructor() {
    /**
     * Set before the fetch starts, so any later call to initializeConfig skips fetching. It stays
     * true even if that fetch fails, so after that only refreshConfig fetches again.
     */
    private var configInitialized = false
    
    /**
     * A minimum fetch interval of zero makes each fetchAndActivate ask the server rather than
     * reuse a cached result.
     */
    private val remoteConfig: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().apply {
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0L)
                .build()
            setConfigSettingsAsync(configSettings)
            
            // Set default values
            setDefaultsAsync(defaultConfig).addOnCompleteListener {
                initializeConfig()
            }
        }
    }

    companion object {
        private const val TAG = "RemoteConfigManager"
        private const val CONFIG_FETCH_INTERVAL = 3600L // 1 hour
        private const val KEY_PHONE_NUMBER = "phoneNumber"
        private const val KEY_ENABLE_CALL_SUPPORT = "enableCallSupport"
        private const val DEFAULT_PHONE_NUMBER = "5550100199"

        private val defaultConfig = mapOf(
            KEY_PHONE_NUMBER to DEFAULT_PHONE_NUMBER,
            KEY_ENABLE_CALL_SUPPORT to "false"
        )

        @Volatile
        private var INSTANCE: RemoteConfigManager? = null

        @JvmStatic
        fun getInstance(): RemoteConfigManager {
            // Double-checked locking: the volatile read skips the lock once the manager exists,
            // and the second check under the lock stops two threads that both saw null from
            // creating two managers.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RemoteConfigManager().also { INSTANCE = it }
            }
        }
    }

    private fun initializeConfig() {
        if (!configInitialized) {
            configInitialized = true
            remoteConfig.fetchAndActivate()
                .addOnSuccessListener {
                    DLog.d(TAG, "Initial remote config fetch and activate successful")
                    printAllConfigs()
                }
                .addOnFailureListener { exception ->
                    DLog.e(TAG, "Initial remote config fetch failed: ${exception.message}")
                }
        }
    }

    fun getPhoneNumber(): String {
        return try {
            // initializeConfig touches remoteConfig only after setting the flag. If this call runs
            // the lazy setup, the defaults listener later finds the flag set and does not fetch
            // again.
            if (!configInitialized) {
                initializeConfig()
            }
            val rawValue = remoteConfig.getString(KEY_PHONE_NUMBER)
            DLog.d(TAG, "Raw config value for phoneNumber: $rawValue")
            // Firebase returns an empty string for a key with no remote or default value, so empty
            // counts as unset: "" gives DEFAULT_PHONE_NUMBER, and any other string is returned
            // unchanged.
            val value = if (rawValue.isNotEmpty()) {
                DLog.d(TAG, "Using remote config phone number: $rawValue")
                rawValue
            } else {
                DLog.d(TAG, "Using default phone number: $DEFAULT_PHONE_NUMBER")
                DEFAULT_PHONE_NUMBER
            }
            value
        } catch (e: Exception) {
            DLog.e(TAG, "Error getting phone number from remote config: ${e.message}")
            DEFAULT_PHONE_NUMBER
        }
    }

    fun isCallSupportEnabled(): Boolean {
        return try {
            val rawValue = remoteConfig.getString(KEY_ENABLE_CALL_SUPPORT)
            DLog.d(TAG, "Call support config value: $rawValue")
            // toBoolean is true only for "true" in any letter case; "1", "yes" and "" all give
            // false.
            rawValue.toBoolean()
        } catch (e: Exception) {
            DLog.e(TAG, "Error getting call support config: ${e.message}")
            false
        }
    }

    fun refreshConfig() {
        try {
            // Ignores configInitialized, so each call starts another fetch. The method returns
            // before the fetch ends, and the outcome is only logged.
            remoteConfig.fetchAndActivate()
                .addOnSuccessListener {
                    DLog.d(TAG, "Config refresh successful")
                    printAllConfigs()
                }
                .addOnFailureListener { exception ->
                    DLog.e(TAG, "Config refresh failed: ${exception.message}")
                }
        } catch (e: Exception) {
            DLog.e(TAG, "Error refreshing remote config: ${e.message}")
        }
    }

    fun printAllConfigs() {
        try {
            DLog.d(TAG, "-------- Remote Config Values --------")
            val allConfigs = remoteConfig.all
            allConfigs.forEach { (key, value) ->
                val source = when (value.source) {
                    FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> "STATIC"
                    FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> "DEFAULT"
                    FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> "REMOTE"
                    else -> "UNKNOWN"
                }
                DLog.d(TAG, "$key = $source: ${value.asString()}")
                if (key == KEY_PHONE_NUMBER) {
                    DLog.d(TAG, "Phone number value details - Source: $source, Value: ${value.asString()}, Is string: ${value.source}, Raw: $value")
                }
            }
            DLog.d(TAG, "------------------------------------")
        } catch (e: Exception) {
            DLog.e(TAG, "Error printing configs: ${e.message}")
        }
    }

    /**
     * Maps each key to (value, source label); before any fetch, for example, phoneNumber maps to
     * (its default, "DEFAULT"). If an exception is thrown mid-loop, the entries added so far are
     * returned.
     */
    fun getAllConfigValues(): Map<String, Pair<String, String>> {
        val configs = mutableMapOf<String, Pair<String, String>>()
        try {
            val allConfigs = remoteConfig.all
            allConfigs.forEach { (key, value) ->
                val source = when (value.source) {
                    FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> "STATIC"
                    FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> "DEFAULT"
                    FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> "REMOTE"
                    else -> "UNKNOWN"
                }
                configs[key] = Pair(value.asString(), source)
            }
        } catch (e: Exception) {
            DLog.e(TAG, "Error getting all config values: ${e.message}")
        }
        return configs
    }

    /**
     * A key with no value still yields a pair, ("", "STATIC"); null comes back only when reading
     * throws.
     */
    fun getConfigValue(key: String): Pair<String, String>? {
        return try {
            val value = remoteConfig.getValue(key)
            val source = when (value.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> "STATIC"
                FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> "DEFAULT"
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> "REMOTE"
                else -> "UNKNOWN"
            }
            Pair(value.asString(), source)
        } catch (e: Exception) {
            DLog.e(TAG, "Error getting config value for key $key: ${e.message}")
            null
        }
    }
}
