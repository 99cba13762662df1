/*
 * Wraps the heavy-processing callback as a (Context, Call) function, dropping the context so that
 * the stored fragment becomes the callback's receiver.
 */
package com.dorderio.core.util

import android.content.Context
import androidx.fragment.app.Fragment
import okhttp3.Call

internal class FileFromHeavyProcessingLambda(
    private val onHeavyProcessing: Any?.(call: Call) -> Unit,
    private val fragment: Fragment
) : Function2<Context, Call, Unit> {

    override operator fun invoke(context: Context, call: Call) {
        onHeavyProcessing.invoke(fragment, call)
    }
}
