/*
 * Gathers the colors used by layers given as JSON and posts them in a cmdShowColors event. The
 * parsed elements go through the activity's prepareLayers, and its callback collects the distinct
 * non-zero fill and stroke colors of each element and its vector shapes. If no element has a URL,
 * that list is posted at once. Otherwise the editor web view is drawn into a bitmap while holding
 * webViewMutex, and a Palette is extracted on the default dispatcher. Both lists are then posted
 * together.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.lifecycleScope
import androidx.palette.graphics.Palette
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.core.base.getViewColor
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.reportIfNeeded
import com.dorderio.core.util.webViewMutex
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException

/**
 * Appends colors to list1 in the order first seen, skipping repeats, and sets ref when the element
 * has a URL.
 */
private fun collectElementColors(ref: Ref.BooleanRef, list1: ArrayList<Int>, elementR: EditorElement) {
    fun EditorElement.collect() {
        fillColor?.takeIf { it.isNotEmpty() }?.let { _fillColor ->
            parseColorOrNull(6, _fillColor)?.takeIf { it != 0 }?.let {
                if (!list1.contains(it))
                    list1 += it
            }
        }

        val strokeColor = strokeColor
        val strokeWidth = strokeWidth

        // A stroke counts only with a non-empty color, positive opacity and positive width, where
        // a null width counts as 0.
        if (strokeColor?.isNotEmpty() == true && strokeOpacity > 0 && (strokeWidth ?: 0f) > 0) {
            parseColorOrNull(6, strokeColor)?.takeIf { it != 0 }?.let {
                if (!list1.contains(it))
                    list1 += it
            }
        }

        // Layers with a URL need the rendered page to extract their colors
        if (!url.isNullOrEmpty())
            // The flag is only ever set, never cleared, so one element with a URL switches the
            // whole call to the rendered path.
            ref.element = true
    }

    elementR.collect()
}

/**
 * Collects the colors of the given layers and posts them with a cmdShowColors event.
 */
class ShowColorsFromElements(private val activity: DesignEditorActivity) : (String) -> Unit {


    override fun invoke(json: String) {
        val jArray = JSONArray(json)
        val layers = activity.getElementsFromJson(jArray, false)
        activity.prepareLayers(layers, onResult = { layersR ->
            val list = ArrayList<Int>()
            val hasPrivate = Ref.BooleanRef()

            layersR.forEach { element ->
                collectElementColors(hasPrivate, list, element)
                // Vector shapes are scanned one level deep, after their parent.
                element.vectorShapes?.forEach { collectElementColors(hasPrivate, list, it) }
            }

            if (!hasPrivate.element)
                Event("cmdShowColors", list).postDelayed(0)
            else {
                activity.lifecycleScope.launchOnMain {
                    // With no web view, nothing is posted.
                    val webView = activity.editorWebView ?: return@launchOnMain
                    var bitmap: Bitmap? = null

                    val colors = try {
                        // If creating the bitmap fails, for example on a zero-sized view, the
                        // error is reported and the bitmap stays null, so drawing and palette
                        // extraction are skipped. Cancellation is rethrown so the coroutine still
                        // stops.
                        bitmap = try {
                            Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            reportIfNeeded(6, e)
                            null
                        }

                        val canvas = bitmap?.let { Canvas(it) }
                        webView.layout(webView.left, webView.top, webView.right, webView.bottom)
                        
                        if (canvas != null) {
                            // Polls every 10 ms until the mutex is free, then takes it for the
                            // draw.
                            while (webViewMutex.isLocked) delay(10)

                            webViewMutex.withLock {
                                webView.draw(canvas)
                            }
                        }

                        val bgColor =
                            getViewColor(R.color.editor_background, webView)

                        bitmap?.let { bitmap ->
                            withContextCatching(defaultDispatcher) {
                                val palette = Palette.from(bitmap)
                                    .resizeBitmapArea(-1)
                                    .maximumColorCount((50 - list.size).coerceAtLeast(25))
                                    .addFilter(EditorBackgroundFilter(bgColor, list))
                                    .generate()

                                // The six named swatches come first, then the rest in
                                // SwatchPopulationComparator order, filtered against the list
                                // built so far.
                                ArrayList<Int>().apply {
                                    // Vibrant and muted colors first, then the rest
                                    palette.vibrantSwatch?.let { add(it.rgb) }
                                    palette.lightVibrantSwatch?.let { add(it.rgb) }
                                    palette.darkVibrantSwatch?.let { add(it.rgb) }
                                    palette.mutedSwatch?.let { add(it.rgb) }
                                    palette.lightMutedSwatch?.let { add(it.rgb) }
                                    palette.darkMutedSwatch?.let { add(it.rgb) }
                                    palette.swatches
                                        .asSequence()
                                        .sortedWith(SwatchPopulationComparator())
                                        .filterNot(SwatchFilter(this))
                                        .forEach { add(it.rgb) }
                                }
                            }
                        }
                    } finally {
                        // Recycled in finally, so the bitmap is freed even if drawing or palette
                        // generation throws.
                        bitmap?.recycle()
                    }

                    // colors is null when no bitmap was created.
                    Event("cmdShowColors", null, 0, null, list, colors).postDelayed(0)
                }
            }
        })
    }
}
