/*
 * Calls refreshUserProfile on Dorderio.sessionTarget with null and returns the result of that
 * call.
 */
package com.dorderio.app

import com.dorderio.app.utilities.refreshUserProfile

internal fun refreshNotificationSession() = Dorderio.sessionTarget.refreshUserProfile(null)
