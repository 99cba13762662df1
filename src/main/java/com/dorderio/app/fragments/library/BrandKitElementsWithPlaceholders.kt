package com.dorderio.app.fragments.library

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.getBrandKitContents
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.toHexColor
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import kotlinx.android.extensions.LayoutContainer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.RequestBody

abstract class BrandKitElementsWithPlaceholders<T : BrandKitAsset> : BrandKitElements<T>() {

    suspend fun updateOrAdd(asset: T, selectedId: String): Unit = TODO()

    private fun handleColorPicked(data: Intent?) {
        lifecycleScope.launchOnMain {
            val selectedId = selectedId
            // A missing intent or missing "item" extra both yield 0, which the later branches
            // treat as no color picked.
            val c = data?.getIntExtra("item", 0) ?: 0

            // Nothing selected yet: apply the color to the first palette row on screen
            if (selectedId.isEmpty() && Logger2.isAttached(this@BrandKitElementsWithPlaceholders)) {
                for (position in 0 until itemCount) {
                    val vh = recycler.findViewHolderForAdapterPosition(position) as? PalettesViewHolder ?: continue
                    val elements = vh.elements
                    val entry = vh.colorEntry

                    if (entry != null) {
                        elements.lifecycleScope.launchOnMain {
                            vh.update(entry, c)
                        }
                    } else {
                        val palette = vh.palette
                        val newColor = BrandKitColor().apply {
                            value = c.toHexColor()

                            (palette?.colors ?: getBrandKitList(elements.brandKitContext))?.let { brandKitList ->
                                order = (brandKitList.lastOrNull()?.order ?: 0) + 1
                            } ?: run {
                                // Only reached when there is neither a palette nor a loaded list,
                                // so the color becomes the default.
                                isDefault = true
                            }

                            // 0 stands for no palette when none is bound to the row.
                            libraryResourceId = palette?.id ?: 0L
                        }

                        vh.setLoading(true, animated = false)

                        vh.title.let { title ->
                            Analytics.logEvent("Add library $title", true, true)
                        }

                        elements.lifecycleScope.launchOnMain {
                            vh.add(newColor, palette)
                        }
                    }
                    // Stops after the first palette row found, so at most one row receives the
                    // color and the loading below is skipped.
                    return@launchOnMain
                }
            }

            val hasContents = getBrandKitContents(brandKitContext) != null
            val hasList = getBrandKitList(brandKitContext) != null

            setRefreshing(true)
            val loads = ArrayList<Deferred<Boolean>>()
            if (!hasContents)
                loads += async(ioDispatcher) { loadContents() }
            if (!hasList)
                loads += async(ioDispatcher) { loadList() }
            // Only the missing data is fetched, in parallel on the IO dispatcher; if any fetch
            // reports failure the refresh ends with an error.
            if (loads.awaitAll().any { !it }) {
                onRefreshFinished()
                showError(true)
                return@launchOnMain
            }

            val contents = brandKitContext.findContent(selectedId)
            fun colorByEntry(): BrandKitColor? {
                if (contents != null)
                    return getBrandKitList(brandKitContext)?.firstOrNull { it.id == contents.libraryResourceId }
                return null
            }

            val colorEntry = colorByEntry()
            // With no matching entry the path ends in "null"; it is only used when an entry
            // exists.
            val endpoint = "${BrandKitAssetType.COLOR.buildEndpoint(brandKitContext.isCompany)}/${colorEntry?.id}"

            // An existing entry is updated only when a non-zero color came back; a zero color with
            // no entry creates nothing and just ends the refresh.
            if (colorEntry != null && c != 0) {
                // Copies the entry through its JSON so the cached entry keeps its old value until
                // the update succeeds.
                val newColor = BrandKitColor(colorEntry.toJson()).apply {
                    value = c.toHexColor()
                }

                setRefreshing(true)

                val body = newColor.toRequestJson().toJsonBody()
                lifecycleScope.launchOnMain { updateColor(endpoint, body, colorEntry, newColor, selectedId) }
            } else if (c != 0) {
                lifecycleScope.launchOnMain { addColor(selectedId, c) }
            } else {
                onRefreshFinished()
            }
        }
    }

    private suspend fun loadContents(): Boolean = TODO()
    private suspend fun loadList(): Boolean = TODO()

    private suspend fun updateColor(endpoint: String, body: RequestBody, colorEntry: BrandKitColor, newColor: BrandKitColor, selectedId: String): Unit = TODO()
    private suspend fun addColor(selectedId: String, c: Int): Unit = TODO()
    override fun onEventMainThread(event: Event) {
        lifecycleScope.launchOnMain {
            // Events whose payload is not a T are ignored; the cast is unchecked against T's
            // erased type.
            val asset = event.payload as? T ?: return@launchOnMain
            updateOrAdd(asset, selectedId)
        }
    }

    private var selectedId = ""

    class PalettesViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        lateinit var elements: BrandKitElements<*>

        var palette: BrandKitPalette? = null
        var colorEntry: BrandKitColor? = null

        var title = ""

    }
}
