package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Maps one JSON item to a BrandKitFont; any parse failure is logged and yields null.
 */
internal class FetchAssetsFontParser(private val thisRunCatching: CoroutineScope) : Function1<JSONObject, BrandKitFont?> {
    override fun invoke(it: JSONObject): BrandKitFont? =
        try {
            BrandKitFont(it)
        } catch (ex: CancellationException) {
            // Cancellation must propagate, so it is caught first and rethrown unchanged.
            throw ex
        } catch (ex: Throwable) {
            BrandKitContext.logBrokenItem(it, ex)

            null
        }
}
