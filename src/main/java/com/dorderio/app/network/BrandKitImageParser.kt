/*
 * Parses one JSON object into a BrandKitImage. Any failure except cancellation is logged along
 * with the broken object and returns null.
 */
package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitImage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class BrandKitImageParser(val thisRunCatching: CoroutineScope) : (JSONObject) -> BrandKitImage? {
    override fun invoke(jo: JSONObject): BrandKitImage? = try {
        BrandKitImage(jo)
    } catch (ex: CancellationException) {
        // Cancellation is rethrown so that the coroutine still stops.
        throw ex
    } catch (ex: Throwable) {
        BrandKitContext.logBrokenItem(jo, ex)
        null
    }
}
