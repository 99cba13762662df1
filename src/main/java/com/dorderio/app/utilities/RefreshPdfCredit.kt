/*
 * Suspends while the app repository fetches credit, and the result is discarded.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

private suspend fun refreshPdfCredit() {
    Dorderio.repository.fetchCredit()
}
