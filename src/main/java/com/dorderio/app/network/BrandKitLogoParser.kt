/*
 * Maps one JSON object to a BrandKitLogo. Any error other than cancellation is logged together
 * with the broken object and turns into null.
 */
package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitLogo
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class BrandKitLogoParser(val thisRunCatching: CoroutineScope) : (JSONObject) -> BrandKitLogo? {
    override fun invoke(jo: JSONObject): BrandKitLogo? = try {
        BrandKitLogo(jo)
    } catch (ex: CancellationException) {
        // Rethrown so that cancelling the coroutine still stops it.
        throw ex
    } catch (ex: Throwable) {
        BrandKitContext.logBrokenItem(jo, ex)
        null
    }
}
