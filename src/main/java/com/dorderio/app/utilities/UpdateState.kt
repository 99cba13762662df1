package com.dorderio.app.utilities

import com.dorderio.app.BuildConfig
import com.dorderio.core.base.defaultPrefs

/**
 * This build must be updated before going on: checkIfNeedsUpdate stored this build's code (631)
 * as the forced-update version.
 */
fun isUpdateRequired(): Boolean = defaultPrefs(null).getInt("keyForceUpdateVersion", 0) == BuildConfig.VERSION_CODE
