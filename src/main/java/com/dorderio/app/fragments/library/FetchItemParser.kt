/*
 * Maps one JSON entry from a listing to an asset: entries whose type matches the recycler's asset
 * type, ignoring case, are parsed; FOLDER entries are added to the optional folder list; every
 * other entry yields null.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitFolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class FetchItemParser(
    private val recycler: BrandKitElements<BrandKitAsset>,
    private val scope: CoroutineScope,
    private val containedFolders: MutableList<BrandKitFolder>?
) : Lambda<BrandKitAsset?>(1), (JSONObject) -> BrandKitAsset? {
    override fun invoke(joElement: JSONObject): BrandKitAsset? {
        return joElement.optString("type").let { itemType ->
            if (itemType.equals(
                    recycler.assetType.name,
                    ignoreCase = true
                )
            ) {
                try {
                    recycler.parseItem(joElement)
                } catch (e: Throwable) {
                    // Cancellation is rethrown so coroutine cancellation still propagates; other
                    // failures are logged, and the entry is skipped.
                    if (e is CancellationException)
                        throw e
                    else
                        BrandKitContext.logBrokenItem(joElement, e)

                    null
                }
            } else {
                if (itemType.equals("FOLDER", ignoreCase = true))
                    containedFolders?.add(BrandKitFolder(joElement))

                null
            }
        }
    }
}
