/*
 * Copies every remaining byte of the input stream into this file stream, inside useSuspending.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.useSuspending
import java.io.FileOutputStream
import java.io.InputStream

internal suspend fun FileOutputStream.createAudioCopyStream(bis: InputStream) = useSuspending {
    bis.copyTo(it)
}
