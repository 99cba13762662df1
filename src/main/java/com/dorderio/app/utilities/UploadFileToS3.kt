/*
 * Uploads a file to cloud storage and returns its public URL at once, or null only when the cache
 * copy fails; the outcome arrives later through the completion callback. uploadFileToS3 copies the
 * file into the cache, asks the app server to sign a POST policy, and streams the copy as a
 * multipart form to the storage host. A signing failure, a non-success response or a network
 * failure switches to startDirectUpload, which posts the same copy to a server endpoint instead.
 * Ref holders shared between the two paths make each finisher run once, and the flag set by the
 * fallback makes finishTransfer do nothing afterwards. Both finishers pass an isFallback flag to
 * the completion and then delete the cache copy.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.NetworkErrors
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putLong
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isInTempFolder
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.toLowerCaseUS
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callers wrap format in synchronized(isoUtcFormat) because SimpleDateFormat keeps mutable state;
 * output is UTC with millisecond precision and a literal Z, whatever the device time zone.
 */
val isoUtcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Timeouts, including a timeout that is the direct cause, store the current time under a prefs key
 * that differs for the fallback and signed paths, and are logged as warnings; anything else is
 * logged as an error. The message reads "Fallback upload failed with error: <logPath>" when
 * isFallback is true, else "Upload failed with error: <logPath>".
 */
fun handleUploadFailure(e: Exception, logPath: String, isFallback: Boolean) {
    val logMessage = "${if (isFallback) "Fallback u" else "U"}pload failed with error: $logPath"
    val exception = Exception(logMessage, e)
    if (e.isTimeoutError || e.cause?.isTimeoutError == true) {
        if (isFallback) {
            prefs(null).putLong("prefsKeyLastInternalTimeout", System.currentTimeMillis())
        } else {
            prefs(null).putLong("prefsKeyLastS3Timeout", System.currentTimeMillis())
        }
        Logger2.logWarning(exception)
    } else {
        Logger2.logError(exception)
    }
}

/**
 * Runs once per fallbackDone holder, and later calls do nothing. Any state other than COMPLETED
 * cancels the fallback call, so a request still in flight stops; FAILED is also sent to Analytics.
 * The completion gets isFallback = true, then the cache copy is deleted if it lives in the cache
 * directory.
 */
fun finishFallbackTransfer(
    fallbackDone: Ref.BooleanRef,
    fallbackCall: Ref.ObjectRef<Call?>,
    logPath: String,
    completion: ((transferState: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)?,
    file: java.io.File,
    transferState: FileUpload,
    url: String,
    key: String
) {
    if (!fallbackDone.element) {
        fallbackDone.element = true

        if (transferState != FileUpload.COMPLETED)
            fallbackCall.element?.cancel()
        Logger2.logDebug("Transfer state for $logPath: $transferState")

        if (transferState == FileUpload.FAILED)
            Analytics.logEvent("Fallback upload failed", true, true)

        completion?.invoke(transferState, url, key, true)

        file.removeFileIfInCache(logPath)
    }
}

/**
 * Guarded by done, so it reports once, and it does nothing once startDirectUpload has set the
 * in-progress flag. That way a late cancel or response from the signed call cannot report after
 * the fallback has taken over. The completion gets isFallback = false before the cache copy is
 * removed.
 */
fun finishTransfer(
    isFallbackTransferInProgress: Ref.BooleanRef,
    done: Ref.BooleanRef,
    logPath: String,
    completion: ((transferState: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)?,
    file: java.io.File,
    transferState: FileUpload,
    url: String,
    key: String
) {
    if (!isFallbackTransferInProgress.element && !done.element) {
        done.element = true

        Logger2.logDebug("Transfer state for $logPath: $transferState")

        completion?.invoke(transferState, url, key, false)

        file.removeFileIfInCache(logPath)
    }
}

/**
 * Setting fallbackInProgress first makes finishTransfer ignore the signed path from here on. In
 * production (neither dev nor staging) the key becomes "virginia" plus the folder path and the URL
 * is built on ServerConfig.serverUrl(); otherwise the signed path's key and URL are reused. The
 * form sends project_id (projectId, else stringId), path "<folder>/<id>" and the file as userfile.
 */
fun startDirectUpload(
    fallbackInProgress: Ref.BooleanRef,
    key: String,
    folderKey: String,
    url: String,
    file: java.io.File,
    folder: String,
    logPath: String,
    fileName: String,
    mimeType: String,
    id: String,
    stringId: String,
    projectId: String?,
    dTransferProgress: Ref.FloatRef,
    progress: ((transferProgress: Float) -> Boolean)?,
    completion: ((transferState: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)?,
    call: Ref.ObjectRef<Call?>
) {
    fallbackInProgress.element = true

    val onEu = !ServerConfig.isDev && !ServerConfig.isStaging
    val fallbackKey =
        if (onEu) "virginia$folderKey"
        else key

    val fallbackUrl = if (onEu)
        "${ServerConfig.serverUrl()}$folderKey"
    else
        url

    // Read once and passed as a plain Float, so later writes to dTransferProgress do not reach
    // FallbackUploadBody.
    val transferProgress = dTransferProgress.element

    val endpoint =
        if (onEu) "https://alpha.example/testing/versionphoto/directupload"
        else "https://beta.example/pdfandimage/versionphoto/directupload"
    // Fresh holders for this fallback, handed to both FallbackUploadBody and DirectUploadCallback;
    // this is how finishFallbackTransfer can find and cancel this call.
    val fallbackCall = Ref.ObjectRef<Call?>()
    val fallbackDone = Ref.BooleanRef()

    val request = Request.Builder()
        .apply {
            url(endpoint)
            tag(fallbackKey)
            post(MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("project_id", projectId ?: stringId)
                .addFormDataPart("path", "${folder}/${id}")
                .addFormDataPart(
                    "userfile",
                    fileName,
                    FallbackUploadBody(
                        file, mimeType, fallbackUrl, fallbackKey, transferProgress, logPath, progress, fallbackDone, fallbackCall,
                        completion
                    )
                )
                .build())
        }
        .build()
    fallbackCall.element = FileUpload.getHttpClient().newCall(request).apply {
        enqueue(
            DirectUploadCallback(
                logPath, fallbackUrl, fallbackKey, fallbackDone, fallbackCall, completion, file, folder
            )
        )
    }

    // The signed call is cancelled only after the fallback is enqueued; when signing failed it was
    // never created, so it is still null and nothing is cancelled.
    call.element?.cancel()
}

/**
 * Display form using the label "-URL hidden-"; see toDisplayUrl for when the string is actually
 * changed.
 */
val String.hideUrl
    inline get() = toDisplayUrl("-URL hidden-")

/** The call form of [hideUrl]. */
@JvmName("hideUrlExt")
fun String.hideUrl(): String = hideUrl

/**
 * A null URL is shown as the text "null".
 */
fun hideUrl(url: String?): String = url?.hideUrl ?: "null"

/**
 * Looks up the lower-cased extension in Constants.mimeTypes and gives null when there is no entry.
 */
val String.mimeTypeOf
    get() = Constants.mimeTypes[toLowerCaseUS()]

/**
 * An extension missing from the table yields application/octet-stream.
 */
fun mimeTypeOrDefault(ext: String) = ext.mimeTypeOf ?: "application/octet-stream"

/**
 * Rewrites only on dev or staging builds; in production, and for any string not starting with http
 * (case-insensitive), the input is returned unchanged.
 */
fun String.toDisplayUrl(replacementText: String): String {
    var result = this
    if (result.startsWith("http", true)) {
        if (ServerConfig.isDev || ServerConfig.isStaging) {
            // Example: "<serverUrl>/pdf/abc" becomes the dashboard link ending "/groove/abc/pdf";
            // crash screenshots end in "/log" instead.
            if (result.startsWith("${ServerConfig.serverUrl()}/pdf/")) {
                val key = substring("${ServerConfig.serverUrl()}/pdf/".length)
                result = "http://alpha.example/dashboard/newadmin/webapp/groove/$key/pdf"
            } else if (result.startsWith("${ServerConfig.serverUrl()}/crash-screenshots/")) {
                val key = substring("${ServerConfig.serverUrl()}/crash-screenshots/".length)
                result = "http://alpha.example/dashboard/newadmin/webapp/groove/$key/log"
            } else {
                // Any other URL is replaced by the label, followed by " : " and the stored PDF
                // path when one was saved for that exact URL.
                val mapping = userPrefs.getString("prefsKeyPdfFilePathForUrl_$result")
                if (mapping.isNotEmpty())
                    result = "$replacementText : $mapping"
                else
                    result = replacementText
            }
        }
    }
    return result
}

/**
 * True for DNS failures, socket timeouts, and any throwable whose message contains RequestTimeout;
 * handleUploadFailure also checks the cause.
 */
val Throwable.isTimeoutError
    get() =
        this is java.net.UnknownHostException ||
        this is SocketTimeoutException ||
        message?.contains("RequestTimeout") == true

/**
 * Deletes only when the parent path contains the cache directory path, so files outside the cache
 * are left alone. The work runs on the app scope's IO dispatcher, so the caller is not blocked.
 */
fun java.io.File.removeFileIfInCache(logPath: String) {
    if ((parent ?: "").contains(cacheDir.path)) {
        Dorderio.appScope.launch(ioDispatcher) {
            Logger2.logDebug("REMOVING FILE: $logPath")

            // deleteRecursively also handles directories; the parent is then removed as well,
            // which File.delete only does when it is empty.
            deleteRecursively()
            if (parentFile?.isDirectory == true) {
                try {
                    parentFile!!.delete()
                } catch (t: Throwable) {
                    // Cancellation is rethrown so the coroutine still stops; other errors are only
                    // logged.
                    if (t is CancellationException)
                        throw t
                    Logger2.logException(3, t)
                }
            }
        }
    }
}

/**
 * Holds the last stamp handed out; updateAndGet keeps stamps strictly increasing across threads.
 * Example: last 1000 with clock 1000 gives 1001, and with clock 1005 gives 1005.
 */
private val lastUploadTime = java.util.concurrent.atomic.AtomicLong()

/**
 * @param confirmedExtension The file type of [file] if it requires an extension other than the original.
 */
fun CoroutineScope.uploadFileToS3(
    file: java.io.File,
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    projectId: String? = null,
    bucket: String = if (!ServerConfig.isDev && !ServerConfig.isStaging)
        "singapore.storage.example"
    else
        "virginia.storage.example",
    bucketIdent: String = if (!ServerConfig.isDev && !ServerConfig.isStaging)
        "singapore"
    else
        "virginia",
    progress: ((transferProgress: Float) -> Boolean)? = null,
    completion: ((transferState: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)? = null
): String? {
    val s3Key = prefs(null).getString("s3_key")
    // Uploads without a user id go under the id "guest".
    val id = userId.nullIfEmpty() ?: "guest"
    // A random UUID is passed as the default; the hash prefixes every file name and is sent as
    // stringId on the fallback path.
    val hash = prefs(null).getString("user_hash", UUID.randomUUID().toString())!!
    // each upload's own time: two started in the same millisecond (a merge's PDFs) named one cache copy, and the second's copy failed
    val stringId = "$hash-${lastUploadTime.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }}"
    // Extension priority is confirmedExtension, then the file's own extension, then none. Example:
    // stringId "h-1001" with confirmedExtension "pdf" gives "h-1001.pdf"; a file with no extension
    // and no override gives "h-1001".
    val fileName = "$stringId${confirmedExtension?.let { ".$confirmedExtension" }
        ?: file.extension.takeIf { it.isNotEmpty() }?.let { ".$it" } ?: ""}"
    // Uses the same priority as the name and defaults to application/octet-stream.
    val mimeType: String = confirmedExtension?.mimeTypeOf ?: file.extension.mimeTypeOf ?: "application/octet-stream"
    // getValue throws when bucketIdent has no entry in Constants.bucketHosts.
    val bucketUrl = Constants.bucketHosts.getValue(bucketIdent)
    val host = bucketUrl.format(bucket)
    val hostSafe = host.substringBeforeLast('/')
    val baseKey = "/$folder/$id/$fileName"
    val keySafe = host.substringAfterLast('/')
    val key = "$keySafe$baseKey"
    // On dev or staging, crash screenshots report a dashboard link instead of the storage URL; the
    // key is unchanged.
    val url =
        if (folder == "crash-screenshots" && (ServerConfig.isDev || ServerConfig.isStaging))
            "http://alpha.example/dashboard/newadmin/webapp/groove/$id/$fileName/log"
        else
            "$hostSafe/$key"

    // Files already in the temp folder are used as they are; others are copied into the cache
    // under the generated name, so the finishers delete only the copy. copyTo with overwrite false
    // fails if that name already exists.
    val anyCacheFile = if (file.isInTempFolder(null)) {
        Result.success(file)
    } else {
        try {
            Result.success(java.io.File(cacheDir, fileName).also { tempFile ->
                file.copyTo(tempFile, false)
            })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger2.logException(6, e)
            Result.failure(e)
        }
    }

    // On copy failure the completion still gets FAILED, posted through runDelayed rather than
    // called before this function returns.
    if (anyCacheFile.isFailure) {
        if (completion != null)
            runDelayed(10) {
                completion(FileUpload.FAILED, url, key, false)
            }
        return null
    }

    val cacheFile = anyCacheFile.getOrThrow()
    // With logUrl false, logs show the local cache path instead of the URL.
    val logPath = if (logUrl) url else cacheFile.path
    // State shared by the signed body, its callback and startDirectUpload: the progress fraction,
    // the fallback flag, the signed Call (so the fallback can cancel it) and done.
    val dTransferProgress = Ref.FloatRef()
    val isFallbackTransferInProgress = Ref.BooleanRef()
    val call = Ref.ObjectRef<Call?>()
    val done = Ref.BooleanRef()

    // Without an access key nothing is signed: the config is fetched, and if it now has s3_key the
    // whole call is repeated on the main dispatcher with the original file. That repeat builds a
    // new name, key and URL, and the completion receives those rather than the url returned here.
    if (s3Key.isEmpty()) {
        // A file used in place from the temp folder is not deleted here.
        if (cacheFile != file)
            cacheFile.removeFileIfInCache(logPath)
        launch(ioDispatcher) {
            val config = Dorderio.configRepository.fetchConfig(false).first
            if (config?.has("s3_key") == true)
                withContext(mainDispatcher) {
                    this@uploadFileToS3.uploadFileToS3(file, folder, logUrl, confirmedExtension, projectId, bucket, bucketIdent, progress, completion)
                }
            else {
                // A null config skips the error log, but the completion still gets FAILED.
                if (config != null)
                    Logger2.logError(Exception("Unable to upload file, S3 access key missing from config!"))

                withContext(mainDispatcher) {
                    completion?.invoke(FileUpload.FAILED, url, key, false)
                }
            }
        }

        return url
    } else {
        // The policy expires one day ahead and lists the same values the form sends below,
        // including the exact key, with a size range of 0 to 150,000,000 bytes.
        launch(defaultDispatcher) {
            val body = JSONObject().put(
                "expiration",
                synchronized(isoUtcFormat) { isoUtcFormat.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time) }
            ).put("conditions", JSONArray()
                .put(JSONObject().put("bucket", bucket))
                .put(JSONObject().put("Content-Type", mimeType))
                .put(JSONObject().put("Cache-Control", "max-age=315360000"))
                .put(JSONObject().put("acl", "public-read"))
                .put(JSONObject().put("success_action_status", "200"))
                .put(JSONObject().put("key", key))
                .put(JSONArray()
                    .put("content-length-range")
                    .put(0)
                    // 150 MB
                    .put(150_000_000))
            )

            Logger2.logDebug("Signing upload: $logPath")

            // The app server signs the policy, with authentication requested only when the user is
            // logged in. A result that is missing or is not a JSON object sends the upload down
            // the fallback path.
            val response = Dorderio.repository.request("upload", body.toRequestBody(), authenticate = !isNotLoggedIn)
            val result = response.result as? JSONObject

            if (result == null) {
                withContext(mainDispatcher) {
                    Logger2.logWarning("Could not sign upload, ${response.error}: $logPath")
                    startDirectUpload(
                        isFallbackTransferInProgress, key, baseKey, url, cacheFile, folder, logPath, fileName,
                        mimeType, id, hash, projectId, dTransferProgress, progress, completion, call
                    )
                }
                return@launch
            }

            // If progress(0f) returns false, the upload is cancelled before any request is built
            // and CANCELED is reported through finishTransfer.
            if (progress?.invoke(0f) == false) {
                withContext(mainDispatcher) {
                    finishTransfer(
                        isFallbackTransferInProgress, done, logPath, completion, cacheFile, FileUpload.CANCELED, url, key
                    )
                }
                return@launch
            }

            // Built and enqueued on the main dispatcher; call.element is set here so a later
            // startDirectUpload can cancel it.
            withContext(mainDispatcher) {
                Logger2.logDebug("Starting signed upload: $logPath")

                call.element = FileUpload.getHttpClient().newCall(Request.Builder()
                    .apply {
                        url(hostSafe)
                        tag(key)
                        post(
                            MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("Content-Type", mimeType)
                                .addFormDataPart("Cache-Control", "max-age=315360000")
                                .addFormDataPart("acl", "public-read")
                                .addFormDataPart("success_action_status", "200")
                                .addFormDataPart("key", key)
                                .addFormDataPart("AWSAccessKeyId", s3Key)
                                .addFormDataPart("policy", result.getString("policy"))
                                .addFormDataPart("signature", result.getString("signature"))
                                .addFormDataPart(
                                    "file", fileName,
                                    object : RequestBody() {
                                        override fun contentType() = mimeType.toMediaTypeOrNull()
                                        // The length is read from the cache copy, which the policy
                                        // caps at 150,000,000 bytes.
                                        override fun contentLength() = cacheFile.length()

                                        override fun writeTo(sink: BufferedSink) {
                                            var cancelled = false

                                            cacheFile.source().use { source ->
                                                var totalBytesRead = 0L
                                                // Reads at most 2048 bytes per step straight into
                                                // the sink's buffer and flushes after each step, so
                                                // progress follows the bytes handed to the
                                                // connection.
                                                var bytesRead = source.read(sink.buffer, 2048L)
                                                while (bytesRead != -1L) {
                                                    totalBytesRead += bytesRead
                                                    // Fraction of the file written so far. Example: a
                                                    // 10,240-byte file reports 0.2 after its first
                                                    // 2048-byte chunk. A zero-length file never enters
                                                    // the loop.
                                                    dTransferProgress.element = totalBytesRead / cacheFile.length().toFloat()
                                                    Logger2.logInfo("Upload progress: ${"%.2f".format(Locale.US, dTransferProgress.element * 100)}% : $logPath")
                                                    sink.flush()
                                                    // The caller's callback is asked only while the
                                                    // fraction is at most 1; returning false stops
                                                    // reading.
                                                    if (dTransferProgress.element <= 1f && progress?.invoke(dTransferProgress.element) == false) {
                                                        cancelled = true
                                                        break
                                                    }
                                                    bytesRead = source.read(sink.buffer, 2048L)
                                                }
                                            }

                                            // Cancellation is reported from inside writeTo. This
                                            // sets done, so the callbacks below skip whatever the
                                            // request then yields.
                                            if (cancelled) {
                                                finishTransfer(
                                                    isFallbackTransferInProgress, done, logPath, completion,
                                                    cacheFile, FileUpload.CANCELED, url, key
                                                )
                                            }
                                        }

                                    }
                                )
                                .build()
                        )
                    }
                    .build()
                ).apply {
                    enqueue(object : Callback {
                        override fun onResponse(
                            upload: Call,
                            response: Response
                        ) {
                            // A success that arrives after done is set is ignored; the response is
                            // closed before COMPLETED is reported.
                            if (!done.element && response.isSuccessful) {
                                response.close()
                                finishTransfer(
                                    isFallbackTransferInProgress, done, logPath, completion, cacheFile,
                                    FileUpload.COMPLETED, url, key
                                )
                            } else if (!done.element) {
                                // Non-success responses are logged with the status code and the
                                // described body, then retried on the fallback endpoint.
                                Logger2.logError(Exception("Upload failed with error, ${response.code} for $logPath: ${NetworkErrors.describe(response.body?.string())}"))
                                startDirectUpload(
                                    isFallbackTransferInProgress, key, baseKey, url, cacheFile, folder, logPath, fileName,
                                    mimeType, id, hash, projectId, dTransferProgress, progress, completion, call
                                )
                            }
                        }

                        // Network errors are classified by handleUploadFailure and then retried on
                        // the fallback endpoint, unless the transfer has already finished, for
                        // example by cancellation.
                        override fun onFailure(upload: Call, e: IOException) {
                            if (!done.element) {
                                handleUploadFailure(e, logPath, false)
                                startDirectUpload(
                                    isFallbackTransferInProgress, key, baseKey, url, cacheFile, folder, logPath, fileName,
                                    mimeType, id, hash, projectId, dTransferProgress, progress, completion, call
                                )
                            }
                        }
                    })
                }
            }
        }
    }

    // Returned while the signing coroutine may still be running.
    return url
}

/**
 * Writes this file's bytes between "<!DOCTYPE html><body>" and "</body>" into a file of the same
 * name under the cache's temp_content_uri_folder, replacing any earlier one. On any error other
 * than cancellation it logs and returns the original file unwrapped.
 */
fun java.io.File.wrapInHtmlTempFile(): java.io.File {
    val folder = java.io.File(cacheDir, "temp_content_uri_folder").apply { mkdirs() }
    return try {
        java.io.File(folder, name).apply {
            delete()

            FileOutputStream(this).use { fos ->
                fos.write("<!DOCTYPE html><body>".toByteArray())
                // this@wrapInHtmlTempFile is the source file; plain this is the new file being
                // written.
                FileInputStream(this@wrapInHtmlTempFile).use { input -> input.copyTo(fos) }
                fos.write("</body>".toByteArray())
            }
        }
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e
        Logger2.logException(6, e)
        this
    }
}
