package com.dorderio.app.utilities

import android.content.Context
import android.content.pm.ApplicationInfo
import com.dorderio.app.ServerConfig

/** The app runs against a test server (an environment other than production was chosen). */
val isTester: Boolean
    get() = !ServerConfig.production

/** This install is a debuggable build (a development device). */
val Context.isDebugDevice: Boolean
    get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 || isDebugPackage
