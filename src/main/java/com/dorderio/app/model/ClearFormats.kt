/*
 * Removes one company's cached formats and last-update keys from preferences. It then empties the
 * in-memory map of cache files and deletes every file that map held.
 */
package com.dorderio.app.model

import com.dorderio.core.base.editor
import java.util.concurrent.CancellationException

internal fun FormatsRepository.clear(invalidateCompanyId: Long?) {
    val invalidatedCompanyId = invalidateCompanyId

    editor(prefs)
        .remove("prefsKeyFormatsCacheFor_$invalidatedCompanyId${Cache.BUILD_SUFFIX}")
        .remove("prefsKeyLastFormatsUpdateFor_$invalidatedCompanyId${Cache.BUILD_SUFFIX}")
        .apply()

    // Clear the disk cache
    cacheFilesByKey.values.toList().also { cacheFilesByKey.clear() }
        .forEach {
            // A file that fails to delete is skipped so the others still go, but cancellation is
            // rethrown so it is not swallowed.
            try {
                it.delete()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // a file that cannot be deleted is skipped
            }
        }
}
