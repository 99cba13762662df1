package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Maps one JSON item to a BrandKitText; a parse failure is logged and yields null instead of
 * throwing.
 */
internal class FetchAssetsTextParser(private val thisRunCatching: CoroutineScope) : Function1<JSONObject, BrandKitText?> {
    override fun invoke(it: JSONObject): BrandKitText? =
        try {
            BrandKitText(it)
        } catch (ex: CancellationException) {
            // Rethrown before the Throwable catch, otherwise cancellation would be logged as a
            // broken item.
            throw ex
        } catch (ex: Throwable) {
            BrandKitContext.logBrokenItem(it, ex)

            null
        }
}
