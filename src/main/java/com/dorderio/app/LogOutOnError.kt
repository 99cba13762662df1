/*
 * Logs out the host activity; it is used as the sign-in error callback.
 */
package com.dorderio.app

import com.dorderio.app.utilities.logOut

fun SignIn.logOutOnError() {
    hostActivity.logOut()
}
