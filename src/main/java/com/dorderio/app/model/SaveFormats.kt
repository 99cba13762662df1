package com.dorderio.app.model

import kotlinx.coroutines.sync.withLock

suspend fun FormatsRepository.saveFormats(idWithSuffix: String, data: List<FormatCategory>) {
    // The mutex keeps concurrent saves from interleaving the write with the recorded modification
    // time.
    mutex.withLock {
        val file = getCacheFile("prefsKeyFormatsCacheFor_" + idWithSuffix)
        file.createNewFile()
        val json = gson.toJson(data)
        file.writeText(json)
        // Recorded after writing, so it matches the file just saved.
        lastModifiedByKey[idWithSuffix] = file.lastModified()
    }
}

/** Stores the active company's sections as they are held in memory now (after a reorder). */
fun FormatsRepository.saveFormats() = save(readFormatsSections())
