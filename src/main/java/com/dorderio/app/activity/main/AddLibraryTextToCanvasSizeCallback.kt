/*
 * Given the canvas size, builds a text asset from a brand kit entry and centers it on the canvas.
 * It then asks the web view to add the asset, handing spacing and color to the insert callback.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.aspectFitSize
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.logi
import com.dorderio.core.util.nameLowercase
import com.dorderio.presentations.R
import org.json.JSONObject

class AddLibraryTextToCanvasSizeCallback(private val brandKitText: BrandKitText, private val editor: DesignEditorActivity) : (Size) -> Unit {
    override fun invoke(size: Size) {
        run {
            // Falls back from a non-blank title to non-blank text, then to the untitled string.
            val text = (brandKitText.title.takeUnless { it.isNullOrBlank() } ?: brandKitText.text).takeUnless { it.isNullOrBlank() } ?: getTextResource(R.string.untitled)

            val previewWidth = 100f
            val previewHeight = 15f
            // Passes a 100 by 15 box, the canvas size and factor 0.65 to aspectFitSize. The result
            // sets the asset's width and height.
            val assetSize = aspectFitSize(Size(previewWidth, previewHeight), size, 0.65f).also { logi("aspectFitSize: $it") }

            val fontSettings = brandKitText.textSettings.fontSettings

            val joSpacing = JSONObject()
                .put("word", brandKitText.textSettings.wordSpacing)
                .put("line", brandKitText.textSettings.lineHeight)
                .put("letter", brandKitText.textSettings.letterSpacing)

            val joSize = JSONObject()
                .put("width", assetSize.currentWidth)
                .put("height", assetSize.currentHeight)

            // Centers the box. On a 1000 by 600 canvas with a 650 by 97.5 asset, x is 175 and y is
            // 251.25.
            val joPosition = JSONObject()
                .put("x", size.currentWidth.minus(assetSize.currentWidth).div(2f))
                .put("y", size.currentHeight.minus(assetSize.currentHeight).div(2f))

            val font = JSONObject()
                .put("size", brandKitText.textSettings.fontSize)
                .put("family", fontSettings.family.name)
                .put("style", "italic".takeIf { fontSettings.italic })
                .put("weight", fontSettings.weight)

            val joSource = JSONObject()
                .put("content", text)
                .put("font", font)
                .put("size", joSize)
                .put("position", joPosition)
                .put("decoration", "underline".takeIf { brandKitText.textSettings.underline })

            Triple(joSpacing, joSource, brandKitText.colorHex)
        }.let { (joSpacing, joSource, color) ->
            editor.editorWebView?.addAsset(AddLibraryTextToCanvasError(editor), BrandKitAssetType.TEXT.nameLowercase, joSource.toString(), AddLibraryTextToCanvasInsertCallback(joSpacing, color, editor))
        }
    }
}
