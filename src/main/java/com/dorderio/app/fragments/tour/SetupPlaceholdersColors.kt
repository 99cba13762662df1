/*
 * Lets the user choose a colour for each of six placeholder keys, each bound to a view id, and
 * saves the choice as a brand kit colour. setAssetView shows each key's hex text and a tinted
 * swatch, with black and white defaults for those two keys; onAssetSet opens ColorPickerActivity
 * on the current colour. onActivityResult takes the picked colour and makes sure the brand kit
 * contents and colour list are cached, fetching any missing one on the IO dispatcher. When both
 * are ready, checkCompletion either PATCHes the colour already linked to the key or adds a new
 * one. Flags shared by the coroutines, checked on the main dispatcher, make that step run once.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.core.util.serialize
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.getBrandKitContents
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.applyColor
import com.dorderio.core.base.colorHex as colorCodeOf
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.backgroundColorOf
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.presentations.R
import org.json.JSONObject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals

class SetupPlaceholdersColors : PlaceholderAssetSetup<BrandKitColor>(
    when (microApp) {
        MicroApp.LOGO -> null
        else -> null
    },
    "colour_primary" to R.id.bPrimary,
    "colour_secondary" to R.id.bSecondary,
    "colour_tertiary" to R.id.bTertiary,
    "colour_quaternary" to R.id.bQuaternary,
    "colour_black" to R.id.bBlack,
    "colour_white" to R.id.bWhite
) {
    companion object {
        /**
         * Matched in onActivityResult so only results from the colour picker launched here are
         * handled.
         */
        const val REQUEST_CODE_COLOR_PICKER = 9103
    }

    override fun dialogScreen() = DialogScreen.SETUP_PLACEHOLDERS_COLORS

    override fun layoutId() = R.layout.dialog_setup_placeholders_colors

    // Emptied by clearCache.
    val colorsMap = LinkedHashMap<String, Int?>()

    override fun valueString(bka: BrandKitColor): String? = bka.hex

    // The picker starts on the key's current colour; with no asset, the black and white keys start
    // on their default and the rest pass null.
    override fun onAssetSet(v: ViewGroup?, key: String, asset: BrandKitColor?) {
        val color = asset as BrandKitColor?
        val params = arrayOf<Pair<String, Any?>>(
            "argDisableNoColorOption" to true,
            "argBrandKitContext" to brandKitContext.ordinal,
            "item" to (color?.color ?: when (key) {
                "colour_black" -> Color.BLACK
                "colour_white" -> Color.WHITE
                else -> null
            })
        )

        // The intent is only built while the fragment has an activity; when detached, nothing is
        // launched.
        activity?.let { AnkoInternals.createIntent(it, ColorPickerActivity::class.java, params) }?.let {
            startActivityForResult(it, REQUEST_CODE_COLOR_PICKER)
        }
    }

    // Expects the row's child 1 to be the hex TextView and child 2 the swatch ImageView; the safe
    // casts skip a child of another type without error.
    override fun setAssetView(v: ViewGroup?, key: String, asset: BrandKitColor?) {
        val group = v ?: return
        (group.getChildAt(1) as? TextView)?.text = (asset as BrandKitColor?)?.hex ?: when (key) {
            "colour_black" -> "#000000"
            "colour_white" -> "#FFFFFF"
            else -> null
        }

        (group.getChildAt(2) as? ImageView)?.run {
            val color = if (asset != null)
                (asset as BrandKitColor).color
            else when (key) {
                    "colour_black" -> Color.BLACK
                    "colour_white" -> Color.WHITE
                    else -> null
                }

            // A null colour (no asset on a key other than black or white) shows the stroked empty
            // circle in place of a tinted drawable.
            if (color != null)
                drawable?.applyColor(color, backgroundColorOf(this), context)
            else
                setImageResource(R.drawable.solid_circle_stroked)
        }
    }

    override fun clearCache() {
        colorsMap.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_COLOR_PICKER && resultCode == Activity.RESULT_OK) {
            // Read once, so the async steps below use the key that was active when the result
            // arrived.
            val key = currentKey
            // A missing extra gives 0, and 0 is then treated as no colour picked; a fully
            // transparent black (0x00000000) also equals 0.
            val color = data?.getIntExtra("item", 0) ?: 0

            var error = false
            // Each flag starts true when that list is already cached, so only the missing lists
            // are fetched.
            var contentLoaded = getBrandKitContents(brandKitContext) != null
            var colorsLoaded = getBrandKitList(brandKitContext) != null
            var completed = false

            // Once both brand kit contents and colours are cached, patches the existing colour or adds a new one
            suspend fun checkCompletion() {
                // Runs on the main dispatcher so the two IO coroutines change the flags and the UI
                // one at a time.
                withContext(mainDispatcher) {
                    // completed stops the second fetch's call from repeating the update once the
                    // first call has done it.
                    if (contentLoaded && colorsLoaded && !completed) {
                        completed = true
                        if (error) {
                            progressView?.let { setVisibilityWithTint(View.GONE, it) }
                            showError()
                        } else {
                            // Follows key to content entry, then its assetId to the colour in the
                            // cached list; the !! relies on colorsLoaded being set.
                            val asset = brandKitContext.getContentByKey(key)?.let { content ->
                                getBrandKitList(brandKitContext)!!.firstOrNull { it.id == content.assetId }
                            }

                            // Built before the null check but only used in the PATCH branch, where
                            // asset is non-null.
                            val endpoint = "${BrandKitAssetType.COLOR.buildEndpoint(brandKitContext.isCompany)}/${asset?.id}"

                            if (asset != null) {
                                if (color != 0) {
                                    // The change goes on a copy, so the cached asset only gets the
                                    // new value after the server confirms it.
                                    val clone = BrandKitColor(asset.toJson()).apply {
                                        value = colorCodeOf(color)
                                    }

                                    progressView?.let { setVisibilityWithTint(View.VISIBLE, it) }
                                    FirestarterK<JSONObject>(
                                        url = endpoint,
                                        body = clone.toJson().toRequestBody(),
                                        server = ServerConfig.baseUrl(),
                                        method = MethodType.PATCH
                                    ) { response ->
                                            progressView?.let { setVisibilityWithTint(View.GONE, it) }

                                            // A null result counts as failure; the cached asset
                                            // keeps its old value and an error is shown.
                                            if (response.result != null) {
                                                asset.value = clone.value
                                                updateOrAdd(asset, key)
                                            } else {
                                                showError()
                                            }
                                    }
                                } else
                                    progressView?.let { setVisibilityWithTint(View.GONE, it) }
                            } else if (color != 0) {
                                // With no colour linked to the key yet, a new colour asset is
                                // created and bound to the key.
                                addNewAndUpdateOrAdd(BrandKitColor().apply {
                                    value = colorCodeOf(color)
                                }, key)
                            } else {
                                progressView?.let { setVisibilityWithTint(View.GONE, it) }
                            }
                        }
                    }
                }
            }

            // With both lists cached, completion runs at once; otherwise the progress view stays
            // up until the fetches below finish.
            if (contentLoaded && colorsLoaded) {
                launchOnMain(lifecycleScope) { checkCompletion() }
            } else {
                progressView?.let { setVisibilityWithTint(View.VISIBLE, it) }
            }

            if (!contentLoaded) {
                lifecycleScope.launch(ioDispatcher) {
                    val response = repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.CONTENT, requireActivity())

                    // A failure in either fetch sets error, and completion then shows the error
                    // instead of saving.
                    if (!response.success)
                        error = true

                    // Set even when the fetch fails, so completion still runs and can report the
                    // error.
                    contentLoaded = true
                    checkCompletion()
                }
            }

            if (!colorsLoaded) {
                lifecycleScope.launch(ioDispatcher) {
                    val response = repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.COLOR, requireActivity())

                    if (!response.success)
                        error = true

                    colorsLoaded = true
                    checkCompletion()
                }
            }
        }
    }
}
