/*
 * Runs the blocking silent sign-in on an Anko background context, then hands whether it succeeded
 * to the completion on the UI thread.
 */
package com.dorderio.app.network

import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SilentSignInAsyncTask(val context: Context, val failedEndpoint: String, val completion: (Boolean) -> Unit) : (AnkoAsyncContext<Context>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<Context>) {
        val loggedIn = context.silentSignInWithStoredCredentials(failedEndpoint)
        it.uiThread { completion(loggedIn) }
    }
}
