package com.dorderio.app.activity.main

import com.dorderio.app.model.Company

/**
 * Signs the user in with locally stored credentials, then notifies [completion].
 */
suspend fun DesignEditorActivity.silentSignInWithStoredCredentialsAndNotify(failedEndpoint: String?, completion: (autoSignedIn: Boolean, company: Company?) -> Unit) =
    silentSignInWithStoredCredentialsSuspending(failedEndpoint).let { (autoSignedIn, company) -> completion(autoSignedIn, company) }
