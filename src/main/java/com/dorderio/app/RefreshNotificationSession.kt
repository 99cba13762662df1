package com.dorderio.app

import com.dorderio.app.utilities.refreshUserSession

/**
 * Refreshes the user session for the application's shared session target.
 */
internal fun refreshNotificationSession() = Dorderio.sessionTarget.refreshUserSession()
