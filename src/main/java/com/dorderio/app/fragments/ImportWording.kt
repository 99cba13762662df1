/*
 * Reads the "import_wording" string from Firebase Remote Config each time it is invoked.
 */
package com.dorderio.app.fragments

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig

internal object ImportWording : ()->String {
    override fun invoke() = Firebase.remoteConfig.getString("import_wording")
}
