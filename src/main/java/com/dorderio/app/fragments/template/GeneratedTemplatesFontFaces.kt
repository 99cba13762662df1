/*
 * Writes font-face entries into the given writer and closes it when done. Font families from
 * Fonts.fonts are written first, then repository assets for placeholder font keys, with one entry
 * per source and split variant. Sources on the listed hosts are first fetched into local files
 * through a main-looper Handler, whose callback is onRefreshFinished. If the repository returns
 * null, a toast is posted on the main thread through scope instead.
 */
package com.dorderio.app.fragments.template

import android.os.Handler
import android.os.Looper
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.FontFamily
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.getFontWeightVariants as splitVariants
import com.dorderio.app.utilities.writeFontFace
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.toLocalUri
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import kotlinx.coroutines.CoroutineScope
import java.io.BufferedWriter

suspend fun GeneratedTemplates.writeFontFaces(writer: BufferedWriter, scope: CoroutineScope) {
    writer.use {
        Fonts.fonts.filterIsInstance<FontFamily>().forEach { autoCloseableFontFamily ->
            autoCloseableFontFamily.variants.forEach { (style, uri) ->
                if (style.isEmpty() || style.startsWith("400"))
                    // An empty or 400-weight style also gets a regular entry: style "400italic"
                    // yields "regular" and "400italic", while an empty style yields only
                    // "regular".
                    writeFontFace(it, autoCloseableFontFamily.family, "regular", uri)

                if (style.isNotEmpty())
                    writeFontFace(it, autoCloseableFontFamily.family, style, uri)
            }
        }

        // LOGO requests two placeholder keys; other micro apps request four.
        val missingFonts = when (microApp) {
            MicroApp.LOGO -> mutableListOf("font_primary", "font_secondary")
            else -> mutableListOf("font_primary", "font_secondary", "font_tertiary", "font_quaternary")
        }

        val h = Handler(Looper.getMainLooper())

        val fetchedAssets = repository.getAssets(missingFonts, BrandKitContext.placeholdersContext)

        if (fetchedAssets != null) {
            for (fontAsset in fetchedAssets) {
                for (font in fontAsset.value.sources) {
                    // Font files on these hosts are fetched into local files first
                    val source = if (font.source.contains("s3.amazonaws.com") || font.source.contains("cdn.example"))
                        Fonts.fetch(h, font.source) { onRefreshFinished() }.toLocalUri().toString()
                    else
                        font.source

                    font.variant.splitVariants().forEach { variant ->
                        writeFontFace(it, fontAsset.value.family, variant, source)
                    }
                }

                missingFonts -= fontAsset.key
            }
        } else {
            scope.launchOnMain {
                toast(R.string.we_could_not_process_your_request_at_this_time)
            }
        }

        it.flush()
    }
}
