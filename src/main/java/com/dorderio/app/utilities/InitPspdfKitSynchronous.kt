/*
 * Returns false for every Context and has no other effect.
 */
package com.dorderio.app.utilities

import android.content.Context

internal fun Context.initPspdfKitSynchronous(): Boolean {
    return false
}
