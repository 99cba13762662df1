package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Maps one JSON item to a BrandKitFile, or null when it cannot be parsed, so a caller can drop
 * broken entries.
 */
internal class FetchAssetsFileParser(private val thisRunCatching: CoroutineScope) : Function1<JSONObject, BrandKitFile?> {
    override fun invoke(it: JSONObject): BrandKitFile? =
        try {
            BrandKitFile(it)
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so a failed item never swallows coroutine cancellation.
            throw ex
        } catch (ex: Throwable) {
            BrandKitContext.logBrokenItem(it, ex)

            null
        }
}
