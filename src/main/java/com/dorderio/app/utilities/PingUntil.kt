package com.dorderio.app.utilities

import com.dorderio.core.util.getLifecycleScopeFor
import com.dorderio.core.util.launchOnMain

/*
 * Call forms of pingForLinkThatIsGenerating (Ping.kt) for links the server is still writing.
 */

/**
 * Pings [url] until it is there or [timeoutSeconds] have passed; [onReady] or [onNotReady] then run
 * on [caller]. Nothing runs when [keepPinging] stops the pinging.
 */
fun <T : Any?> pingUntilReady(
    url: String,
    caller: T,
    timeoutSeconds: Int,
    keepPinging: suspend (T, String) -> Boolean,
    onNotReady: suspend T.() -> Unit,
    onReady: suspend T.() -> Unit
) {
    launchOnMain(getLifecycleScopeFor(caller)) {
        when (pingForLinkThatIsGenerating(caller, url, timeoutSeconds) { keepPinging(this, it) }) {
            true -> caller.onReady()
            false -> caller.onNotReady()
            null -> {}
        }
    }
}

/**
 * Pings [url] until it is there or [timeoutSeconds] have passed, then runs [completion] on
 * [caller]. When the first check does not find the file, [onWaiting] runs once before the wait.
 */
fun <T : Any?> pingUntilAvailable(
    url: String,
    caller: T,
    timeoutSeconds: Int,
    onWaiting: suspend T.() -> Unit,
    completion: suspend T.() -> Unit
) {
    var checks = 0
    launchOnMain(getLifecycleScopeFor(caller)) {
        // keepPinging runs before each check, so its second call comes after a failed first check.
        pingForLinkThatIsGenerating(caller, url, timeoutSeconds) {
            if (++checks == 2) onWaiting()
            true
        } ?: return@launchOnMain
        caller.completion()
    }
}
