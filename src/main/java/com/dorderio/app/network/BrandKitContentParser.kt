/*
 * Maps one JSON object to a BrandKitContent. Any error while building it, other than cancellation,
 * is logged with the broken object and the result is null.
 */
package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitContent
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class BrandKitContentParser(val thisRunCatching: CoroutineScope) : (JSONObject) -> BrandKitContent? {
    override fun invoke(jo: JSONObject): BrandKitContent? = try {
        BrandKitContent(jo)
    } catch (ex: CancellationException) {
        // Cancellation passes through so that the surrounding coroutine still stops.
        throw ex
    } catch (ex: Throwable) {
        BrandKitContext.logBrokenItem(jo, ex)
        null
    }
}
