// Stands in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig and
// Firebase.remoteConfig). There is no config server here: a fetch fails as one without a network
// would, nothing new is activated, and every read returns the default value.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseNetworkException

class FirebaseRemoteConfig private constructor() {

    /** The values activated from a fetch, by key (none while no fetch can succeed). */
    private val activated = HashMap<String, String>()

    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    @Volatile
    private var lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET

    val info: FirebaseRemoteConfigInfo
        get() = FirebaseRemoteConfigInfo(lastFetchStatus, settings)

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Fetches the config and activates it; with no server to reach, the task fails. */
    fun fetchAndActivate(): Task<Boolean> {
        lastFetchStatus = LAST_FETCH_STATUS_FAILURE
        return Tasks.forException(FirebaseNetworkException("No Remote Config server is reachable"))
    }

    fun getString(key: String): String = synchronized(activated) { activated[key] } ?: DEFAULT_VALUE_FOR_STRING

    fun getBoolean(key: String): Boolean =
        synchronized(activated) { activated[key] }?.let { value ->
            when (value.lowercase()) {
                "1", "true", "t", "yes", "y", "on" -> true
                "0", "false", "f", "no", "n", "off", "" -> false
                else -> null
            }
        } ?: DEFAULT_VALUE_FOR_BOOLEAN

    companion object {
        const val DEFAULT_VALUE_FOR_STRING = ""
        const val DEFAULT_VALUE_FOR_BOOLEAN = false

        const val LAST_FETCH_STATUS_SUCCESS = -1
        const val LAST_FETCH_STATUS_NO_FETCH_YET = 0
        const val LAST_FETCH_STATUS_FAILURE = 1

        internal val instance by lazy { FirebaseRemoteConfig() }
    }
}

/** The state of the last fetch and the settings in use. */
class FirebaseRemoteConfigInfo internal constructor(
    val lastFetchStatus: Int,
    val configSettings: FirebaseRemoteConfigSettings
)

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance
