/*
 * Private suspend wrapper that passes the picked URI and resolver unchanged to resolveContentUri
 * and returns its result.
 */
package com.dorderio.app.utilities

import android.content.ContentResolver
import android.net.Uri
import java.io.InputStream

private suspend fun useContentUriOnly(pickedImage: Uri?, contentResolver: ContentResolver): Pair<String, InputStream?>? =
    resolveContentUri(pickedImage = pickedImage, contentResolver = contentResolver)
