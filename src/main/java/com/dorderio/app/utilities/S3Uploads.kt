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

/**
 * The same with the scope first; [callback] hears of every outcome (state, url, key, fallback).
 * [bucket] and [bucketIdent] (both given) pick another bucket than the default one; [onProgress]
 * hears of the progress (0..1) and answers whether the upload should go on.
 */
fun uploadFileToS3WithDefaults(
    scope: CoroutineScope,
    file: File,
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    bucket: String? = null,
    bucketIdent: String? = null,
    onProgress: ((progress: Float) -> Boolean)? = null,
    callback: ((FileUpload, String, String, Boolean) -> Unit)? = null
): String? =
    if (bucket != null && bucketIdent != null)
        scope.uploadFileToS3(file, folder, logUrl, confirmedExtension, bucket = bucket, bucketIdent = bucketIdent, progress = onProgress, completion = callback)
    else
        scope.uploadFileToS3(file, folder, logUrl, confirmedExtension, progress = onProgress, completion = callback)

/**
 * The file services' form: [mimeType] gives the uploaded file's extension, [isWorthCompressing]
 * hears of the progress (0..1) and answers whether the upload should go on, [callback] hears of
 * every outcome. [canUploadImages] is the service's own upload setting (video uploads say no);
 * the S3 upload treats every file the same way, so it changes nothing here.
 */
@Suppress("UNUSED_PARAMETER")
fun uploadFileToS3WithDefaults(
    scope: CoroutineScope,
    file: File,
    folder: String,
    canUploadImages: Boolean,
    mimeType: String?,
    isWorthCompressing: ((progress: Float) -> Boolean)? = null,
    callback: ((FileUpload, String, String, Boolean) -> Unit)? = null
): String? = scope.uploadFileToS3(
    file,
    folder,
    confirmedExtension = mimeType?.let { android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(it) },
    progress = isWorthCompressing,
    completion = callback
)
