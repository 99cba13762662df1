package com.dorderio.app.utilities

import java.util.concurrent.ConcurrentHashMap

/**
 * The last HTTP status each pinged URL answered with. A URL without an entry got no response
 * (or was never pinged), which tells a server answer from a connection failure.
 */
object PingStatusCache {
    val responseCodes = ConcurrentHashMap<String, Int>()
}
