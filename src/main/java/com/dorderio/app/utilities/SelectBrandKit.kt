package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext

/**
 * [selectBrandKitContext] for callers that take the chosen context as the lambda's argument:
 * the user picks "my assets" or "workspace assets" based on [basedOn]; with [callOnDismiss] a
 * dismissed dialog hands back [basedOn] itself.
 */
fun Context.selectBrandKit(callOnDismiss: Boolean, basedOn: BrandKitContext, callback: (BrandKitContext) -> Unit) =
    selectBrandKitContext(callOnDismiss, basedOn) { callback(this) }
