/*
 * Wraps the extension callback as a (Context, String) function that ignores the context and
 * invokes the callback on the stored fragment.
 */
package com.dorderio.core.util

import android.content.Context
import androidx.fragment.app.Fragment

internal class FileFromExtensionLambda(
    private val onExtensionFound: Any?.(extension: String) -> Unit,
    private val fragment: Fragment
) : Function2<Context, String, Unit> {

    override operator fun invoke(context: Context, extension: String) {
        onExtensionFound.invoke(fragment, extension)
    }
}
