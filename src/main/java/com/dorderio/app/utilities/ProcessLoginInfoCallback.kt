/*
 * A no-argument callback that only runs processLoginInfoDone.
 */
package com.dorderio.app.utilities

internal object ProcessLoginInfoCallback : () -> Unit {
    override fun invoke() {
        processLoginInfoDone()
    }
}
