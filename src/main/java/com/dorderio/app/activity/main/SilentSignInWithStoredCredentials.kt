package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Company
import com.dorderio.app.network.silentSignInWithStoredCredentials
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Signs the user in again with the locally stored credentials, after [failedEndpoint] was refused; gives whether
 * that worked and the active company afterwards.
 */
suspend fun DesignEditorActivity.silentSignInWithStoredCredentialsSuspending(failedEndpoint: String?): Pair<Boolean, Company?> =
    withContext(ioDispatcher) {
        val signedIn = applicationContext.silentSignInWithStoredCredentials(failedEndpoint ?: "EDITOR")
        signedIn to getActiveCompany()
    }

/** [silentSignInWithStoredCredentialsSuspending] for callers off a coroutine: [completion] gets the outcome. */
fun DesignEditorActivity.silentSignInWithStoredCredentials(failedEndpoint: String?, completion: (autoSignedIn: Boolean, company: Company?) -> Unit) {
    lifecycleScope.launch { silentSignInWithStoredCredentialsAndNotify(failedEndpoint, completion) }
}
