/*
 * Passes the context and extension straight to the supplied callback.
 */
package com.dorderio.core.util

import android.content.Context

private fun notifyExtensionFound(onExtensionFound: (Context, String) -> Unit, context: Context, extension: String) {
    onExtensionFound.invoke(context, extension)
}
