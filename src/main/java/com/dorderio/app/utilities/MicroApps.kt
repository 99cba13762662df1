package com.dorderio.app.utilities

/*
 * The micro app this build is (Cookies.kt's microApp, read from the flavour) under the names
 * callers use.
 */

/** The micro app's flavour name, e.g. "watt"; empty when this build is not a micro app. */
val microAppFlavor: String
    get() = microApp?.name?.lowercase() ?: ""

val isMicroApp: Boolean
    get() = hasMicroAppFlavor

/** The micro app type sent with template requests. */
val microAppType: String?
    get() = microApp?.name?.lowercase()

/** This app's key in the shared configs: the micro app's flavour name, else "dorderioPres". */
val appConfigKey: String
    get() = if (hasMicroAppFlavor) microAppFlavor else "dorderioPres"
