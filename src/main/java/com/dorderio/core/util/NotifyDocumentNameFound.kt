/*
 * Calls the callback with the context as its receiver and the display name.
 */
package com.dorderio.core.util

import android.content.Context

internal inline fun notifyDocumentNameFound(
    onDocumentNameFound: Any?.(displayName: String) -> Unit,
    context: Context,
    displayName: String
) {
    onDocumentNameFound.invoke(context, displayName)
}
