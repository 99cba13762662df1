/*
 * Suspending UI action for a failed add that reports a null part and the stored error to the
 * callback.
 */
package com.dorderio.app.model

import android.content.Context

internal class AddVideoOrImageFailure(private val callback: (part: VideoPart?, error: Throwable?) -> Unit,
                                      private val t: Throwable?) : suspend (Context) -> Unit {
    override suspend fun invoke(context: Context) = callback(null, t)
}
