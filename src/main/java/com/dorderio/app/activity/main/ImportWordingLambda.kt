package com.dorderio.app.activity.main

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig

/**
 * Supplies the import wording from remote config.
 */
class ImportWordingLambda : () -> String {
    /**
     * Reads the "import_wording" key from remote config each time it is invoked.
     */
    override fun invoke() = Firebase.remoteConfig.getString("import_wording")
}
