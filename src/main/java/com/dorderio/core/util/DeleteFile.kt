package com.dorderio.core.util

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import java.io.File

/**
 * Deletes a file on a mobile storage across Android versions.
 */
private suspend fun ContentResolver?.delete(externalUri: Uri?, outputFile: File) =
    if (externalUri != null && Build.VERSION.SDK_INT > 29 && this != null)
        /**
         * The resolver path is taken only above API 29 with both a Uri and a resolver present.
         */
        delete(externalUri, null as android.os.Bundle?) > 0
    else
        outputFile.delete()
