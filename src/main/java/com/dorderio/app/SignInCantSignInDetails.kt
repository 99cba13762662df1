/*
 * Writes sign-in failure details into a given JSON object: a combined reason, plus a token and
 * error details when each is present.
 */
package com.dorderio.app

import com.dorderio.app.utilities.toJsonSafe
import com.dorderio.core.util.errorDetails
import org.json.JSONObject

class SignInCantSignInDetails(
    private val flow: String,
    private val newUser: Boolean,
    private val reason: String,
    private val token: String?,
    private val error: Throwable?
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        // For example, flow "email", a new user and reason "503" give "email_register_503". A null
        // token or error leaves its key out.
        json.put("reason", "${flow}_${if (newUser) "register" else "sign_in"}_$reason")
        token?.let { json.put("token", it) }
        error?.let { json.put("error", errorDetails(it).toJsonSafe) }
    }
}
