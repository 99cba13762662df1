package com.dorderio.app.network

import android.app.Activity
import com.dorderio.app.coroutines.CoroutineDispatchers
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.isLibraryUnlocked
import kotlinx.coroutines.withContext

/**
 * The signed-in user's details and workspace membership, read from the server and stored in the
 * user's preferences and the cache (fetchUserDetailsBody).
 */
class UserRepository(
    val apiClient: ApiClient,
    private val dispatchers: CoroutineDispatchers
) {

    /**
     * Reads the user's details, or with a [companyId] the user's membership in that workspace.
     * [isUnlocked] tells whether the library was unlocked before; [refresh] drops what is cached.
     * [activity] is the caller's screen: its loading stops when the fetch finds the library
     * newly unlocked (with no unlock order pending).
     */
    suspend fun fetchUserDetails(
        companyId: Long? = null,
        isUnlocked: () -> Boolean = { isLibraryUnlocked },
        refresh: Boolean = false,
        fromSilentSignIn: Boolean = false,
        recoveryFlowCurrentUserHash: String? = null,
        activity: Activity? = null
    ): UserDetailsResponse = withContext(dispatchers.io) {
        fetchUserDetailsBody(
            recoveryFlowCurrentUserHash,
            companyId != null,
            companyId ?: 1L,
            isUnlocked,
            fromSilentSignIn,
            refresh,
            activity
        )
    }

    suspend fun getUserDetails(): UserDetailsResponse = fetchUserDetails()

    /** The user's membership in [companyId], with [isActive] telling whether roles were active. */
    suspend fun fetchUserProfile(companyId: Long, isActive: () -> Boolean): UserDetailsResponse =
        fetchUserDetails(companyId, isActive)

    /** Loads the user's details, e.g. when the user's id in the workspace is not known yet. */
    suspend fun load(): UserDetailsResponse = fetchUserDetails()

    /** Reads the user's details again from the server. */
    suspend fun refreshUser(skipRequirementsCheck: Boolean = false): UserDetailsResponse =
        fetchUserDetails(refresh = true)
}
