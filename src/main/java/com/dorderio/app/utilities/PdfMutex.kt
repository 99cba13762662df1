package com.dorderio.app.utilities

import kotlinx.coroutines.sync.Mutex

/** The PDF tools' lock (PdfToolsImportAndConversion.kt's mutex) under the names callers use. */
val pdfMutex: Mutex
    get() = mutex

val pdfToolsMutex: Mutex
    get() = mutex
