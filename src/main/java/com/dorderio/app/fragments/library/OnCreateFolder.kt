/*
 * Turns a JSON object into a folder by passing it to the folder constructor.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitFolder
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

private object OnCreateFolder : Lambda<BrandKitFolder>(1), (JSONObject) -> BrandKitFolder {
    override fun invoke(it: JSONObject) = BrandKitFolder(it)
}
