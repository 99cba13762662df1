package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/** Settings of this build's flavour that the server hands out with the launch data. */
object Flavour {
    /**
     * Secure ("https") address formats of image hosts that serve plain "http" addresses, by host
     * label ("%s" takes the host); launch data "images"."secure_url_formats" (GUESS key). Hosts
     * without an entry are just asked over https.
     */
    val secureUrlFormats: Map<String, String>
        get() = Dorderio.launchData?.optJSONObject("images")?.optJSONObject("secure_url_formats")?.let { jo ->
            jo.keys().asSequence().associateWith { jo.optString(it) }.filterValues { it.isNotEmpty() }
        } ?: emptyMap()
}
