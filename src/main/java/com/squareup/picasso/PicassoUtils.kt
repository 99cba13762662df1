/*
 * Creates OkHttp disk caches for a Context, either in an app-cache folder under cacheDir or in the
 * Utils.createDefaultCacheDir folder, sized by Utils.calculateDiskCacheSize.
 */
package com.squareup.picasso

import android.content.Context
import java.io.File
import okhttp3.Cache

fun Context.getDefaultCache(): Cache {
    // apply yields the File itself, so mkdirs's boolean result is ignored.
    val file = File(cacheDir, "app-cache").apply { mkdirs() }
    return Cache(file, getDefaultCacheSize(file))
}

private fun getDefaultCacheSize(cacheDir: File): Long =
    Utils.calculateDiskCacheSize(cacheDir)

fun Context.getDefaultPicassoCache(): Cache = Utils.createDefaultCacheDir(this).run {
    Cache(this, getDefaultCacheSize(this))
}
