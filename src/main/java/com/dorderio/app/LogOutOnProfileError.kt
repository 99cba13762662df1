/*
 * Logs out the host activity, the same action as logOutOnError.
 */
package com.dorderio.app

import com.dorderio.app.utilities.logOut

fun SignIn.logOutOnProfileError() {
    hostActivity.logOut()
}
