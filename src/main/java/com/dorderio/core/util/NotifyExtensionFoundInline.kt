/*
 * Invokes the extension callback, using the given context as its receiver and passing the
 * extension.
 */
package com.dorderio.core.util

import android.content.Context

internal inline fun notifyExtensionFound(
    onExtensionFound: Any?.(extensionFromMime: String) -> Unit,
    context: Context,
    extensionFromMime: String
) {
    onExtensionFound.invoke(context, extensionFromMime)
}
