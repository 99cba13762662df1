package com.dorderio.app

/**
 * Addresses of the services the app talks to besides its API, all on the one server [ServerConfig]
 * points at (a setting; no fixed hosts).
 */
object Endpoints {

    /** The stock media marketplace API's base address: the server's, whose paths name the marketplace ("business/marketplace/search/..."). */
    val marketplaceUrl: String get() = ServerConfig.serverUrl

    /** The web site (legal pages, design links), with a trailing slash. */
    val webUrl: String get() = ServerConfig.baseHttpsUrl

    /**
     * Address templates of file stores by what they hold; the "%s" is the file host the caller
     * names, served as a folder of the configured server.
     */
    val urls: Map<String, String>
        get() = mapOf("placeholders" to ServerConfig.serverUrl + "%s/placeholders")
}
