/*
 * Starts VideoUploadService for the stored uri once a brand kit context is chosen, matching the
 * callback shape of a brand kit picker. The intent carries the uri under "item", the context as
 * its ordinal, and flags for using the result in the editor and skipping video assembly. Its data
 * is cleared before startServiceSafely launches it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.VideoUploadService
import com.dorderio.core.util.startServiceSafely
import org.jetbrains.anko.internals.AnkoInternals

class VideoUploadStarter(private val activity: DesignEditorActivity, private val uri: String) : (BrandKitContext) -> Unit {

    override fun invoke(brandKitContext: BrandKitContext) {
        // The service must map the ordinal back using the same BrandKitContext enum order, or the
        // upload targets the wrong kit.
        activity.startServiceSafely(
            AnkoInternals.createIntent(
                activity,
                VideoUploadService::class.java,
                arrayOf(
                    "item" to uri,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "argUseInEditorAfterUploadToBrandKit" to true,
                    "argVideoAssemblySkipped" to true
                )
            ).setData(null)
        )
    }

}
