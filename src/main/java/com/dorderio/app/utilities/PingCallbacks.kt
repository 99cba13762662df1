package com.dorderio.app.utilities

import com.dorderio.core.util.launchOnMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Call forms of pingForLinkThatIsGenerating (Ping.kt): poll a link that is still being generated,
// then report whether it became available. A cycle that [keepPinging] abandons reports nothing.

fun <T : Any?> pingForLinkThatIsGeneratingWithCallback(
    url: String, caller: T, timeoutSeconds: Int = 45,
    keepPinging: suspend T.(maxSeconds: String) -> Boolean,
    completion: suspend T.(success: Boolean) -> Unit
) = pingForLinkThatIsGenerating(url, caller, timeoutSeconds, keepPinging, completion)

@JvmName("pingForLinkThatIsGeneratingWithCallbackExt")
fun <T : Any?> String.pingForLinkThatIsGeneratingWithCallback(
    caller: T, timeoutSeconds: Int = 45,
    keepPinging: suspend T.(maxSeconds: String) -> Boolean,
    completion: suspend T.(success: Boolean) -> Unit
) = pingForLinkThatIsGenerating(this, caller, timeoutSeconds, keepPinging, completion)

/** Pings in [scope] (for callers without a lifecycle) for as long as the scope is active. */
fun <T : Any?> pingForLinkThatIsGeneratingWithCallback(
    url: String, caller: T, timeoutSeconds: Int, scope: CoroutineScope,
    completion: suspend (success: Boolean) -> Unit
) {
    launchOnMain(scope) {
        pingForLinkThatIsGenerating(caller, url, timeoutSeconds) { scope.isActive }?.let { completion(it) }
    }
}

/** With the usual 45 seconds per try. */
fun <T : Any?> pingForLinkThatIsGeneratingDefaultTimeout(
    url: String, caller: T,
    keepPinging: suspend T.(maxSeconds: String) -> Boolean,
    completion: suspend T.(success: Boolean) -> Unit
) = pingForLinkThatIsGenerating(url, caller, 45, keepPinging, completion)
