package com.dorderio.app.ui

import com.dorderio.app.model.ServerStatus
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.logOut
import com.dorderio.core.base.appContextOrNull

/**
 * Reacts to errors that concern the whole app rather than one request: the platform reporting an
 * unexpected status, and the server refusing the user (rate limit).
 */
interface GlobalErrorHandler {

    /** The platform's status page reports a status other than OK. */
    suspend fun handleServerStatusError(error: ServerStatus)

    /**
     * The server keeps refusing this user: the user is logged out with the ban flow, whose sign-in
     * screen tells them to contact support. Called on the main thread.
     */
    fun onUserBanned() {
        appContextOrNull?.logOut(LogOutFlow.BAN)
    }
}
