package com.dorderio.core.util

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Copies file at this Uri to target file.
 */
suspend fun Uri.copyToFileIfNew(context: Context, file: File, document: DocumentFile? = null) {
    // A given document is reused; otherwise one is built from this Uri for its size and date.
    val finalDoc = document ?: DocumentFile.fromSingleUri(context, this)
    // A null stream from the resolver ends the call quietly, with nothing copied.
    val opStream = context.contentResolver.openInputStream(this) ?: return
    opStream.copyWithSize(file, this, finalDoc)
}
