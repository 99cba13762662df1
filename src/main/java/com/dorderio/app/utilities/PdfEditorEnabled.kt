package com.dorderio.app.utilities

import android.content.Context

/**
 * Raw PDFs are handed to the PDF editor: the user holds its subscription (see [hasPdfEditor]);
 * nothing here grants it.
 */
fun Context.isPdfEditorEnabled(): Boolean = hasPdfEditor()
