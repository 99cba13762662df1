package com.dorderio.app.utilities

import java.io.File
import kotlinx.coroutines.CoroutineScope

/*
 * uploadFileToS3 with the default bucket, in the forms the support ticket uploads use.
 */

/**
 * Uploads [file] into [folder] and returns the URL it will have. [onFallback] hears only of an
 * upload that went the fallback way, with its state and the URL the file got there.
 */
fun CoroutineScope.uploadFileToS3WithDefaults(
    file: File,
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    onFallback: ((state: FileUpload, fallbackUrl: String) -> Unit)? = null
): String? = uploadFileToS3(
    file,
    folder,
    logUrl,
    confirmedExtension,
    completion = onFallback?.let { report -> { state, url, _, isFallback -> if (isFallback) report(state, url) } }
)

/** The same with the scope first; [callback] hears of every outcome (state, url, key, fallback). */
fun uploadFileToS3WithDefaults(
    scope: CoroutineScope,
    file: File,
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    callback: ((FileUpload, String, String, Boolean) -> Unit)? = null
): String? = scope.uploadFileToS3(file, folder, logUrl, confirmedExtension, completion = callback)
