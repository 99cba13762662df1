package com.dorderio.app.fragments.template

import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

suspend fun Templates.refreshLayoutFormat() {

    // Swaps in the repository's current format with the same key, looked up off the main thread;
    // it is kept as is if none matches, or if it has no key (a format made here).
    layoutFormat?.key?.let { key ->
        withContext(ioDispatcher) { formatsRepository.formats.find { it.key == key } }?.let {
            this@refreshLayoutFormat.layoutFormat = it
        }
    }

    // A valid cache skips the network and the refreshing indicator.
    if (isCacheValid())
        Templates.refreshFromCache(this)
    else {
        setRefreshing(true)
        Templates.fetchItems(this)
    }
}
