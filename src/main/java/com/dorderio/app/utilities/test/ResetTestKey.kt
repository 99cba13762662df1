package com.dorderio.app.utilities.test

import android.view.View

/**
 * Clears a test key set before, for recycled views whose item has no key.
 */
fun View?.resetTestKey() {
    this?.contentDescription = null
}

@JvmName("resetTestKeyOf")
fun resetTestKey(view: View?) = view.resetTestKey()
