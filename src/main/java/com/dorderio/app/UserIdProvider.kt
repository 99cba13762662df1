/*
 * Function object that returns the utilities userId on each call. Config uses it as the showcase
 * prefs provider.
 */
package com.dorderio.app

import com.dorderio.app.utilities.userId

internal object UserIdProvider : () -> String {
    override fun invoke() = userId
}
