/*
 * Adapts a receiver lambda to a (Context, String) function, dropping the context and using the
 * stored fragment as the receiver.
 */
package com.dorderio.core.util

import android.content.Context
import androidx.fragment.app.Fragment

internal class FileFromDocumentNameLambda(
    private val onDocumentNameFound: Any?.(name: String) -> Unit,
    private val fragment: Fragment
) : Function2<Context, String, Unit> {

    override operator fun invoke(context: Context, name: String) {
        onDocumentNameFound.invoke(fragment, name)
    }
}
