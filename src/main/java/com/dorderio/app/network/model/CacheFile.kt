package com.dorderio.app.network.model

import com.dorderio.core.util.Logger2
import com.dorderio.core.util.withContextCatching
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Allows to prevent read-collate-write race conditions between a file and the in-memory contents of the file
 */
class CacheFile(val file: File? = null, private val dispatcher: CoroutineDispatcher) {
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val mutex = Mutex()
    var cachedText: String? = null

    fun delete() {
        // Cleared synchronously so exists() and read() stop reporting stale text before the file
        // is removed.
        cachedText = null
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                yield()
                file?.delete()
            }
        }
    }

    suspend fun exists(): Boolean = withContextCatching(dispatcher) {
        cachedText != null || mutex.withLock { file?.exists() == true }
    } == true

    /**
     * Returns 0 when there is no file or the lookup fails.
     */
    suspend fun lastUpdated() = withContextCatching(dispatcher) {
        file?.lastModified()
    } ?: 0L

    /**
     * Lazily reads the cached text, or grabs the in-memory version if it's already been read.
     * App exit and relaunch resets the cached text to `null`.
     */
    suspend fun read(): String? = withContext(dispatcher) {
        // Fast path skips the lock once text is cached, so repeated reads avoid file access.
        cachedText ?: mutex.withLock {
            // Re-checked under the lock so concurrent readers load the file once; read failures
            // yield null, but cancellation still propagates.
            cachedText ?: (try { file?.readText() } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }).also { if (cachedText == null) cachedText = it }
        }
    }

    /**
     * Writes the text and caches it in memory or updates the file's timestamp immediately
     * if the text is unchanged.
     */
    fun write(text: String?) {
        // Unchanged text only refreshes the timestamp, so lastUpdated() advances without
        // rewriting.
        if (text == cachedText) {
            scope.launch {
                mutex.withLock {
                    file?.setLastModified(System.currentTimeMillis())
                }
            }
        } else {
            // Set before the write is queued so reads see it at once; a null text
            // writes an empty file.
            cachedText = text
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                mutex.withLock {
                    yield()
                    try {
                        file?.createNewFile()
                        file?.writeText(text ?: "")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Logger2.log(5, e)
                    }
                }
            }
        }
    }
}
