/*
 * Makes the same call as refreshNotificationSession: refreshUserProfile(null) on
 * Dorderio.sessionTarget.
 */
package com.dorderio.app

import com.dorderio.app.utilities.refreshUserProfile

internal fun refreshNotificationSessionAgain() = Dorderio.sessionTarget.refreshUserProfile(null)
