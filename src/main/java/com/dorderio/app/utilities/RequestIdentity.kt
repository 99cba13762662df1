package com.dorderio.app.utilities

import org.json.JSONObject
import java.util.Locale

/*
 * What the app tells the server about itself on each request (the cookie values of Cookies.kt)
 * under the names the network code uses.
 */

/** The app's flavour as the cookies carry it ("" for none). */
val appFlavour: String
    get() = flavour

/** The locale requests are made in: the user's chosen language and country, else the device's. */
val locale: Locale
    get() = appLocale

/**
 * The device and app description (platform, device id, app name, flavour) that a sign-in request
 * starts from; callers add the credentials.
 */
fun cookieParameters(): JSONObject = getPlatformJson()
