package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitSmartText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Maps one JSON item to a BrandKitSmartText; a parse failure logs the raw JSON with the exception
 * and returns null.
 */
internal class FetchAssetsSmartTextParser(private val thisRunCatching: CoroutineScope) : Function1<JSONObject, BrandKitSmartText?> {
    override fun invoke(it: JSONObject): BrandKitSmartText? =
        try {
            BrandKitSmartText(it)
        } catch (ex: CancellationException) {
            // Rethrown ahead of the Throwable catch so cancelling the coroutine is never treated
            // as bad data.
            throw ex
        } catch (ex: Throwable) {
            BrandKitContext.logBrokenItem(it, ex)

            null
        }
}
